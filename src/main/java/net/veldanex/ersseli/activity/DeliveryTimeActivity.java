/*
 * Lists delivery time slots for the saved town so a logged-in user can pick one. onCreate sets
 * language and font and gives up at once when PrefManager holds no login. Otherwise it calls
 * getDeliverTime, which asks the regular or the express endpoint (chosen by the express extra)
 * using the saved username, session token and town. The parsed DeliverDate list goes to
 * DeliverDateAdapter along with this activity and the incoming extras. When a result with
 * ORDER_REQUEST_CODE and RESULT_OK comes back, this activity passes RESULT_OK up to its own caller
 * and closes.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.adapter.DeliverDateAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.CartManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.DeliverDate;

public class DeliveryTimeActivity extends AppCompatActivity {
    private PrefManager prefManager;
    /**
     * Request code whose successful result makes this activity close with RESULT_OK; no call in
     * this class starts an activity with it.
     */
    private static final int ORDER_REQUEST_CODE = 1;
    private DeliverDateAdapter mAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        CartManager cartManager = new CartManager(this, this);
        AuthManager authManager = new AuthManager(this, this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        Locale locale;
        // ar maps to ar-DZ with the Tajawal font and any other code to a plain locale with
        // Montserrat, set before setContentView so the layout inflated below uses it.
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
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_delivery_time);

        // Without a saved login the activity is finished and requests nothing.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();
        else {
            // finish alone does not end onCreate, so the return keeps the view lookups and the
            // request below from running.
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recycler_view);
        progress = findViewById(R.id.progress);

        getDeliverTime();
    }

    public void getDeliverTime() {
        // The spinner stays visible until one of the two callbacks hides it.
        progress.setVisibility(View.VISIBLE);

        // Stopped once its one request has an answer.
        final RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        String serverHost = getString(R.string.server_host_api);
        String url = "";

        // The express extra picks the endpoint, and both endpoints take the same query parameters.
        // The username is URI-encoded so characters in it cannot break the query string.
        if (!getIntent().getBooleanExtra("express", false))
            url = serverHost + "delivery_times?username=" + Uri.encode(prefManager.getUsername()) + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown();
        else
            url = serverHost + "express_delivery_times?username=" + Uri.encode(prefManager.getUsername()) + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown();

        StringRequest requestActivityInfo = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mRequestQueue.stop();
                        progress.setVisibility(View.GONE);

                        Gson gson = new Gson();
                        // The response is expected as a JSON array of DeliverDate. Any other body
                        // yields an empty list instead of the callback throwing.
                        List<DeliverDate> deliverDates;
                        try {
                            deliverDates = gson.fromJson(response, new TypeToken<List<DeliverDate>>() {
                            }.getType());
                        } catch (Exception ex) {
                            deliverDates = new ArrayList<>();
                        }

                        // The adapter gets the original intent extras and the same express flag
                        // that chose the endpoint, plus this activity in two argument positions.
                        mAdapter = new DeliverDateAdapter(deliverDates, DeliveryTimeActivity.this, getIntent().getExtras(), DeliveryTimeActivity.this, getIntent().getBooleanExtra("express", false));

                        // The layout manager and animator are set on each response, just before
                        // the adapter is attached, rather than once in onCreate.
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the spinner goes away and the list stays empty; no message is
                // shown.
                mRequestQueue.stop();
                progress.setVisibility(View.GONE);
            }
        });

        // Caching is off, so each opening fetches the current slots from the server.
        requestActivityInfo.setShouldCache(false);
        mRequestQueue.add(requestActivityInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than RESULT_OK, is ignored and this screen
        // stays open.
        if (requestCode == ORDER_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump font interceptor act on views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
