/*
 * Launcher screen that routes to town selection or to the welcome screen. After applying the saved
 * language and font, a first launch goes straight to ChooseTownActivity. Otherwise a logged-in
 * user's session check and token refresh are started, and the category list for the saved town is
 * requested in parallel with them. Either outcome of that request opens WelcomeActivity and closes
 * this screen.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;

/**
 * Entry and restart point. On first launch it sends the user to pick a town. Otherwise it checks
 * the session when logged in, loads the categories and opens the welcome screen with them.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and read again by prepareCategories for the language and town.
     */
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        // Arabic is shown as ar-DZ in Tajawal; any other code is a bare language in Montserrat.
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
        // The resources must be updated before setContentView so the splash layout uses the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_splash);

        // ChooseTownActivity clears the first-launch flag and opens the welcome screen itself.
        if (prefManager.isFirstTimeLaunch()) {
            // finish() plus return stops this screen from also starting the session check and the
            // category request.
            startActivity(new Intent(this, ChooseTownActivity.class));
            finish();
            return;
        }

        // Started only for a logged-in user. Neither call's result is awaited before the
        // categories are requested.
        if (prefManager.isLoggedIn()) {
            AuthManager authManager = new AuthManager(this, this);
            authManager.isLoggedIn();
            authManager.refreshAppToken();
        }

        // Runs for both logged-in and guest users.
        prepareCategories();
    }

    /**
     * The welcome screen replaces the whole task, so one start leaves one main screen even when the
     * session check restarts the app (AuthManager.logout) before or after this request ends.
     */
    private void prepareCategories() {
        // A new queue is created for this single request.
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        // The categories depend on the saved language and town, so choosing a different town
        // changes what this request asks for.
        String url = getString(R.string.server_host_api) + "category?lang=" + prefManager.getSelectedLocale() + "&town=" + prefManager.getTown();

        StringRequest requestActivityInfo = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is forwarded as a raw string under "category_list",
                        // unparsed here.
                        startActivity(new Intent(SplashActivity.this, WelcomeActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .putExtra("category_list", response));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure WelcomeActivity still opens, flagged with "error" and with no
                // category list, so a failed request does not leave the user stuck on the splash.
                startActivity(new Intent(SplashActivity.this, WelcomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("error", true));
                finish();
            }
        });

        // Turns off Volley's cache so the categories are fetched each time.
        requestActivityInfo.setShouldCache(false);
        mRequestQueue.add(requestActivityInfo);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for ViewPump, which reads the font config set in onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
