/*
 * Collects a username and password and hands them to a new AuthManager on each tap of the login
 * button. The saved language and its font are applied before the layout is inflated. The context
 * is wrapped for ViewPump so the font interceptor runs, and the up arrow behaves like back.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
 * Logs the user in. AuthManager stores the session, sets RESULT_OK and closes this screen, or
 * shows its error on the button's Snackbar.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Used only in onCreate to read the saved locale.
     */
    private PrefManager prefManager;
    /**
     * Kept as fields so the click listener reads the text as it is at tap time.
     */
    private EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        Locale locale;
        // Arabic maps to ar-DZ with the Tajawal font, and every other code becomes a language-only
        // Locale with Montserrat.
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
        // Set before setContentView so the layout's strings and the title resolve in the chosen
        // language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_login);

        setTitle(getString(R.string.login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed of surrounding spaces, but the password is sent exactly
                // as typed, so spaces at its ends count.
                new AuthManager(LoginActivity.this, LoginActivity.this)
                        .logIn(username.getText().toString().trim(), password.getText().toString(), v);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returning true marks the up navigation as handled.
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
