/*
 * Shows the wallet transactions of the logged-in user in a vertical list. onCreate first applies
 * the saved language and a matching default font, then inflates the shared list layout. Next it
 * checks the session and calls getTransactions, which requests the list from the API with the
 * stored username and session token. When the response arrives, getTransactions installs a fresh
 * adapter. The prefManager and recyclerView fields are set in onCreate and read later by that
 * asynchronous callback.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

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
import net.veldanex.ersseli.adapter.TransactionAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Transaction;

/**
 * The user's wallet transactions, deposits and payments.
 */
public class WalletActivity extends AppCompatActivity {

    /**
     * Source of the locale, username and session token; kept as a field because getTransactions
     * builds its URL from it.
     */
    private PrefManager prefManager;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        AuthManager authManager = new AuthManager(this, this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        // "ar" becomes ar-DZ with the Tajawal font; any other saved value, for example "fr",
        // becomes new Locale("fr") with Montserrat.
        Locale locale;
        if (activeLocale.equals("ar")) {
            locale = new Locale("ar", "DZ");
            // Sets the ViewPump configuration before setContentView, so views inflated afterwards
            // get the chosen default font.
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
        // The default Locale and the resource configuration are both set before setContentView and
        // setTitle, so strings resolve in the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Shared list layout; it must contain recycler_view, which is looked up below.
        setContentView(R.layout.activity_default_list);

        // Only a stored logged-in flag leads to the AuthManager call; otherwise the activity is
        // finished.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();
        else
            finish();

        setTitle(R.string.menu_wallet);

        recyclerView = findViewById(R.id.recycler_view);
        // Vertical list of rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Fetched once per creation of the activity.
        getTransactions();
    }

    /**
     * Builds the URL from host, lang, username and token; with locale "fr", user "u" and token "t"
     * the query is transaction?lang=fr&username=u&token=t.
     */
    private void getTransactions() {
        // A new queue is created on each call.
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        String url = getString(R.string.server_host_api) + "transaction?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<Transaction> transactions;
                        try {
                            // Gson reads the JSON array into a List<Transaction>; a parse
                            // exception falls back to an empty list.
                            transactions = new Gson().fromJson(response, new TypeToken<List<Transaction>>() {
                            }.getType());
                        } catch (Exception ex) {
                            transactions = new ArrayList<>();
                        }

                        // The adapter takes the list first and the context second, the reverse of
                        // CategoryAdapter.
                        TransactionAdapter mAdapter = new TransactionAdapter(transactions, WalletActivity.this);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            // A failed request leaves the list without an adapter, so the screen stays empty.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Skips Volley's cache so each visit shows the server's current transactions.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so layout inflation passes through ViewPump, which lets the font
        // interceptor configured in onCreate take effect.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
