/*
 * Shows the account details saved in preferences, with no network call. After the saved language
 * and font are applied, the layout is inflated and each stored field is copied into its TextView
 * once. Because the copying happens in onCreate, values saved while this screen is open show only
 * when it is created again.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.PrefManager;

/**
 * Shows the profile stored at login, as kept in the preferences.
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * Read once in onCreate, both for the locale and for every profile field.
     */
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        // "ar" becomes ar-DZ with Tajawal. Any other code is used as a bare language with
        // Montserrat.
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
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // This must run before setContentView so the gender labels and other strings come from the
        // chosen language's resources.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_profile);

        setTitle(getString(R.string.profile));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((TextView) findViewById(R.id.profile_name)).setText(prefManager.getName());
        ((TextView) findViewById(R.id.profile_username)).setText(prefManager.getUsername());
        ((TextView) findViewById(R.id.profile_phone)).setText(prefManager.getPhone());
        ((TextView) findViewById(R.id.profile_email)).setText(prefManager.getEmail());
        ((TextView) findViewById(R.id.profile_birthday)).setText(prefManager.getBirthday());
        // Gender is stored as 0 for male and 1 for female.
        ((TextView) findViewById(R.id.profile_gender)).setText(getString(prefManager.getGender() == 1 ? R.string.gender_female : R.string.gender_male));
        ((TextView) findViewById(R.id.profile_town)).setText(prefManager.getTownName());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back rather than a parent activity, so Up returns to the screen that opened the profile.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This wrapper is what applies the Calligraphy font interceptor from onCreate to this
        // screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
