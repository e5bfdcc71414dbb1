/*
 * Shows the logged-in user's cart. It loads the total through CartManager and the product rows
 * from the server's cart endpoint for the saved town, and reloads both when the details screen
 * reports a change. A tap on a row sends that product as JSON to the details screen, and the order
 * button opens the address list in order mode. Results come back through onActivityResult, which
 * passes RESULT_OK on to this screen's caller and then either reloads or closes. Logged-out users
 * are sent away in onCreate.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import net.veldanex.ersseli.adapter.CartAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.CartManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Product;

/**
 * Lists the products in the cart with the cart total. A row opens the product details, and the
 * order button starts the order flow from the address list.
 */
public class CartActivity extends AppCompatActivity {

    /**
     * The two request codes tell onActivityResult which screen returned, so they must stay
     * different.
     */
    private static final int PRODUCT_DETAILS_REQUEST_CODE = 1;
    private static final int ORDER_REQUEST_CODE = 2;

    private PrefManager prefManager;
    private CartManager cartManager;
    private Gson gson;
    /**
     * The last list parsed from the server. Adapter row positions index into it, and each reload
     * replaces it rather than editing it.
     */
    private List<Product> products;
    private RecyclerView recyclerView;
    private TextView total;
    private LinearLayout orderArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        cartManager = new CartManager(this, this);
        AuthManager authManager = new AuthManager(this, this);
        gson = new Gson();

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

        setContentView(R.layout.activity_cart);

        // finish only schedules closing, so for a logged-out user the rest of onCreate still runs,
        // including the first getCart request.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();
        else
            finish();

        setTitle(R.string.cart);

        recyclerView = findViewById(R.id.recycler_view);
        total = findViewById(R.id.total);
        orderArea = findViewById(R.id.order_area);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                // products is set by the response that built the adapter before any row can be
                // tapped, so position indexes the same list the rows show.
                startActivityForResult(new Intent(CartActivity.this, ProductDetailsActivity.class)
                        .putExtra("product", gson.toJson(products.get(position))), PRODUCT_DETAILS_REQUEST_CODE);
            }
        }));

        findViewById(R.id.order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "to_order" flag puts the address list into order mode, and the request code
                // lets its RESULT_OK close this screen.
                startActivityForResult(new Intent(CartActivity.this, MyAddressActivity.class)
                        .putExtra("to_order", true), ORDER_REQUEST_CODE);
            }
        });

        getCart();
    }

    private void getCart() {
        // getCartTotal only hides the order area, so it is shown again before every reload.
        orderArea.setVisibility(View.VISIBLE);
        cartManager.getCartTotal(total, orderArea);

        // A new request queue is created on every reload.
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        // The query carries the chosen language, the session credentials and the saved town,
        // appended as they are with no URL encoding.
        String url = getString(R.string.server_host_api) + "cart?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any parse failure falls back to an empty list, so the screen shows no
                        // rows instead of failing.
                        try {
                            products = gson.fromJson(response, new TypeToken<List<Product>>() {
                            }.getType());
                        } catch (Exception ex) {
                            products = new ArrayList<>();
                        }

                        // Each successful load replaces the old adapter with a fresh one. On a
                        // network error nothing is replaced, and the previous rows stay.
                        CartAdapter mAdapter = new CartAdapter(products, CartActivity.this, CartActivity.this);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Caching is off, so each reload after a cart change fetches current data instead of a
        // stored response.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the cart and this screen's own result unchanged.
        if (resultCode != RESULT_OK)
            return;
        // Both results mean the cart changed, which the caller learns from RESULT_OK.
        setResult(RESULT_OK);
        // For example, if the details screen returns OK, the cart reloads and stays open. If the
        // address flow returns OK, this screen finishes, and its caller sees RESULT_OK.
        if (requestCode == PRODUCT_DETAILS_REQUEST_CODE)
            getCart();
        else if (requestCode == ORDER_REQUEST_CODE)
            finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
