/*
 * Lists the logged-in user's support tickets and opens TicketActivity for the one tapped. onCreate
 * applies the saved language and font and inflates the shared list layout. It then checks the
 * session, wires the tap handler and loads the tickets with a GET request. The tickets field is
 * shared by the response handler, which sets it, and the tap handler, which reads it by position.
 * A RESULT_OK back from TicketActivity triggers a full reload through the same request method.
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
import net.veldanex.ersseli.adapter.SupportAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Ticket;

/**
 * The user's support tickets. A tap opens the ticket's replies, and the list reloads when they
 * were marked seen.
 */
public class SupportActivity extends AppCompatActivity {

    /**
     * Tags the launch of TicketActivity so onActivityResult reacts only to that screen's result.
     */
    private static final int TICKET_REQUEST_CODE = 1;

    /**
     * Supplies the language, username and session token for the ticket request.
     */
    private PrefManager prefManager;
    private Gson gson;
    /**
     * Replaced by each response. It must match the list the current adapter shows, since taps
     * index into it by position.
     */
    private List<Ticket> tickets;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        AuthManager authManager = new AuthManager(this, this);
        gson = new Gson();

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        // "ar" maps to ar-DZ with Tajawal; any other code is a language-only Locale with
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
        // The resources are updated before setContentView so the list layout loads in the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_default_list);

        // A logged-in user gets AuthManager's session check; otherwise this screen is asked to
        // close.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();
        else
            finish();

        setTitle(R.string.menu_support);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The whole tapped Ticket is serialized with Gson. TicketActivity rebuilds it from that
        // string and reads the replies from it without a request of its own.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                startActivityForResult(new Intent(SupportActivity.this, TicketActivity.class)
                        .putExtra("ticket", gson.toJson(tickets.get(position))), TICKET_REQUEST_CODE);
            }
        }));

        getTickets();
    }

    /**
     * Each call makes a new Volley queue and a new adapter, so a reload after visiting a ticket
     * redraws the whole list.
     */
    private void getTickets() {
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        // The saved username and session token pick which tickets come back. Both are read from
        // preferences at call time.
        String url = getString(R.string.server_host_api) + "ticket?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not a JSON ticket list is caught and becomes an empty
                            // list, so the screen shows no tickets instead of the callback
                            // throwing.
                            tickets = gson.fromJson(response, new TypeToken<List<Ticket>>() {
                            }.getType());
                        } catch (Exception ex) {
                            tickets = new ArrayList<>();
                        }

                        SupportAdapter mAdapter = new SupportAdapter(tickets, SupportActivity.this);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            // On a network error the previous list and adapter, if any, stay as they were.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Skips Volley's cache so seen-states are current after a reload.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than RESULT_OK, such as backing out without
        // new seen replies, leaves the list untouched.
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means replies were marked seen, so the alert icons change.
        if (requestCode == TICKET_REQUEST_CODE && resultCode == RESULT_OK)
            getTickets();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the Calligraphy interceptor applies to this screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
