/*
 * Builds the about screen by applying the saved language and its matching font before inflating
 * the layout, then filling the version line from the installed package's version name. The locale
 * and font are set before setContentView so the inflated views pick up the chosen strings and
 * typeface. attachBaseContext wraps the context so ViewPump can apply that font during inflation.
 * The up arrow in the action bar acts like the back button.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.pm.PackageManager;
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
 * Shows the app name, its version and a short text about the app.
 */
public class AboutActivity extends AppCompatActivity {
    /**
     * Created in onCreate and read there only for the saved locale.
     */
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        Locale locale;
        // The selected locale string must not be null, since equals is called on it. Arabic gets
        // the Algerian region and the Tajawal font; any other code becomes a language-only Locale
        // with Montserrat, so "fr" gives new Locale("fr").
        if (activeLocale.equals("ar")) {
            locale = new Locale("ar", "DZ");
            // ViewPump.init sets the library's shared configuration, so this font is the one
            // applied by later inflation through wrapped contexts.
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
        // The default locale and the resource configuration are both updated before
        // setContentView, so the layout's strings resolve in the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_about);

        setTitle(getString(R.string.about));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView version = findViewById(R.id.version);
        try {
            // Package info is read with no flags, and its versionName fills the about_version
            // format string.
            version.setText(getString(R.string.about_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version line is left empty.
            version.setText(null);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returning true tells the framework the up navigation was handled.
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
