/*
 * Shows the dairas of one wilaya and returns the tapped one to its caller. The wilaya id arrives
 * as the int extra wilaya and is sent with the saved language to the daira endpoint. The JSON
 * array that comes back is parsed into dairas and shown through DairaAdapter. A tap turns that
 * Daira back into JSON under the daira extra, sets RESULT_OK and finishes, which is what
 * ChooseTownActivity reads in onActivityResult.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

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
import net.veldanex.ersseli.adapter.DairaAdapter;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Daira;

public class DairasListActivity extends AppCompatActivity {
    private PrefManager prefManager;
    private Gson gson;
    /**
     * Filled only from the server response. The click listener indexes into it by adapter
     * position, and positions line up because the adapter is built from this same list.
     */
    private List<Daira> dairas;
    private DairaAdapter mAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        gson = new Gson();

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        Locale locale;
        // Same setup as the other screens: ar maps to ar-DZ with Tajawal and anything else to a
        // plain locale with Montserrat, done before setContentView so the list layout gets that
        // font.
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

        setContentView(R.layout.activity_default_list);

        recyclerView = findViewById(R.id.recycler_view);
        // The layout manager and animator are set once here, but the adapter is attached only when
        // the response arrives, so the list is blank until then.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                // Serialized with Gson so the caller can rebuild the same Daira with Gson on its
                // side.
                setResult(RESULT_OK, new Intent().putExtra("daira", gson.toJson(dairas.get(position))));
                finish();
            }
        }));

        getDairas();
    }

    public void getDairas() {
        // Stopped once its one request has an answer.
        final RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        String serverHost = getString(R.string.server_host_api);

        // If the wilaya extra is missing, 0 is sent in the query.
        String url = serverHost + "daira?lang=" + prefManager.getSelectedLocale() + "&wilaya=" + getIntent().getIntExtra("wilaya", 0);

        StringRequest requestActivityInfo = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mRequestQueue.stop();
                        try {
                            // A body that Gson throws on while parsing it as a list of Daira
                            // leaves an empty list instead.
                            dairas = gson.fromJson(response, new TypeToken<List<Daira>>() {
                            }.getType());
                        } catch (Exception ex) {
                            dairas = new ArrayList<>();
                        }

                        // A fresh adapter is built for each response and attached to the list.
                        mAdapter = new DairaAdapter(DairasListActivity.this, dairas);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the queue is stopped and nothing else happens: no adapter is
                // set and no message is shown.
                mRequestQueue.stop();
            }
        });

        // Caching is off, so each opening of the list fetches the dairas again.
        requestActivityInfo.setShouldCache(false);
        mRequestQueue.add(requestActivityInfo);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump font interceptor act on the list's inflated
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
