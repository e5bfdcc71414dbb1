/*
 * Lets the user pick a town in three steps (wilaya, then daira, then town). Each step is picked in
 * a list activity started for a result, which returns JSON that Gson turns back into the model
 * held in mTown. mTown is rebuilt on each pick, so a higher-level choice clears the lower ones,
 * and the daira and town rows refuse to open until the step above is done. Saving needs a town id
 * above zero and stores the choice through PrefManager. It then either hands the town back to the
 * caller or, on a first run, fetches the category list for that town and moves on to
 * WelcomeActivity.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Daira;
import net.veldanex.ersseli.model.Town;
import net.veldanex.ersseli.model.Wilaya;

public class ChooseTownActivity extends AppCompatActivity {
    /**
     * Request codes that tell onActivityResult which picker answered; each picker is started with
     * one of them.
     */
    private static final int WILAYA_CODE = 1;
    private static final int DAIRA_CODE = 2;
    private static final int TOWN_CODE = 3;
    private PrefManager prefManager;
    private Gson gson;
    private Button saveTown;
    private TextView wilayaTV, dairaTV, townTV;
    private LinearLayout mView, country, wilaya, daira, town;
    /**
     * The selection in progress: an empty Town at first, a Town holding only a placeholder daira
     * after a wilaya pick, a daira after a daira pick, and the fully parsed town after a town
     * pick.
     */
    private Town mTown;
    /**
     * True when the caller passed change_town, so the activity is editing an existing choice: it
     * shows an up button and returns the town as a result instead of going to WelcomeActivity.
     */
    private boolean changeTown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        gson = new Gson();

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        Locale locale;
        // The Arabic code gets the DZ region and the Tajawal font, and any other saved code is
        // used as a bare language with Montserrat. ViewPump is set up before setContentView so the
        // layout inflated through the context wrapped in attachBaseContext uses this default font.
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
        // Setting the JVM default and updating the base context resources makes later getString
        // calls, such as the title below, resolve in the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_choose_town);

        setTitle(getString(R.string.choose_town));

        changeTown = getIntent().getBooleanExtra("change_town", false);
        if (changeTown) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mView = findViewById(R.id.view);

        country = findViewById(R.id.country);
        wilaya = findViewById(R.id.wilaya);
        wilayaTV = findViewById(R.id.wilaya_tv);
        daira = findViewById(R.id.daira);
        dairaTV = findViewById(R.id.daira_tv);
        town = findViewById(R.id.town);
        townTV = findViewById(R.id.town_tv);
        saveTown = findViewById(R.id.save_town);

        mTown = new Town();

        // The country row cannot be changed; tapping it only shows the app's country as a message.
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(mView, getString(R.string.app_country), Snackbar.LENGTH_LONG).show();
            }
        });

        wilaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent choose_wilaya = new Intent(ChooseTownActivity.this, WilayasListActivity.class);
                startActivityForResult(choose_wilaya, WILAYA_CODE);
            }
        });

        daira.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null daira means no wilaya has been picked yet. After a wilaya pick the
                // placeholder daira carries the wilaya, and its id is what the daira list filters
                // by.
                if (mTown.getDaira() == null)
                    Snackbar.make(mView, getString(R.string.plz_choose_wilaya), Snackbar.LENGTH_LONG).show();
                else {
                    Intent choose_daira = new Intent(ChooseTownActivity.this, DairasListActivity.class)
                            .putExtra("wilaya", mTown.getDaira().getWilaya().getId());
                    startActivityForResult(choose_daira, DAIRA_CODE);
                }
            }
        });

        town.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two checks: a null daira means no wilaya yet, and a daira with id 0 is the
                // placeholder left by a wilaya pick, meaning no daira yet. Only a real daira id is
                // sent to the town list.
                if (mTown.getDaira() == null)
                    Snackbar.make(mView, getString(R.string.plz_choose_wilaya), Snackbar.LENGTH_LONG).show();
                else if (mTown.getDaira().getId() == 0)
                    Snackbar.make(mView, getString(R.string.plz_choose_daira), Snackbar.LENGTH_LONG).show();
                else {
                    Intent choose_town = new Intent(ChooseTownActivity.this, TownsListActivity.class)
                            .putExtra("daira", mTown.getDaira().getId());
                    startActivityForResult(choose_town, TOWN_CODE);
                }
            }
        });

        saveTown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of 0 or below means no town has come back from the town list, so nothing
                // is stored. The name lookups below go through the daira and its wilaya, so the
                // parsed town must carry both.
                if (mTown.getId() > 0) {
                    prefManager.setTown(mTown.getId());
                    prefManager.setTownName(mTown.getName());
                    prefManager.setDairaName(mTown.getDaira().getName());
                    prefManager.setWilayaName(mTown.getDaira().getWilaya().getName());

                    if (changeTown) {
                        // The whole town goes back as JSON under the town extra, the same form the
                        // town list returns.
                        setResult(RESULT_OK, new Intent().putExtra("town", gson.toJson(mTown)));
                        finish();
                    } else {
                        // On a first run the first-time flag is cleared here, whether or not the
                        // category request below succeeds.
                        prefManager.setFirstTimeLaunch(false);
                        prepareCategories();
                    }

                } else
                    Snackbar.make(mView, getString(R.string.plz_choose_town), Snackbar.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Loads the categories for the town just saved and opens WelcomeActivity with them. On a
     * network error WelcomeActivity is opened with an error flag instead, and this activity
     * finishes in both cases.
     */
    private void prepareCategories() {
        // Disabled so repeated taps cannot queue more requests; it is never re-enabled because
        // both outcomes finish the activity.
        saveTown.setEnabled(false);

        // Stopped once its one request has an answer.
        final RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        String serverHost = getString(R.string.server_host_api);

        // The town id is read back from PrefManager, where the save handler has just put it,
        // together with the saved language.
        String url = serverHost + "category?lang=" + prefManager.getSelectedLocale() + "&town=" + prefManager.getTown();

        StringRequest requestActivityInfo = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mRequestQueue.stop();
                        startActivity(new Intent(ChooseTownActivity.this, WelcomeActivity.class)
                                .putExtra("category_list", response));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
                startActivity(new Intent(ChooseTownActivity.this, WelcomeActivity.class)
                        .putExtra("error", true));
                finish();
            }
        });

        // Caching is off, so each call asks the server again rather than reusing an earlier
        // answer.
        requestActivityInfo.setShouldCache(false);
        mRequestQueue.add(requestActivityInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A wilaya pick starts a new Town whose daira is a placeholder built from 0, null and the
        // parsed wilaya. It also blanks the daira and town labels so the screen matches the reset
        // selection.
        if (requestCode == WILAYA_CODE && resultCode == RESULT_OK) {
            mTown = new Town();
            mTown.setDaira(new Daira(0, null,gson.fromJson(data.getStringExtra("wilaya"), Wilaya.class)));
            wilayaTV.setText(mTown.getDaira().getWilaya().getName());
            dairaTV.setText(null);
            townTV.setText(null);
        }

        if (requestCode == DAIRA_CODE && resultCode == RESULT_OK) {
            // A new daira drops any earlier town choice.
            Daira daira = gson.fromJson(data.getStringExtra("daira"), Daira.class);
            mTown = new Town();
            mTown.setDaira(daira);
            dairaTV.setText(daira.getName());
            townTV.setText(null);
        }

        // The parsed town replaces mTown as a whole, so the daira and wilaya behind it are
        // whatever the town list sent.
        if (requestCode == TOWN_CODE && resultCode == RESULT_OK) {
            mTown = gson.fromJson(data.getStringExtra("town"), Town.class);
            townTV.setText(mTown.getName());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up button is shown only in change_town mode. It acts like back and leaves without
        // setting a result, so the caller gets no town.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets the ViewPump font interceptor act on views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
