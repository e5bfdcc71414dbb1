/*
 * Shows the user's orders in a list that loads page by page as the user drags to the bottom.
 * onCreateView applies language and font, sends logged-out users to login, wires the list and
 * fetches the page in currentPage. getMyOrders appends each page to myOrders, the list that backs
 * the adapter, and sets ended once a page comes back empty so no further loads go out.
 * onActivityResult continues loading after a login, or reloads from the first page after the
 * order-details screen returns RESULT_OK.
 */
package net.veldanex.ersseli.fragment;

import static android.app.Activity.RESULT_OK;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.LoginActivity;
import net.veldanex.ersseli.activity.OrderDetailsActivity;
import net.veldanex.ersseli.adapter.MyOrdersAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Order;

public class MyOrdersFragment extends Fragment {

    private static final int ORDER_DETAILS_REQUEST_CODE = 1;
    private static final int AUTH_REQUEST_CODE = 3;
    private Context mContext;
    private MyOrdersAdapter mAdapter;
    private RecyclerView recyclerView;
    private LinearLayout empty;
    private ProgressBar progress;
    private PrefManager prefManager;
    private RequestQueue queue;
    private LinearLayout login;
    private String url;
    /**
     * myOrders is the one list the adapter holds, so it is only cleared or appended to, never
     * replaced; loadedOrders holds the latest page.
     */
    private List<Order> myOrders;
    private List<Order> loadedOrders;
    private Gson gson;
    /**
     * Scroll snapshot compared in onScrolled: rows on screen, index of the first visible row, and
     * rows loaded.
     */
    private int currentItems;
    private int scrollOutItems;
    private int totalItems;
    /**
     * Page number sent with the next request, starting at 1.
     */
    private int currentPage;
    private Boolean isScrolling = false;
    /**
     * Set when a page comes back empty; while set, reaching the bottom sends no request.
     */
    private Boolean ended = false;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        container.removeAllViews();
        View v = inflater.inflate(R.layout.fragment_my_orders, container, false);
        mContext = getActivity();
        prefManager = new PrefManager(mContext);
        AuthManager authManager = new AuthManager(mContext, getActivity());

        queue = Volley.newRequestQueue(mContext);
        gson = new Gson();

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
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity()
                .getBaseContext().getResources().getDisplayMetrics());

        recyclerView = v.findViewById(R.id.recycler_view);
        empty = v.findViewById(R.id.empty);
        progress = v.findViewById(R.id.progress);
        login = v.findViewById(R.id.login);

        // A stored login is checked through AuthManager. Otherwise the login panel is shown with a
        // tap to retry, and LoginActivity opens at once. The first fetch below runs in both cases.
        if (prefManager.isLoggedIn()) {
            authManager.isLoggedIn();

        } else {
            login.setVisibility(View.VISIBLE);
            login.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(), LoginActivity.class), AUTH_REQUEST_CODE));
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), AUTH_REQUEST_CODE);
        }

        currentPage = 1;

        // The adapter is built over myOrders once; later pages are added to this same list.
        myOrders = new ArrayList<>();
        mAdapter = new MyOrdersAdapter(myOrders, mContext);

        recyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent ev) {
                // The tapped order is passed as JSON under the order extra; RESULT_OK back from
                // that screen reloads from page 1.
                startActivityForResult(new Intent(getActivity(), OrderDetailsActivity.class)
                                .putExtra("order", gson.toJson(myOrders.get(position))),
                        ORDER_DETAILS_REQUEST_CODE);
            }
        }));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a user drag arms paging, so programmatic scrolls never load pages.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The bottom is reached when the first visible index plus the rows on screen
                // equals the rows loaded. For example, with 20 orders, 5 rows showing and the
                // first visible at index 15, 15 + 5 = 20, so the next page is requested.
                currentItems = mLayoutManager.getChildCount();
                totalItems = myOrders.size();
                scrollOutItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // isScrolling is cleared first, so one drag loads at most one page. currentPage
                // still advances after ended is set, but no request then goes out.
                if (isScrolling && (currentItems + scrollOutItems == totalItems)) {
                    isScrolling = false;
                    currentPage++;
                    if (!ended) {
                        getMyOrders();
                    }
                }
            }
        });

        getMyOrders();
        return v;
    }

    /**
     * Requests page currentPage, passing the stored username, session token and language as query
     * parameters, and appends the result to what is shown.
     */
    private void getMyOrders() {
        progress.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        url = getString(R.string.server_host_api) + "order?username=" + prefManager.getUsername() +
                "&token=" + prefManager.getSessionToken() +
                "&lang=" + prefManager.getSelectedLocale() +
                "&page=" + currentPage;
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                try {
                    loadedOrders = gson.fromJson(response, new TypeToken<List<Order>>() {
                    }.getType());
                } catch (Exception e) {
                    // A body that is not an order list is a failed load, not the end: paging stays
                    // open.
                    Toast.makeText(getActivity(), getString(R.string.somthing_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty body or a JSON null parses to null, read as an empty page.
                if (loadedOrders == null) {
                    loadedOrders = new ArrayList<>();
                }
                // An empty page ends paging. For example, after two pages of 10, a third page of 0
                // sets ended and the 20 orders stay shown.
                if (loadedOrders.size() == 0) {
                    ended = true;
                }
                myOrders.addAll(loadedOrders);
                // The empty panel appears only when nothing at all has loaded, not merely when the
                // latest page is empty.
                if (myOrders.size() == 0) {
                    empty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only the spinner is hidden; ended and currentPage keep their
                // values, and the next bottom drag advances currentPage again.
                progress.setVisibility(View.GONE);
            }
        });
        // No response caching, so each page request reaches the server.
        sr.setShouldCache(false);
        queue.add(sr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After login this fetches currentPage as it stands and appends to what is already loaded.
        // ended is cleared, since the request sent while logged out may have come back empty.
        if (requestCode == AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            login.setVisibility(View.GONE);
            ended = false;
            getMyOrders();
        }
        if (requestCode == ORDER_DETAILS_REQUEST_CODE && resultCode == RESULT_OK) {
            // Resets paging: back to page 1, and the list is emptied (removeAll on itself clears
            // it). The adapter is notified before the refetch, so the old rows go away before new
            // ones arrive.
            currentPage = 1;
            myOrders.removeAll(myOrders);
            mAdapter.notifyDataSetChanged();
            ended = false;
            getMyOrders();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops this view's queue; a new one is made on each onCreateView.
        queue.stop();
    }
}
