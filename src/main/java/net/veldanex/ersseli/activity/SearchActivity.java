/*
 * Collects a product name, an optional family and an optional brand, then opens
 * ProductsListActivity with them as search extras. onCreate applies the saved language and font
 * and resets both filters to 0. It then wires tap handlers on the two lists and starts two GET
 * requests that fill them. The tap handlers and the search button share the family and brand
 * fields: taps change them and the button reads them. Each list is replaced wholesale when its
 * response arrives.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import net.veldanex.ersseli.adapter.FilterBrandAdapter;
import net.veldanex.ersseli.adapter.FilterFamilyAdapter;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Brand;
import net.veldanex.ersseli.model.Family;

/**
 * Search form: a product name, one family and one brand. A tap picks a family or brand and a
 * second tap on it drops it again (id 0 = any). The search opens the product list in search mode.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Supplies the language and town that both list requests put in their URLs.
     */
    private PrefManager prefManager;
    private Gson gson;
    /**
     * One queue, created in onCreate, serves both filter requests.
     */
    private RequestQueue queue;
    /**
     * Each stays null until its request answers and is replaced by every response. The tap
     * handlers index into it by adapter position, so it must be the list the current adapter
     * shows.
     */
    private List<Family> families;
    private List<Brand> brands;
    private RecyclerView familyRecyclerView, brandRecyclerView;
    private TextView familyTV, brandTV;
    private EditText productName;
    /**
     * Selected family and brand ids, where 0 means no filter. Both reset to 0 on every onCreate.
     */
    private int family, brand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        gson = new Gson();
        queue = Volley.newRequestQueue(this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        // "ar" maps to ar-DZ with Tajawal; anything else is a language-only Locale with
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
        // Done before setContentView so the "all" label and the title load in the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_search);

        setTitle(R.string.search);

        productName = findViewById(R.id.product_name);
        familyTV = findViewById(R.id.family);
        brandTV = findViewById(R.id.brand);
        familyRecyclerView = findViewById(R.id.family_recycler_view);
        brandRecyclerView = findViewById(R.id.brand_recycler_view);

        // Start with no filter, matching the "all" labels. The labels must stay in step with these
        // ids, because the search button sends the ids, not the labels.
        family = 0;
        brand = 0;
        familyTV.setText(R.string.all);
        brandTV.setText(R.string.all);

        familyRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        familyRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // With family at 0, tapping a family of id 5 sets family to 5 and shows its name. Tapping
        // it again finds 5 == 5 and resets to 0 and "all". Tapping another of id 7 replaces 5 with
        // 7, so at most one family is chosen at a time.
        familyRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                Family picked = families.get(position);
                if (picked.getId() == family) {
                    family = 0;
                    familyTV.setText(R.string.all);
                } else {
                    family = picked.getId();
                    familyTV.setText(picked.getName());
                }
            }
        }));

        brandRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        brandRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Same toggle as for families: a second tap on the selected brand clears it back to 0.
        brandRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                Brand picked = brands.get(position);
                if (picked.getId() == brand) {
                    brand = 0;
                    brandTV.setText(R.string.all);
                } else {
                    brand = picked.getId();
                    brandTV.setText(picked.getName());
                }
            }
        }));

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Category is always 0 here, so the search is narrowed only by family, brand and
                // name. An empty name is still sent, as an empty string.
                startActivity(new Intent(SearchActivity.this, ProductsListActivity.class)
                        .putExtra("search", true)
                        .putExtra("category", 0)
                        .putExtra("family", family)
                        .putExtra("brand", brand)
                        .putExtra("product_name", productName.getText().toString().trim()));
            }
        });

        // Both requests go out together and can finish in either order. Each one fills only its
        // own list and RecyclerView.
        getFamilies();
        getBrands();
    }

    /**
     * Loads the families for the saved town in the selected language and shows them in the family
     * list.
     */
    private void getFamilies() {
        // Category 0 asks for the families of every category.
        String url = getString(R.string.server_host_api) + "family?lang=" + prefManager.getSelectedLocale() + "&category=0&town=" + prefManager.getTown();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // If the body is not a JSON list of families, the exception is caught
                            // and the list becomes empty instead of the callback throwing.
                            families = gson.fromJson(response, new TypeToken<List<Family>>() {
                            }.getType());
                        } catch (Exception ex) {
                            families = new ArrayList<>();
                        }

                        // A fresh adapter is built for each response, so the list never mixes old
                        // and new items.
                        FilterFamilyAdapter mAdapter = new FilterFamilyAdapter(SearchActivity.this, families);
                        familyRecyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            // On a network error nothing is shown, and the family filter stays at 0 ("all").
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Always fetched fresh rather than from Volley's cache.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Brands are requested for the whole town with no category parameter. They are parsed and
     * shown the same way as families.
     */
    private void getBrands() {
        String url = getString(R.string.server_host_api) + "brand?lang=" + prefManager.getSelectedLocale() + "&town=" + prefManager.getTown();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Unreadable JSON gives an empty brand list, as with families.
                            brands = gson.fromJson(response, new TypeToken<List<Brand>>() {
                            }.getType());
                        } catch (Exception ex) {
                            brands = new ArrayList<>();
                        }

                        FilterBrandAdapter mAdapter = new FilterBrandAdapter(SearchActivity.this, brands);
                        brandRecyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Skips Volley's cache so the brands are current.
        request.setShouldCache(false);
        queue.add(request);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the ViewPump font settings reach this screen's inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
