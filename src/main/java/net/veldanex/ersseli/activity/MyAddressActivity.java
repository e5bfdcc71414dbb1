/*
 * Manages the logged-in user's addresses: it fetches them from the server's address endpoint,
 * posts new ones and reloads the list after each successful post. A single request queue, created
 * in onCreate, carries all of these requests. In order mode, set by the intent flag, a touch
 * inside a row's choose button sends that address as JSON to the delivery type screen. When that
 * screen returns RESULT_OK, the result is passed up and this screen closes, so a cart that opened
 * it in order mode closes as well.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.adapter.MyAddressAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Address;

/**
 * The user's saved addresses, with a field to add one in the saved town. Opened with "to_order",
 * each row's choose button continues the order flow with that address.
 */
public class MyAddressActivity extends AppCompatActivity {

    /**
     * The only request code used here; it marks results from the delivery type screen.
     */
    private static final int ORDER_REQUEST_CODE = 1;

    private PrefManager prefManager;
    private Gson gson;
    /**
     * Shared by the list request and the add request.
     */
    private RequestQueue queue;
    /**
     * Filled by each successful list response and read by row position when a choose button is
     * hit.
     */
    private List<Address> addresses;
    private RecyclerView recyclerView;
    private EditText newAddress;
    /**
     * False when the extra is absent, as when the list is opened outside the order flow.
     */
    private boolean toOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        AuthManager authManager = new AuthManager(this, this);
        gson = new Gson();
        queue = Volley.newRequestQueue(this);
        toOrder = getIntent().getBooleanExtra("to_order", false);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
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
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_my_address);

        // finish does not stop onCreate, so a logged-out start still wires the views and sends the
        // first list request before closing.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();
        else
            finish();

        setTitle(R.string.menu_my_addresses);

        recyclerView = findViewById(R.id.recycler_view);
        newAddress = findViewById(R.id.new_address);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                // The choose button is visible only when toOrder is set, so only then can it match.
                if (isViewClicked(e, view.findViewById(R.id.choose_address))) {
                    // The position from the touch listener indexes addresses, the same list the
                    // current adapter was built from.
                    startActivityForResult(new Intent(MyAddressActivity.this, ChooseDeliveryTypeActivity.class)
                            .putExtra("address", gson.toJson(addresses.get(position))), ORDER_REQUEST_CODE);
                }
            }
        }));

        findViewById(R.id.add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAddress();
            }
        });

        getAddresses();
    }

    private void getAddresses() {
        // The language and session credentials are appended as plain values. Unlike the cart
        // request, no town parameter is sent.
        String url = getString(R.string.server_host_api) + "address?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A body that fails to parse gives an empty list instead of an error.
                        try {
                            addresses = gson.fromJson(response, new TypeToken<List<Address>>() {
                            }.getType());
                        } catch (Exception ex) {
                            addresses = new ArrayList<>();
                        }

                        // Each successful response replaces the previous adapter with a fresh one.
                        // A network error leaves the old rows showing.
                        MyAddressAdapter mAdapter = new MyAddressAdapter(addresses, toOrder);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Caching is off, so the reload after adding an address fetches the new list and not a
        // stored response.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Posts the typed address in the saved town, with the town's centre as its coordinates.
     */
    private void addAddress() {
        // The text is read once at tap time, so later typing does not change what the request
        // sends. Nothing here rejects a blank field, so an empty string is posted as the address.
        final String text = newAddress.getText().toString().trim();

        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.server_host_api) + "address",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is not inspected; reaching this listener counts as success. The
                        // field is then cleared and the list fetched again.
                        newAddress.setText("");
                        getAddresses();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed post keeps the typed text in the field, so the user can try again.
                Toast.makeText(MyAddressActivity.this, getString(R.string.somthing_wrong), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields. Numbers go through String.valueOf, so a latitude of 36.75
                // is sent as "36.75".
                Map<String, String> params = new HashMap<>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("address", text);
                params.put("town", String.valueOf(prefManager.getTown()));
                params.put("latitude", String.valueOf(prefManager.getTownLatitude()));
                params.put("longitude", String.valueOf(prefManager.getTownLongitude()));
                return params;
            }
        };

        request.setShouldCache(false);
        queue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A placed order closes the address list too.
        if (requestCode == ORDER_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Same hit test as ProductsListActivity: the raw touch point inside the view's visible
     * rectangle, and the view VISIBLE.
     */
    private boolean isViewClicked(MotionEvent event, View view) {
        // For example, a button whose visible rect is (100, 200)-(300, 260) gives true for a touch
        // at raw (150, 230) when it is VISIBLE. A touch at (150, 280) gives false.
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) event.getRawX(), (int) event.getRawY()) && view.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
