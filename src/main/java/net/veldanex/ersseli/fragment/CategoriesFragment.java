/*
 * Shows the product categories, either from data the hosting activity passed in its intent or
 * fetched from the server. onCreateView applies the saved language and font, wires the list, the
 * retry panel and the search bar, then picks a source: refreshCategories makes a Volley request,
 * and prepareCategories reads intent extras. Both paths replace categoryList and build a new
 * CategoryAdapter over it. The click handler reads categoryList at tap time, so it sees whichever
 * list was set last. The view's Volley queue is stopped in onDestroyView.
 */
package net.veldanex.ersseli.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.OfferProductsListActivity;
import net.veldanex.ersseli.activity.ProductsListActivity;
import net.veldanex.ersseli.activity.SearchActivity;
import net.veldanex.ersseli.adapter.CategoryAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Category;

public class CategoriesFragment extends Fragment {

    private static final int CATEGORY_REQUEST_CODE = 2;
    private static final int SEARCH_REQUEST_CODE = 3;
    private Context mContext;
    private CategoryAdapter categoryAdapter;
    /**
     * Reassigned rather than mutated by both loaders, so the adapter is rebuilt each time instead
     * of being notified of a change to the old list.
     */
    private List<Category> categoryList;
    private PrefManager prefManager;
    private RequestQueue queue;
    private ProgressBar progress;
    private LinearLayout tryAgain;
    private RecyclerView recyclerView;
    private LinearLayout search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears any views already in the container before inflating; the view is inflated
        // unattached (attachToRoot false) and returned for the fragment manager to add.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.fragment_categories, container, false);
        mContext = getActivity();
        prefManager = new PrefManager(mContext);
        AuthManager authManager = new AuthManager(mContext, getActivity());

        queue = Volley.newRequestQueue(mContext);

        // The saved language code drives both locale and font: "ar" becomes Arabic for region DZ
        // with Tajawal, and any other code becomes a plain locale of that code with Montserrat.
        // ViewPump.init replaces the app-wide ViewPump setup each time it runs.
        String prefLang = prefManager.getSelectedLocale();
        Locale locale;
        if (prefLang.equals("ar")) {
            locale = new Locale("ar", "DZ");
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Tajawal.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        } else {
            locale = new Locale(prefLang);
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Montserrat.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }
        // Locale.setDefault is JVM-wide; updating the base context's resources makes later string
        // lookups through them use the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity()
                .getBaseContext().getResources().getDisplayMetrics());

        // AuthManager is asked to check only when the stored prefs record a login; a logged-out
        // user gets no check here.
        if (prefManager.isLoggedIn()) {
            authManager.isLoggedIn();
        }

        recyclerView = v.findViewById(R.id.recycler_view);
        tryAgain = v.findViewById(R.id.try_again);
        progress = v.findViewById(R.id.progress);
        search = v.findViewById(R.id.search);
        categoryList = new ArrayList<>();

        // One column makes the grid a single vertical list.
        int columns = 1;

        GridLayoutManager mGridLayoutManager = new GridLayoutManager(mContext, columns);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                // Id 0 marks the offers entry, which opens the offer list without a request code;
                // any other id opens that category's products, with its name and id as extras.
                if (categoryList.get(position).getId() == 0) {
                    startActivity(new Intent(getActivity(), OfferProductsListActivity.class));
                } else {
                    startActivityForResult(new Intent(getActivity(), ProductsListActivity.class)
                            .putExtra("cat_name", categoryList.get(position).getName())
                            .putExtra("category", categoryList.get(position).getId()), CATEGORY_REQUEST_CODE);
                }
            }
        }));

        // Any extras at all on the activity's intent select the passed-in data; only an intent
        // with no extras triggers a network load.
        if (getActivity().getIntent().getExtras() == null) {
            refreshCategories();
        } else {
            prepareCategories();
        }

        // Retry always goes to the network, even when the first list came from the intent.
        tryAgain.setOnClickListener(view -> refreshCategories());

        search.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(),
                SearchActivity.class), SEARCH_REQUEST_CODE));

        return v;
    }

    /**
     * Shows the spinner over the list, then requests the categories for the saved language and
     * town. A body that fails to parse yields an empty list, so the user sees an empty list rather
     * than the retry panel. A network or HTTP error hides the list and shows the retry panel.
     */
    private void refreshCategories() {
        tryAgain.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);

        // With language fr this appends category?lang=fr&town= and the saved town to the
        // server_host_api string.
        String url = getString(R.string.server_host_api) + "category?lang=" +
                prefManager.getSelectedLocale() + "&town=" + prefManager.getTown();

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);

                Gson gson = new Gson();

                try {
                    categoryList = gson.fromJson(response, new TypeToken<List<Category>>(){}.getType());
                } catch (Exception e) {
                    categoryList = new ArrayList<>();
                }
                categoryAdapter = new CategoryAdapter(mContext, categoryList);
                recyclerView.setAdapter(categoryAdapter);
                categoryAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
                tryAgain.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        });
        // Bypasses Volley's response cache, so each refresh reaches the server.
        sr.setShouldCache(false);
        queue.add(sr);
    }

    /**
     * Reads what the hosting activity put in its intent: an error flag shows the retry panel,
     * otherwise the JSON under category_list is parsed as a network response would be. Each
     * consumed key is then removed from the activity's intent.
     */
    private void prepareCategories() {
        progress.setVisibility(View.GONE);

        if (getActivity().getIntent().getBooleanExtra("error", false)) {
            tryAgain.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            getActivity().getIntent().removeExtra("error");
        } else {
            Gson gson = new Gson();

            try {
                categoryList = gson.fromJson(getActivity().getIntent().getExtras().getString("category_list"), new TypeToken<List<Category>>(){}.getType());
            } catch (Exception e) {
                categoryList = new ArrayList<>();
            }
            categoryAdapter = new CategoryAdapter(mContext, categoryList);
            recyclerView.setAdapter(categoryAdapter);
            categoryAdapter.notifyDataSetChanged();
            getActivity().getIntent().removeExtra("category_list");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops this view's queue; onCreateView builds a new one each time the view is created.
        queue.stop();
    }
}
