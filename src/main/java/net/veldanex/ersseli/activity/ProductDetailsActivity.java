/*
 * Shows one product, lets a logged-in user change how much of it is in the cart, and lists
 * suggested products below it. Amounts are whole step counts: the amount text shows count times
 * the product's step, each tap turns the text back into a count, and cart requests send the count.
 * A plus or minus tap only changes the text and posts a runnable, which calls setProductAmount or
 * setSuggestedProductAmount one second after the last tap; both POST to the cart endpoint through
 * the shared Volley queue. getProductDetails fills the views for the current product, then fetches
 * its cart amount and its suggestions, and a text watcher on the amount view enables or disables
 * the controls whenever that text changes. Each cart update that is sent also sets RESULT_OK for
 * the caller.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.squareup.picasso.Picasso;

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
import net.veldanex.ersseli.adapter.ProductAdapter;
import net.veldanex.ersseli.helper.CartManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.Product;

public class ProductDetailsActivity extends AppCompatActivity{

    private PrefManager prefManager;

    private RequestQueue queue;
    private Gson gson;

    /**
     * load spins until the cart amount text changes, progress covers the image until Picasso loads
     * it, and suggestedProductsProgress shows until the suggestions request ends.
     */
    private ProgressBar load , progress , suggestedProductsProgress;
    private CoordinatorLayout amountArea;
    private ImageButton sub;
    private Button delete , add;

    private TextView brand;
    private TextView offer;
    private TextView oldPrice;
    private TextView name;
    private TextView price;
    private TextView productUnit;
    private TextView minAmountUnit;
    private TextView unit;
    private TextView step;
    private TextView stepUnit;
    private TextView minAmount;
    private TextView amount;
    private ImageView image;

    private CartManager cartManager;
    private Handler handler;
    /**
     * Step count of the shown product that the pending runnable will send; written on each add or
     * sub tap and read when the runnable runs.
     */
    private double count;
    /**
     * Id of the suggested product whose update has not gone out yet, 0 when none is pending;
     * prevProductAmount holds that update's step count.
     */
    private int productId = 0;
    /**
     * Step count in the cart for the shown product, as last fetched; 0 when the fetch fails or its
     * body does not parse.
     */
    private int productCount = 0;
    private int prevProductAmount = 0;

    /**
     * Product on screen; replaced when a suggested cell is opened in place, and read by every
     * request and click handler, so they always act on the product now shown.
     */
    private Product product;

    /**
     * Pending update of the shown product's amount; null once it has run, or once delete or
     * opening a suggestion has dropped it.
     */
    private Runnable runnable;
    // Suggested cells have their own delayed update, so that theirs and the shown product's never
    // cancel each other.
    private Runnable suggestedRunnable;


    private RecyclerView recyclerView;
    /**
     * Suggestions from the last successful fetch; replaced, together with the adapter, on each
     * fetch.
     */
    private List<Product> productList;
    private ProductAdapter productAdapter;
    private GridLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cartManager = new CartManager(this,ProductDetailsActivity.this);
        prefManager = new PrefManager(this);

        queue            = Volley.newRequestQueue(this);
        gson             = new Gson();

        String lang = prefManager.getSelectedLocale();

        Locale locale = null;

        // Arabic uses the Algerian region and the Tajawal font; any other language code uses
        // Montserrat.
        if(lang.equals("ar")){
            locale = new Locale("ar","DZ");
            // The font interceptor is set up before setContentView, so the context wrapped in
            // attachBaseContext applies it when the layout is inflated.
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Tajawal.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }else{
            locale = new Locale(lang);
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Montserrat.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }
        // Default locale and resource configuration are set before the layout is inflated, so its
        // strings and later getString calls resolve in the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_product_details);

        // The product arrives as JSON in the "product" extra; its fields fill the whole screen.
        product = gson.fromJson(getIntent().getStringExtra("product"),Product.class);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(product.getName());

        name          = findViewById(R.id.product_name);
        price         = findViewById(R.id.product_price);
        productUnit   = findViewById(R.id.product_unit);
        minAmountUnit = findViewById(R.id.product_unit_min_amount);
        unit          = findViewById(R.id.unit);
        step          = findViewById(R.id.product_step);
        stepUnit      = findViewById(R.id.product_unit_step);
        minAmount     = findViewById(R.id.product_min_amount);
        delete        = findViewById(R.id.product_delete);
        amount        = findViewById(R.id.product_amount);
        add           = findViewById(R.id.product_add);
        sub           = findViewById(R.id.product_sub);
        load          = findViewById(R.id.product_load);
        progress      = findViewById(R.id.progress);
        amountArea    = findViewById(R.id.amount_area);
        brand         = findViewById(R.id.brand);
        offer         = findViewById(R.id.offer);
        oldPrice      = findViewById(R.id.old_price);
        image         = findViewById(R.id.product_image);

        recyclerView = findViewById(R.id.recycler_view);
        suggestedProductsProgress  = findViewById(R.id.load_suggested_products);

        // Suggestions are laid out three per row.
        mLayoutManager = new GridLayoutManager(this,3);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The listener also gets the MotionEvent, so isViewClicked can tell which control inside
        // the tapped cell was hit.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(ProductDetailsActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position , MotionEvent e) {

                // position indexes the adapter's current list, which each suggestions fetch
                // replaces.
                final Product suggestedProduct = productAdapter.getItems().get(position);

                if(suggestedProduct.getStock() > 0) {
                    if(!prefManager.isLoggedIn()){
                        startActivity(new Intent(ProductDetailsActivity.this, LoginActivity.class));
                    }else {

                        // Controls found inside the tapped cell only; the activity's own amount
                        // controls are not touched by these branches.
                        final View add_btn          = v.findViewById(R.id.plus);
                    final View sub_btn          = v.findViewById(R.id.minus);
                    final View add_to_cart      = v.findViewById(R.id.add_to_cart);
                    final View change_amount    = v.findViewById(R.id.change_amount);
                    final TextView amount       = v.findViewById(R.id.product_amount);
                        // The cell's own count; the count field is the shown product's pending one.
                        double count;

                        // Save the pending amount of the previously edited suggested product, if
                        // it has not gone out yet (its update sets productId back to 0).
                        if (productId != 0 && suggestedProduct.getId() != productId)
                            setSuggestedProductAmount(prevProductAmount, productId);


                        // Plus in a cell. With step 0.5 and minAmount 2, text "0.0" gives 0 steps,
                        // which jumps to 2 and shows "1.0"; the next tap gives 2, then 3, and
                        // shows "1.5".
                        if (isViewClicked(e , add_btn)) {
                            // Dropping the earlier delayed update means several taps within a
                            // second send only the last count.
                            handler.removeCallbacks(suggestedRunnable);

                            count = Double.parseDouble(amount.getText().toString().trim()) ;

                            // Dividing by the step and rounding turns the shown amount back into
                            // whole steps; rounding absorbs float error, so 0.1 times 3 read back
                            // over 0.1 still gives 3.
                            count = Math.round(count / suggestedProduct.getStep());

                            if (count == 0) {
                                count = suggestedProduct.getMinAmount();
                            } else {
                                count = count + 1;
                            }
                            amount.setText(String.valueOf(count * suggestedProduct.getStep()));

                            // Recording the id and count lets a tap on another cell send this
                            // update before that cell's own.
                            productId = suggestedProduct.getId();
                            prevProductAmount = (int) count;

                            suggestedRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    setSuggestedProductAmount(prevProductAmount, suggestedProduct.getId());
                                    // Clearing productId tells the next cell tap that nothing is
                                    // left to send.
                                    productId = 0;
                                }
                            };
                            handler.postDelayed(suggestedRunnable, 1000);

                        } else if (isViewClicked(e ,sub_btn )) {
                            handler.removeCallbacks(suggestedRunnable);

                            count = Double.parseDouble(amount.getText().toString().trim()) ;

                            count = Math.round(count / suggestedProduct.getStep());

                            // A cell already at zero has nothing to lower, so nothing is posted.
                            if (count == 0) {
                                return;
                            } else if (count == suggestedProduct.getMinAmount()) {
                                count = 0;
                                    add_to_cart.setVisibility(View.VISIBLE);
                                    change_amount.setVisibility(View.GONE);
                                    add_btn.setVisibility(View.GONE);
                                    sub_btn.setVisibility(View.GONE);
                                    add_btn.setEnabled(false);
                                    sub_btn.setEnabled(false);
                                    add_to_cart.setEnabled(true);
                            } else {
                                count = count - 1;
                            }
                            amount.setText(String.valueOf(count * suggestedProduct.getStep()));

                            productId = suggestedProduct.getId();
                            prevProductAmount = (int) count;

                            suggestedRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    setSuggestedProductAmount(prevProductAmount, suggestedProduct.getId());
                                    productId = 0;
                                }
                            };
                            handler.postDelayed(suggestedRunnable, 1000);

                        } else if (isViewClicked(e, add_to_cart)) {

                            add_to_cart.setVisibility(View.GONE);
                            change_amount.setVisibility(View.VISIBLE);
                            add_btn.setVisibility(View.VISIBLE);
                            sub_btn.setVisibility(View.VISIBLE);
                            add_btn.setEnabled(true);
                            sub_btn.setEnabled(true);
                            add_to_cart.setEnabled(false);


                            handler.removeCallbacks(suggestedRunnable);

                            count = Double.parseDouble(amount.getText().toString().trim()) ;

                            count = Math.round(count / suggestedProduct.getStep());

                            if (count == 0) {
                                count = suggestedProduct.getMinAmount();
                            } else {
                                count = count + 1;
                            }
                            amount.setText(String.valueOf(count * suggestedProduct.getStep()));

                            productId = suggestedProduct.getId();
                            prevProductAmount = (int) count;

                            suggestedRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    setSuggestedProductAmount(prevProductAmount, suggestedProduct.getId());
                                    productId = 0;
                                }
                            };
                            handler.postDelayed(suggestedRunnable, 1000);


                        }else{
                            // A tap elsewhere on the cell reloads this screen in place with the
                            // suggested product. Its amount and suggestions are fetched again. A
                            // pending update of the shown product goes out first, for that product.
                            if (runnable != null) {
                                handler.removeCallbacks(runnable);
                                runnable = null;
                                setResult(RESULT_OK);
                                // The count field holds the step count the dropped runnable would
                                // have sent for the shown product.
                                setSuggestedProductAmount((int) ProductDetailsActivity.this.count, product.getId());
                            }
                            product = suggestedProduct;
                            setTitle(product.getName());
                            // Refills every view for the new product and fetches its amount and
                            // suggestions again; its controls stay disabled until its amount text
                            // changes.
                            getProductDetails();
                        }
                    }
                }else{
                    // Out-of-stock cells open login for guests and only show a toast for logged-in
                    // users.
                    if(!prefManager.isLoggedIn()){
                        startActivity(new Intent(ProductDetailsActivity.this, LoginActivity.class));
                    }else {
                        Toast.makeText(ProductDetailsActivity.this, getString(R.string.out_of_stock), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }));



        getProductDetails();
        // The handler is used only from tap callbacks, which come after onCreate returns; it is
        // built here on the main thread, so runnables run there.
        handler = new Handler();

        // Runs on every setText of the amount view, both from taps and from the server's amount
        // response.
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                minAmountUnit.setVisibility(View.VISIBLE);

                // With no stock the amount area is hidden anyway; delete keeps the state
                // getProductDetails gave it.
                if(product.getStock() == 0){
                    add.setEnabled(false);
                    sub.setEnabled(false);
                }else{
                    // The first text change after getProductDetails hides the loading spinner and
                    // turns delete back on.
                    load.setVisibility(View.GONE);
                    delete.setEnabled(true);

                    // At zero there is nothing to lower or delete.
                    if (Double.parseDouble(amount.getText().toString().trim()) == 0) {
                        sub.setEnabled(false);
                        delete.setEnabled(false);
                    }else {
                        sub.setEnabled(true);
                    }
                    // Add is blocked once the amount reaches the stock, both in units. With
                    // amount 1.0 and stock 1, add is disabled.
                    if (Double.parseDouble(amount.getText().toString().trim()) >= product.getStock()){
                        add.setEnabled(false);
                    }else{
                        add.setEnabled(true);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        });


        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap cancels the update posted by the last one, so only the count from the
                // final tap is sent, one second after it.
                handler.removeCallbacks(runnable);

                // Once a tap adds, the amount is above zero, so lowering is possible again.
                sub.setEnabled(true);
                count = Double.parseDouble(amount.getText().toString().trim()) ;

                // With step 0.25 and minAmount 4, "0.0" gives 0 steps, jumps to 4 and shows "1.0";
                // "1.0" gives 4, becomes 5 and shows "1.25".
                count = Math.round(count / product.getStep());
                if (count == 0) {
                    count = product.getMinAmount();
                }else {
                    count = count + 1;
                }
                amount.setText(String.valueOf(count * product.getStep()));

                // The runnable reads the count field when it runs, not when it is posted. count
                // must hold the value to send until then; runnable is null once nothing is pending.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        runnable = null;
                        setResult(RESULT_OK);
                        setProductAmount((int)count);
                    }
                };
                handler.postDelayed(runnable, 1000);

            }
        });
        // Minus on the shown product. With step 0.25 and minAmount 4, "1.25" gives 5 steps and
        // becomes "1.0"; "1.0" gives 4, equal to the minimum, so it drops to 0 and shows "0.0".
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(runnable);

                // Lowering the amount brings it back under the stock, so add is enabled again.
                add.setEnabled(true);
                count = Double.parseDouble(amount.getText().toString().trim()) ;
                count = Math.round(count / product.getStep());
                if (count == product.getMinAmount()) {
                    count = 0;
                }else {
                    count = count - 1;
                }
                amount.setText(String.valueOf(count * product.getStep()));

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        runnable = null;
                        setResult(RESULT_OK);
                        setProductAmount((int)count);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        // Delete sends 0 at once with no delay and drops any update still waiting from earlier
        // taps.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeCallbacks(runnable);
                runnable = null;
                setProductAmount(0);
                setResult(RESULT_OK);
            }
        });
    }

    private void getProductDetails() {

        // The image is fetched by product id; on error the progress bar stays shown and the image
        // view keeps what it had.
        Picasso.get()
                .load(getString(R.string.server_host_imges) + "image.php?type=product&width=250&height=250&src=" + product.getId() + ".jpg")
                .into(image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });


        // The spinner stays until the text watcher sees the amount text change.
        load.setVisibility(View.VISIBLE);
        name.setText(product.getName());

        // A new price of 0 means no offer, so the old price and the offer label are hidden.
        if(product.getNewPrice() != 0){
            offer.setVisibility(View.VISIBLE);
            oldPrice.setVisibility(View.VISIBLE);

            // Prices are scaled by one over the step. With price 50 and step 0.25 the text shows
            // 200.0, struck through when an offer applies.
            SpannableString spanString = new SpannableString(String.valueOf(product.getPrice() * (1.0/product.getStep())));
            spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), 0);
            oldPrice.setText(spanString);

            price.setText(String.valueOf(product.getNewPrice() * (1.0/product.getStep())));
        }else {
            offer.setVisibility(View.GONE);
            oldPrice.setVisibility(View.GONE);
            price.setText(String.valueOf(product.getPrice() * (1.0/product.getStep())));
        }

        productUnit.setText(product.getUnit());
        minAmountUnit.setText(product.getUnit());
        unit.setText(product.getUnit());
        step.setText(String.valueOf(product.getStep()));
        stepUnit.setText(product.getUnit());
        // Controls stay disabled until the amount has been fetched; the text watcher enables them
        // from the new text.
        add.setEnabled(false);
        sub.setEnabled(false);
        delete.setEnabled(false);
        // minAmount is kept in steps and shown in units: 4 steps at 0.25 shows "1.0".
        minAmount.setText(String.valueOf(product.getMinAmount() * product.getStep()));


        if(product.getBrand() != null){
            brand.setText(product.getBrand().getName());
            brand.setVisibility(View.VISIBLE);
        }else {
            brand.setVisibility(View.GONE);
        }

        // Without stock the amount area is hidden, but the amount is still fetched.
        if(product.getStock() == 0){
            amountArea.setVisibility(View.GONE);
        }else {
            amountArea.setVisibility(View.VISIBLE);
        }

        // Both requests go on the same queue, and their responses may arrive in either order.
        getProductAmount();
        getSuggestedProducts();
    }

    public void getProductAmount(){
        // Hidden until the response arrives, so a stale amount from the last product is not shown.
        amount.setVisibility(View.GONE);

        // Identifies the user, session, town and product in the query string.
        String URL = getString(R.string.server_host_api) + "product_amount"+"?username="+prefManager.getUsername()+"&token="+prefManager.getSessionToken()+"&town="+prefManager.getTown()+"&product="+product.getId();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        amount.setVisibility(View.VISIBLE);
                        try{
                            // Gson reads the body as a string, which is then parsed as a whole
                            // step count; any failure counts as 0, and the text shows "0.0".
                            productCount = Integer.parseInt(gson.fromJson(response.trim(),String.class));
                        }catch (Exception e){
                            productCount = 0;
                        }
                        // Three steps at 0.5 show "1.5"; this setText fires the text watcher,
                        // which enables the controls and hides the spinner.
                        amount.setText(String.valueOf(productCount * product.getStep()));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The text is left unchanged, so the watcher does not run; add, sub and
                        // delete stay disabled and the spinner stays visible.
                        productCount = 0;
                        amount.setVisibility(View.GONE);
                    }
                });
        // Caching is off, so each call asks the server again.
        stringRequest.setShouldCache(false);
        // Adding request to request queue
        queue.add(stringRequest);
    }

    /**
     * productAmount is a step count, not the shown amount in units.
     */
    public void setProductAmount(final int productAmount){

        // All three controls stay disabled while the update is in flight, and are re-enabled on
        // success or error, add only below the stock.
        add.setEnabled(false);
        sub.setEnabled(false);
        delete.setEnabled(false);

        String URL = getString(R.string.server_host_api) + "cart";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Add stays disabled when the shown amount is at or above the stock.
                        add.setEnabled(Double.parseDouble(amount.getText().toString().trim()) < product.getStock());
                        sub.setEnabled(true);
                        delete.setEnabled(true);
                        // After a delete the text becomes "0.0"; that fires the text watcher,
                        // which disables sub and delete again right after they were enabled just
                        // above.
                        if(productAmount == 0 && amount != null) {
                            amount.setText(String.valueOf(0.0));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        add.setEnabled(Double.parseDouble(amount.getText().toString().trim()) < product.getStock());
                        sub.setEnabled(true);
                        delete.setEnabled(true);

                        // The text keeps the amount that failed to save, and the controls are
                        // re-enabled so the user can retry.
                        Toast.makeText(ProductDetailsActivity.this, getString(R.string.somthing_wrong), Toast.LENGTH_SHORT).show();
                    }
                }){
            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields in the POST body.
                Map<String, String> params = new HashMap<String, String>();

                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("town",  String.valueOf(prefManager.getTown()));
                params.put("product",  String.valueOf(product.getId()));
                // The amount is sent as a step count.
                params.put("amount",  String.valueOf(productAmount));

                return params;
            }
        };
        stringRequest.setShouldCache(false);
        // Adding request to request queue
        queue.add(stringRequest);
    }

    private void getSuggestedProducts(){

        String URL;

        // A logged-in user's name and token are added to the query; guests send only the language
        // and town.
        if(prefManager.isLoggedIn())
            URL = getString(R.string.server_host_api) + "suggested_products" + "/" + product.getId() + "?lang=" + prefManager.getSelectedLocale()+"&username="+prefManager.getUsername()+"&token="+prefManager.getSessionToken()+"&town="+ prefManager.getTown();
        else
            URL = getString(R.string.server_host_api) + "suggested_products" + "/" + product.getId() + "?lang=" + prefManager.getSelectedLocale()+"&town="+ prefManager.getTown();

        // prepare the Request
        StringRequest request = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        suggestedProductsProgress.setVisibility(View.GONE);

                        try{
                            // A body that does not parse gives an empty grid instead of an
                            // exception.
                            productList = gson.fromJson(response, new TypeToken<List<Product>>(){}.getType());

                        }catch (Exception e){
                            productList = new ArrayList<>();
                        }

                        // A new adapter is made on each fetch; the grid's click handler reads its
                        // items to find the tapped product.
                        productAdapter = new ProductAdapter(ProductDetailsActivity.this, productList);

                        recyclerView.setAdapter(productAdapter);

                        productAdapter.notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error only the spinner is hidden, and the grid keeps its last list.
                        suggestedProductsProgress.setVisibility(View.GONE);
                    }
                });
        request.setShouldCache(false);
        // Adding request to request queue
        queue.add(request);
    }

    /**
     * The productId parameter shadows the field of the same name; the parameter is the product
     * sent.
     */
    public void setSuggestedProductAmount(final int productAmount, final int productId){

        String URL = getString(R.string.server_host_api) + "cart";
        // The new amount is already shown. On failure the suggestions are fetched again to show
        // what the cart holds.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    // The cell already shows the new amount, so success needs no change.
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ProductDetailsActivity.this, getString(R.string.somthing_wrong), Toast.LENGTH_SHORT).show();
                        getSuggestedProducts();
                    }
                }){
            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("town",  String.valueOf(prefManager.getTown()));
                params.put("product",  String.valueOf(productId));
                params.put("amount",  String.valueOf(productAmount));

                return params;
            }
        };
        stringRequest.setShouldCache(false);
        // Adding request to request queue
        queue.add(stringRequest);
    }

    /**
     * Compares the tap's raw screen point with the view's visible rect on screen. Hidden controls
     * never count, so only the control shown at that spot matches.
     */
    private boolean isViewClicked(MotionEvent e, View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) e.getRawX(), (int) e.getRawY()) && view.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back, so whatever result was set goes back to the caller.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump font interceptor act on every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
