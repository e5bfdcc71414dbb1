/*
 * Builds the sign-up form and passes its values to AuthManager when the button is tapped. onCreate
 * applies the saved language and font, then inflates the layout and looks up the views. The click
 * handler reads the fields only at tap time, so it sends whatever the fields hold at that moment.
 * attachBaseContext wraps the context so the font interceptor set up in onCreate applies when
 * views inflate.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;

/**
 * Sign-up form. AuthManager creates the account in the saved town, then logs in, sets RESULT_OK
 * and closes this screen.
 */
public class PreSignUpActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and read again on each tap to fetch the saved town.
     */
    private PrefManager prefManager;
    private EditText name, phone, username, password;
    private RadioGroup gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        // Arabic is pinned to the Algerian region with the Tajawal font. Any other saved code
        // becomes a language-only Locale with Montserrat, so "fr" gives new Locale("fr").
        Locale locale;
        if (activeLocale.equals("ar")) {
            locale = new Locale("ar", "DZ");
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Tajawal.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        } else {
            locale = new Locale(activeLocale);
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Montserrat.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }
        // Locale.setDefault changes the default for the whole process. The resources are updated
        // before setContentView so the layout's strings resolve in the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_pre_sign_up);

        setTitle(getString(R.string.signup));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // These fields must be looked up after setContentView, or findViewById finds nothing to
        // return.
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        gender = findViewById(R.id.gender);
        Button signUp = findViewById(R.id.sign_up);

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gender is sent as 0 for male and 1 for female.
                int gendre = gender.getCheckedRadioButtonId() == R.id.female ? 1 : 0;
                // Each tap builds a new AuthManager. Every text field is trimmed except the
                // password, which is sent exactly as typed, and the town comes from preferences
                // rather than the form.
                new AuthManager(PreSignUpActivity.this, PreSignUpActivity.this)
                        .signUp(phone.getText().toString().trim(), name.getText().toString().trim(),
                                prefManager.getTown(), username.getText().toString().trim(),
                                password.getText().toString(), gendre, v);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up takes the back path, so it returns to whichever screen opened this one; returning
        // true marks the event handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context lets ViewPump intercept inflation with the font config built in
        // onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
