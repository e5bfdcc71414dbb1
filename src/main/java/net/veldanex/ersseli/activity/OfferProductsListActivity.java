/*
 * Lists the offer products for the saved town in a three-column grid, open to logged-out users as
 * well. The request URL depends on login state. A tap either sends the product as JSON to the
 * details screen or opens the login screen. When the details screen reports RESULT_OK, the
 * products are fetched again.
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
import androidx.recyclerview.widget.GridLayoutManager;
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
import net.veldanex.ersseli.adapter.ProductAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Product;

/**
 * The products on offer in the saved town (the category with id 0), in the same grid as the
 * product list. A tap opens the product details, or the login screen when logged out.
 */
public class OfferProductsListActivity extends AppCompatActivity {

    /**
     * Marks results from the details screen, the only screen started for a result here.
     */
    private static final int PRODUCT_DETAILS_REQUEST_CODE = 1;

    private PrefManager prefManager;
    private Gson gson;
    /**
     * Set by each response; taps index into it by grid position.
     */
    private List<Product> products;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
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

        setContentView(R.layout.activity_default_list);

        // Unlike the cart and address screens, a logged-out user is not sent away here; only a
        // logged-in session is handed to AuthManager.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();

        setTitle(R.string.title_offers);

        recyclerView = findViewById(R.id.recycler_view);
        // Three cards per row, so seven products fill rows of three, three and one.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                // Login is checked at tap time, not at load time. The login screen is started
                // without a request code, so returning from it does not trigger the reload in
                // onActivityResult.
                if (!prefManager.isLoggedIn())
                    startActivity(new Intent(OfferProductsListActivity.this, LoginActivity.class));
                else
                    startActivityForResult(new Intent(OfferProductsListActivity.this, ProductDetailsActivity.class)
                            .putExtra("product", gson.toJson(products.get(position))), PRODUCT_DETAILS_REQUEST_CODE);
            }
        }));

        getProducts();
    }

    private void getProducts() {
        // A new request queue is created on every load.
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        String url;

        // Credentials only when logged in, so each product then carries its cart amount.
        if (prefManager.isLoggedIn())
            url = getString(R.string.server_host_api) + "offer_products?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown();
        else
            url = getString(R.string.server_host_api) + "offer_products?lang=" + prefManager.getSelectedLocale() + "&town=" + prefManager.getTown();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A body that fails to parse becomes an empty grid instead of an error.
                        try {
                            products = gson.fromJson(response, new TypeToken<List<Product>>() {
                            }.getType());
                        } catch (Exception ex) {
                            products = new ArrayList<>();
                        }

                        // Each successful load replaces the grid's adapter with a fresh one. An
                        // error response leaves the current cards in place.
                        ProductAdapter mAdapter = new ProductAdapter(OfferProductsListActivity.this, products);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Caching is off, so a reload returns fresh data rather than a stored response.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The details screen changed the cart, so the amounts on the cards are reloaded.
        if (requestCode == PRODUCT_DETAILS_REQUEST_CODE && resultCode == RESULT_OK)
            getProducts();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
