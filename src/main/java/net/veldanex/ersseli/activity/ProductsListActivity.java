/*
 * Shows a three-column grid of products for one category, or for search filters passed in the
 * launching intent, and lets a logged-in user set cart amounts straight from the grid. onCreate
 * applies the stored language and font, wires the touch handlers, then loads data with getFamilies
 * and getProducts when browsing, or with getFiltredProducts when searching. Each Volley response
 * is parsed with Gson into a list that gets a new adapter. Amount changes go through the shared
 * fields count, productId, prevProductAmount and runnable, and reach the server through
 * setProductAmount one second after the last tap. setResult(RESULT_OK) tells the caller the cart
 * changed, and an OK result from the cart or details screen reloads the grid.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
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

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.adapter.FamilyAdapter;
import net.veldanex.ersseli.adapter.ProductAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.CartManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Family;
import net.veldanex.ersseli.model.Product;

public class ProductsListActivity extends AppCompatActivity {

    /**
     * onActivityResult uses these codes to tell a return from the cart screen apart from a return
     * from the product details screen. Both lead to the same badge refresh and reload.
     */
    private static final int CART_REQUEST_CODE = 1;
    private static final int PRODUCT_DETAILS_REQUEST_CODE = 3;

    /**
     * Replaced, not updated, by each product response, and a new ProductAdapter is built around
     * the new list each time.
     */
    private List<Product> productList;
    /**
     * Index 0 is always the locally added "All" entry with id 0, so a position in the family strip
     * maps directly to an index in this list.
     */
    private List<Family> familyList;
    private RecyclerView recyclerView;
    private GridLayoutManager mLayoutManager;
    private RecyclerView familyListRecyclerView;
    private FamilyAdapter mAdapter;
    private ProductAdapter productAdapter;
    private PrefManager prefManager;
    private CoordinatorLayout familyArea;
    private LinearLayout tryAgain;
    private ProgressBar progress, familyListProgress;
    private RequestQueue queue;
    private Gson gson;
    private TextView textCartItemCount;

    /**
     * Amount of the product being changed, in step units. It is a field so the delayed runnable
     * reads it when it runs, which means the value sent is the one current at that moment.
     */
    private double count;
    /**
     * Chosen once from the intent. It decides, for the first load, the retry button and every
     * reload after a returned result, whether the filtered search endpoint or the category/family
     * endpoint is used.
     */
    private boolean isSearch;
    /**
     * A family of 0 means no family is chosen, so getProducts queries by category instead. brand
     * is read and sent only in search mode.
     */
    private int category, family, brand;
    private String productName;
    /**
     * Saved just before the details screen opens and restored after each product load, so the grid
     * keeps its scroll position across the reload.
     */
    private Parcelable recyclerViewState;
    private CartManager cartManager;
    private ImageView moreFamily;
    /**
     * Holds at most one pending amount update. Each change removes the previous runnable before
     * posting a new one, so quick taps on one product collapse into a single request sent 1000 ms
     * after the last tap.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Last product whose amount changed and is not sent yet (0 once sent), and its amount in step
     * units. Both are used to send that amount at once when another product is touched.
     */
    private int productId;
    private int prevProductAmount;
    private int scrollToProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);

        cartManager = new CartManager(this, this);

        AuthManager authManager = new AuthManager(this, this);

        // One queue serves every request on this screen. Volley delivers its listener callbacks on
        // the main thread, so the listeners below can change views directly.
        queue = Volley.newRequestQueue(this);

        gson = new Gson();

        handler = new Handler();

        // Defaults to false, so a plain category launch needs no flag.
        isSearch = getIntent().getBooleanExtra("search", false);

        // A productId of 0 means no amount is waiting to be sent. The item touch handler checks
        // this before switching products.
        productId = 0; prevProductAmount = 0;

        /////////////////////// Start Language Settings
        String selectedLocale = prefManager.getSelectedLocale();
        Locale locale;
        // "ar" gets the DZ region and the Tajawal font. Any other stored code is used as a bare
        // language with Montserrat. ViewPump.init sets a process-wide configuration that views
        // inflated later, including the layout below, pick up.
        if (selectedLocale.equals("ar")) {
            locale = new Locale("ar", "DZ");
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Tajawal.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()))
                    .build());
        }
        else {
            locale = new Locale(selectedLocale);
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Montserrat.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()))
                    .build());
        }

        // The default locale and the resource configuration are changed before setContentView and
        // before any getString call, so the layout and all strings resolve in the selected
        // language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        /////////////////////// End Language Settings

        setContentView(R.layout.activity_products_list);

        if (prefManager.isLoggedIn()) {
            authManager.isLoggedIn();
        }

        // The Up arrow is handled by onSupportNavigateUp, which acts as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // In search mode every filter comes from the intent. family may be non-zero here, and
        // getFiltredProducts sends it together with category.
        if (isSearch) {
            setTitle(getString(R.string.search_result));

            category = getIntent().getIntExtra("category", 0);
            family = getIntent().getIntExtra("family", 0);
            brand = getIntent().getIntExtra("brand", 0);
            productName = getIntent().getStringExtra("product_name");
        }

        else {
            // Starts on the whole category, shown as "All", with family 0. A tap in the family
            // strip later replaces both the title suffix and family.
            setTitle(getIntent().getStringExtra("cat_name") + " - " + getString(R.string.all));

            category = getIntent().getIntExtra("category", 0);
            family = 0;
        }

        recyclerView = findViewById(R.id.recycler_view);

        familyListRecyclerView = findViewById(R.id.family_list_recycler_view);

        tryAgain = findViewById(R.id.try_again);

        progress = findViewById(R.id.progress);
        familyListProgress = findViewById(R.id.family_list_progress);

        moreFamily = findViewById(R.id.more_family);

        familyArea = findViewById(R.id.family_area);
        // Kept invisible until a family response arrives. In search mode it is set to GONE
        // instead.
        familyArea.setVisibility(View.INVISIBLE);

        mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A single listener covers each whole grid cell. The handler finds out which button was
        // hit by testing the touch's raw screen coordinates against each button's on-screen
        // rectangle in isViewClicked.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position, final MotionEvent event) {

                // The position indexes the adapter's own list, which is the list of the last
                // product response.
                final Product product = productAdapter.getItems().get(position);

                if (product.getStock() > 0) {

                    // A guest who touches an in-stock product is always sent to login, wherever
                    // the touch lands, and no amount changes.
                    if (!prefManager.isLoggedIn()) {
                        startActivity(new Intent(ProductsListActivity.this, LoginActivity.class));
                    }
                    else {

                        // These views belong to the touched cell and are changed directly here.
                        // The product model is never updated, so the cell text is the only record
                        // of the unsent amount.
                        final View plusButton = view.findViewById(R.id.plus);
                        final View minusButton = view.findViewById(R.id.minus);
                        final View addToCartButton = view.findViewById(R.id.add_to_cart);
                        final View amountController = view.findViewById(R.id.change_amount);
                        final TextView productAmountText = view.findViewById(R.id.product_amount);

                        // The cell shows count*step, so count is a whole number of step units. For
                        // example, with step 0.25, the text "1.5" gives count 6.
                        final double step = product.getStep();

                        // A touch on a different product first sends that product's unsent amount
                        // right away, because the removeCallbacks calls below would otherwise
                        // cancel its still-pending delayed update.
                        if (productId != 0 && product.getId() != productId) {
                            setProductAmount(prevProductAmount, productId);
                        }

                        if (isViewClicked(event, plusButton)) {

                            // The amount is read from the cell text rather than from the product,
                            // so it includes changes that have not been sent yet.
                            count = Double.parseDouble(productAmountText.getText().toString().trim());

                            // Rounding back to whole units absorbs floating-point error. For
                            // example, 0.30000000000000004 / 0.1 rounds to 3.
                            count = Math.round(count/step);

                            // Raising stops when the next quantity would pass the stock. With step
                            // 0.5 and stock 3, this happens at count 6.
                            if ((count == 0 ? product.getMinAmount() : count + 1) > product.getStock()/step + 1e-9)
                                return;

                            // The pending update is cancelled only after the stock check passes,
                            // so a rejected tap leaves the earlier delayed update in place.
                            handler.removeCallbacks(runnable);

                            // From zero the amount jumps straight to the product's minimum, which
                            // is in units. For example, minAmount 4 with step 0.5 shows "2.0".
                            if (count == 0) {
                                count = product.getMinAmount();
                            }
                            else {
                                count += 1;
                            }

                            // String.valueOf(double) writes a form such as "2.0", which the next
                            // tap reads back with Double.parseDouble.
                            productAmountText.setText(String.valueOf(count*step));

                            productId = product.getId();
                            // Kept so the amount can be sent at once if another product is touched
                            // before the delay ends. count is rounded to whole units above.
                            prevProductAmount = (int) count;

                            // Tells the caller that the cart changed, so it can refresh when this
                            // screen closes, even if it closes before the update below is sent.
                            setResult(Activity.RESULT_OK);

                            // productId is cleared first, so a later touch on another product does
                            // not send this amount a second time.
                            runnable = new Runnable() {
                                public void run() {
                                    productId = 0;
                                    setProductAmount((int) count, product.getId());
                                }
                            };

                            handler.postDelayed(runnable, 1000);
                        }

                        else if (isViewClicked(event, minusButton)) {

                            handler.removeCallbacks(runnable);

                            count = Double.parseDouble(productAmountText.getText().toString().trim());

                            count = Math.round(count/step);

                            // At zero there is nothing to lower, and no update is posted.
                            if (count == 0) {
                                return;
                            }

                            else if (count == product.getMinAmount()) {
                                count = 0;

                                addToCartButton.setVisibility(View.VISIBLE);
                                amountController.setVisibility(View.GONE);

                                // Hiding the buttons matters as well as disabling them, because
                                // isViewClicked only reports a hit on a VISIBLE view. Without
                                // this, later touches on the cell could still match the hidden
                                // plus and minus areas.
                                plusButton.setVisibility(View.GONE);
                                minusButton.setVisibility(View.GONE);

                                plusButton.setEnabled(false);
                                minusButton.setEnabled(false);
                                addToCartButton.setEnabled(true);
                            }

                            else {
                                // Above the minimum, each tap removes exactly one step unit.
                                count -= 1;
                            }

                            productAmountText.setText(String.valueOf(count*step));

                            productId = product.getId();
                            prevProductAmount = (int) count;

                            setResult(Activity.RESULT_OK);

                            runnable = new Runnable() {
                                public void run() {
                                    productId = 0;
                                    setProductAmount((int) count, product.getId());
                                }
                            };

                            handler.postDelayed(runnable, 1000);

                        }

                        ///////// IF ADD TO CART WAS CLICKED
                        else if (isViewClicked(event, addToCartButton)) {

                            // Nothing is added when the minimum amount passes the stock.
                            if (product.getMinAmount() > product.getStock()/step + 1e-9)
                                return;

                            // Swaps the add-to-cart button for the amount controls, the reverse of
                            // what the minus branch does at the minimum.
                            addToCartButton.setVisibility(View.GONE);
                            amountController.setVisibility(View.VISIBLE);

                            plusButton.setVisibility(View.VISIBLE);
                            minusButton.setVisibility(View.VISIBLE);

                            plusButton.setEnabled(true);
                            minusButton.setEnabled(true);
                            addToCartButton.setEnabled(false);

                            handler.removeCallbacks(runnable);

                            count = Double.parseDouble(productAmountText.getText().toString().trim());

                            count = Math.round(count/step);

                            // The text is normally 0 when the add-to-cart button is showing, so
                            // this sets the minimum. A non-zero text is raised by one unit, as the
                            // plus branch does.
                            if (count == 0) {
                                count = product.getMinAmount();
                            }
                            else {
                                count += 1;
                            }

                            productAmountText.setText(String.valueOf(count*step));

                            productId = product.getId();
                            prevProductAmount = (int) count;

                            setResult(Activity.RESULT_OK);

                            runnable = new Runnable() {
                                public void run() {
                                    productId = 0;
                                    setProductAmount((int) count, product.getId());
                                }
                            };

                            handler.postDelayed(runnable, 1000);
                        }

                        else {
                            // Remember the scroll position so it can be restored after reloading
                            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
                            // The product is passed to the details screen as Gson JSON. Its result
                            // comes back under PRODUCT_DETAILS_REQUEST_CODE.
                            startActivityForResult(new Intent(ProductsListActivity.this, ProductDetailsActivity.class).putExtra("product", gson.toJson(product)), PRODUCT_DETAILS_REQUEST_CODE);
                        }
                    }
                }
                else {
                    // An out-of-stock touch still sends a guest to login. A logged-in user only
                    // gets a toast.
                    if (!prefManager.isLoggedIn()) {
                        startActivity(new Intent(ProductsListActivity.this, LoginActivity.class));
                    }
                    else {
                        Toast.makeText(ProductsListActivity.this, getString(R.string.out_of_stock), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }));

        // The families are shown in one horizontal, non-reversed row.
        LinearLayoutManager horizontalLayout = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        familyListRecyclerView.setLayoutManager(horizontalLayout);
        familyListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        familyListRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent motionEvent) {

                // The "All" entry has id 0, so tapping it makes getProducts go back to the
                // category query.
                family = familyList.get(position).getId();

                setTitle(getIntent().getStringExtra("cat_name") + " - " + familyList.get(position).getName());

                // Only the product grid reloads. The family strip keeps its current list.
                getProducts();
            }
        }));

        familyListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any change in the strip's scroll state hides the more_family indicator.
                moreFamily.setVisibility(View.GONE);
            }
        });

        scrollToProduct = 0;

        if (isSearch) {

            // Search results have no family strip, so its spinner and area are removed from the
            // layout.
            familyListProgress.setVisibility(View.GONE);
            familyArea.setVisibility(View.GONE);

            try {
                getFiltredProducts();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        else {

            // The two requests go out together and their responses are handled independently, in
            // whichever order they arrive.
            getFamilies();

            getProducts();
        }

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removing the adapter drops the old grid before the load is repeated for the
                // current mode.
                recyclerView.setAdapter(null);

                if (isSearch) {

                    try {
                        getFiltredProducts();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                else {

                    getFamilies();

                    getProducts();
                }
            }
        });
    }

    /**
     * Loads the families of the current category and town, then shows them in the horizontal strip
     * behind a locally added "All" entry.
     */
    public void getFamilies() {

        familyListProgress.setVisibility(View.VISIBLE);

        String URL = getString(R.string.server_host_api) + "family?lang=" + prefManager.getSelectedLocale() + "&category=" + category + "&town=" + prefManager.getTown();

        StringRequest request = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                // Only a successful response makes the family area visible.
                familyListProgress.setVisibility(View.GONE);

                familyArea.setVisibility(View.VISIBLE);

                try {
                    // A body that cannot be parsed, or an empty one, leaves only the "All" entry.
                    familyList = gson.fromJson(s, new TypeToken<List<Family>>() {}.getType());
                } catch (Exception ignored) {
                    familyList = new ArrayList<Family>();
                }
                if (familyList == null)
                    familyList = new ArrayList<Family>();

                // Inserted at index 0 with id 0, which the strip's click handler relies on to
                // return to the whole category.
                familyList.add(0, new Family(0, getString(R.string.all)));

                // A new adapter is built for every response. notifyDataSetChanged on the fresh
                // adapter redraws the strip.
                mAdapter = new FamilyAdapter(ProductsListActivity.this, familyList);
                familyListRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure only the spinner is hidden. The family area stays invisible, and this
                // request has no retry view of its own.
                familyListProgress.setVisibility(View.GONE);
            }
        });

        // Caching is turned off so each load asks the server again instead of being answered from
        // Volley's cache.
        request.setShouldCache(false);

        queue.add(request);
    }

    /**
     * Shows the spinner and hides the grid and retry view, then requests products. When family is
     * above 0 it sends family, otherwise category. A logged-in user also sends username and token.
     */
    private void getProducts() {

        progress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tryAgain.setVisibility(View.GONE);

        String URL;

        if (family > 0) {

            if (prefManager.isLoggedIn())
                URL = getString(R.string.server_host_api) + "product?lang=" + prefManager.getSelectedLocale() + "&family=" + family + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown();

            else
                URL = getString(R.string.server_host_api) + "product?lang=" + prefManager.getSelectedLocale() + "&family=" + family + "&town=" + prefManager.getTown();
        }

        else {

            if (prefManager.isLoggedIn())
                URL = getString(R.string.server_host_api) + "product?lang=" + prefManager.getSelectedLocale() + "&category=" + category + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown();

            else
                URL = getString(R.string.server_host_api) + "product?lang=" + prefManager.getSelectedLocale() + "&category=" + category + "&town=" + prefManager.getTown();
        }

        StringRequest request = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                // The grid is shown again on success even when the list is empty.
                progress.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                try {
                    // A body that cannot be parsed, or an empty one, gives an empty list, so an
                    // empty grid is shown instead of the retry view.
                    productList = gson.fromJson(s, new TypeToken<List<Product>>() {}.getType());
                } catch (Exception ignored) {
                    productList = new ArrayList<Product>();
                }
                if (productList == null)
                    productList = new ArrayList<Product>();

                // The adapter is rebuilt around the new list on every load.
                productAdapter = new ProductAdapter(ProductsListActivity.this, productList);
                productAdapter.notifyDataSetChanged();

                if (recyclerView != null) {
                    recyclerView.setAdapter(productAdapter);
                    productAdapter.refresh();
                    // Restores the scroll state saved before the details screen opened, so the
                    // user returns to the same place in the grid.
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // On failure the grid stays hidden and the retry view is shown, whose click
                // repeats the load.
                progress.setVisibility(View.GONE);

                tryAgain.setVisibility(View.VISIBLE);
            }
        });

        request.setShouldCache(false);

        queue.add(request);
    }

    /**
     * The URL is rebuilt through URI so that non-ASCII characters are percent-encoded. The product
     * name is encoded first (UTF-8), so a space or '&' in it stays part of the name.
     */
    private void getFiltredProducts() throws MalformedURLException, URISyntaxException {

        tryAgain.setVisibility(View.GONE);

        String URL;

        // Every filter is sent even when it is 0. Only the login parameters depend on the session.
        if (prefManager.isLoggedIn())
            URL = new URL(getString(R.string.server_host_api) + "filtred_products?lang=" + prefManager.getSelectedLocale() + "&family=" + family + "&category=" + category + "&brand=" + brand + "&product_name=" + Uri.encode(productName) + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown()).toURI().toASCIIString();

        else
            URL = new URL(getString(R.string.server_host_api) + "filtred_products?lang=" + prefManager.getSelectedLocale() + "&family=" + family + "&category=" + category + "&brand=" + brand + "&product_name=" + Uri.encode(productName) + "&town=" + prefManager.getTown()).toURI().toASCIIString();

        StringRequest request = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                // The grid and the retry view keep whatever visibility they already had. Only the
                // spinner changes here.
                progress.setVisibility(View.GONE);

                try {
                    productList = gson.fromJson(s, new TypeToken<List<Product>>() {}.getType());
                } catch (Exception ignored) {
                    productList = new ArrayList<Product>();
                }
                if (productList == null)
                    productList = new ArrayList<Product>();

                productAdapter = new ProductAdapter(ProductsListActivity.this, productList);
                productAdapter.notifyDataSetChanged();

                if (recyclerView != null) {
                    recyclerView.setAdapter(productAdapter);
                    productAdapter.refresh();
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                progress.setVisibility(View.GONE);

                tryAgain.setVisibility(View.VISIBLE);
            }
        });

        request.setShouldCache(false);

        queue.add(request);
    }

    /**
     * Sends the cart amount for one product as form parameters. The amount is in step units, and a
     * zero amount is sent when the product is lowered below its minimum. A failure is shown in a
     * toast, and only a success refreshes the badge.
     */
    public void setProductAmount(final int amount, final int productId) {

        // The same cart endpoint takes both an increase and a lowering to 0. The body carries the
        // new absolute amount, not a difference.
        String URL = getString(R.string.server_host_api) + "cart";

        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The badge is refreshed only after the server accepts the amount.
                cartManager.getCartMenuBadge(textCartItemCount);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ProductsListActivity.this, getString(R.string.connt_connection), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls getParams to build the form-encoded body of the POST.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("town", String.valueOf(prefManager.getTown()));
                // This is the method parameter, which shadows the field of the same name. Sending
                // the amount never clears the field; only the runnables do that.
                params.put("product", String.valueOf(productId));
                params.put("amount", String.valueOf(amount));
                return params;
            }
        };

        request.setShouldCache(false);

        queue.add(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_menu, menu);

        // The filter item from the shared menu resource is hidden on this screen, and only the
        // cart item stays.
        menu.findItem(R.id.action_filter).setVisible(false);

        final MenuItem menuItem = menu.findItem(R.id.action_cart);

        View actionView = menuItem.getActionView();

        // The badge view is kept so that cart responses and returned results can refresh the count
        // later.
        textCartItemCount = actionView.findViewById(R.id.cart_badge);

        cartManager.getCartMenuBadge(textCartItemCount);

        // A custom action view takes the clicks itself, so a tap on it would not reach
        // onOptionsItemSelected. This listener forwards the tap by hand.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (item.getItemId() == R.id.action_cart) {
            // The cart screen is opened for a result, and an OK result reloads this grid.
            startActivityForResult(new Intent(this, CartActivity.class), CART_REQUEST_CODE);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up acts as Back, so the user returns to whichever screen launched this one, along with
        // any result already set.
        onBackPressed();
        return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The badge is refreshed after every return, whatever the request code or result.
        cartManager.getCartMenuBadge(textCartItemCount);

        if (requestCode == PRODUCT_DETAILS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // Passes the cart change on to this screen's own caller before reloading.
                setResult(Activity.RESULT_OK);

                if (isSearch) {

                    try {
                        getFiltredProducts();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                else {

                    getProducts();
                }

            }
        }

        if (requestCode == CART_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                setResult(Activity.RESULT_OK);

                if (isSearch) {

                    try {
                        getFiltredProducts();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                else {

                    getProducts();
                }

            }
        }
    }

    /**
     * Tests whether a touch landed on a view. It compares the raw screen coordinates with the
     * view's visible rectangle in screen space, and the view must also be VISIBLE. For example, a
     * rectangle of (100,200)-(160,260) and a touch at (130,230) returns true.
     */
    private boolean isViewClicked(MotionEvent event, View view) {

        Rect rect = new Rect();

        view.getGlobalVisibleRect(rect);

        return rect.contains((int) event.getRawX(), (int) event.getRawY()) && view.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump take part in inflation and apply the font
        // configuration set in onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
