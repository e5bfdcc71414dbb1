/*
 * Shows one order's details, loaded either from JSON passed in the starting Intent or fetched from
 * the server by order id. Both paths end in setupOrderInfos, which fills the text views, starts
 * the product list request and sets up the menu. The options menu and the order can arrive in
 * either order, so whichever comes second calls setupOrderMenu. That method shows the cancel
 * action and checks the server for an existing review. Cancelling, copying to the cart and
 * reviewing each go through the shared Volley queue, which onDestroy stops.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import net.veldanex.ersseli.adapter.ArchiveAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.ArchiveProduct;
import net.veldanex.ersseli.model.Order;

/**
 * All server calls put the stored username and session token in the URL query or in the POST form.
 */
public class OrderDetailsActivity extends AppCompatActivity {

    private TextView orderNumber;
    private TextView orderState;
    private TextView address;
    private TextView preTotal;
    private TextView total;
    private TextView date;
    private TextView deliverDate;
    private TextView deliverTime;
    private TextView deliverPrice;
    private TextView walletPayment;
    private TextView cashPayment;
    private TextView extra;
    private LinearLayout extraArea;

    private RecyclerView recyclerView;
    private ProgressBar progress;
    private ArchiveAdapter mAdapter;
    /**
     * Used both by the review menu action and by the review prompt dialog, so onActivityResult
     * handles a finished review the same way whichever one started it.
     */
    private static final int REVIEW_ORDER_REQUEST_CODE = 1;

    private List<ArchiveProduct> products;
    /**
     * These stay null until onCreateOptionsMenu runs. setupOrderInfos checks cancelOrderItem for
     * null to tell whether the menu exists yet.
     */
    private MenuItem reviewOrderItem;
    private MenuItem cancelOrderItem;

    private RequestQueue queue;
    private Gson gson;
    private PrefManager prefManager;
    private Bundle extras;
    /**
     * Set either from the Intent's "order" JSON or from the getOrderDetails response. It stays
     * null while the fetch is pending or if it fails, and onCreateOptionsMenu checks for that.
     */
    private Order order;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        AuthManager authManager = new AuthManager(this,this);
        gson = new Gson();
        queue = Volley.newRequestQueue(this);

        // update locale
        String lang = prefManager.getSelectedLocale();
        Locale myLocale;
        // Only "ar" gets a country (DZ) and the Tajawal font. Any other stored code becomes a bare
        // language locale with Montserrat.
        if(lang.equals("ar")){
            myLocale = new Locale("ar", "DZ"); // language - country
            // The interceptor is registered before setContentView, so the layout inflated below
            // through the ViewPump-wrapped context gets this default font.
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Tajawal.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }else{
            myLocale = new Locale(lang);
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Montserrat.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }
        // Both the JVM default and the resources' configuration are changed before the layout is
        // inflated, so localized strings resolve in the chosen language.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        //set layout after apply changes
        setContentView(R.layout.activity_order_details);

        // finish() only schedules closing, so onCreate stops here for a user who is not logged in.
        if(prefManager.isLoggedIn()){
            authManager.isLoggedIn();
        }else{
            finish();
            return;
        }

        setTitle(R.string.order_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        orderNumber = findViewById(R.id.order_number);
        address = findViewById(R.id.order_address);
        preTotal = findViewById(R.id.order_pre_total);
        total = findViewById(R.id.order_total);
        date = findViewById(R.id.order_date);
        deliverDate = findViewById(R.id.order_delivery_date);
        deliverTime = findViewById(R.id.deliver_time);
        deliverPrice = findViewById(R.id.delivery_price);
        walletPayment = findViewById(R.id.wallet_payment);
        cashPayment = findViewById(R.id.cash_payment);
        extra = findViewById(R.id.order_extra);
        extraArea = findViewById(R.id.order_extra_area);
        orderState = findViewById(R.id.order_state);
        recyclerView = findViewById(R.id.archive_recycler_view);
        progress = findViewById(R.id.progress);

        // The adapter is only attached later, once the products response arrives.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A serialized order fills the screen at once with no request. Otherwise the "order_id"
        // extra is fetched. If neither extra is present, the screen stays empty.
        if(getIntent().getStringExtra("order")!=null) {
            this.order = gson.fromJson(getIntent().getStringExtra("order"), Order.class);
            setupOrderInfos();
        }else if(getIntent().getExtras()!=null){
            getOrderDetails(getIntent().getExtras().getString("order_id"));
        }
    }

    /**
     * Builds a GET URL from the API host string, the id, the URL-encoded username, the token and
     * the locale. On success it replaces the order field and fills the views.
     */
    private void getOrderDetails(String id){
        String orderUrl = getString(R.string.server_host_api) + "order/"+id+"?username="+Uri.encode(prefManager.getUsername())+
                "&token="+prefManager.getSessionToken()+"&lang="+prefManager.getSelectedLocale();
        StringRequest orderRequest = new StringRequest(Request.Method.GET, orderUrl, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        // A body that Gson cannot parse ends with a toast, leaving the views and
                        // menu untouched.
                        try {
                            order = gson.fromJson(response, Order.class);
                        }catch (Exception e){
                            Toast.makeText(OrderDetailsActivity.this,getString(R.string.somthing_wrong),Toast.LENGTH_SHORT).show();
                            return;
                        }

                        setupOrderInfos();



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(OrderDetailsActivity.this,getString(R.string.connt_connection),Toast.LENGTH_SHORT).show();
            }
        });
        // Caching is turned off so each visit reads the order's current state from the server. The
        // other requests here do the same.
        orderRequest.setShouldCache(false);

        queue.add(orderRequest);
    }

    /**
     * Requires order to be non-null. It dereferences the address, town and state without checks.
     */
    private void setupOrderInfos(){
        orderNumber.setText(String.valueOf("#"+order.getId()));
        address.setText(order.getAddress().getAddress()+", "+order.getAddress().getTown().getFullName());
        // The grand total is goods plus delivery plus extra. For example, 1000.0 + 200.0 + (-50.0)
        // = 1150.0.
        double totalPrice = order.getTotal()+order.getDprice()+order.getExtra();
        total.setText(String.valueOf(totalPrice));
        preTotal.setText(String.valueOf(order.getTotal()));
        date.setText(order.getDate());
        deliverDate.setText(order.getDeleverdate());
        deliverTime.setText(order.getDelevertime());
        deliverPrice.setText(String.valueOf(order.getDprice()));
        walletPayment.setText(String.valueOf(order.getWallet()));
        // Cash due is the grand total minus the wallet part. With the numbers above and 300.0 from
        // the wallet, it shows 850.0.
        cashPayment.setText(String.valueOf(order.getTotal()+order.getDprice()+order.getExtra()-order.getWallet()));
        // The state string is trimmed and parsed as an index into the order_state string array, so
        // " 2 " shows entry 2.
        orderState.setText(getResources().getStringArray(R.array.order_state)[Integer.parseInt(order.getState().trim())]);

        // A zero extra hides the whole area. A positive one gets a "+" prefix, for example "+50.0"
        // followed by the currency string. A negative one keeps its own minus sign.
        if (order.getExtra() == 0.0) {
            extraArea.setVisibility(View.GONE);
        } else if (order.getExtra() > 0.0) {
            extra.setText("+" + String.valueOf(order.getExtra()) + getString(R.string.currency));
        } else {
            extra.setText(String.valueOf(order.getExtra()) + getString(R.string.currency));
        }

        // The products request needs the order id, so it can only start once the order is known.
        getArchiveProducts();

        // If the menu is not created yet, onCreateOptionsMenu will call setupOrderMenu itself once
        // it has the order.
        if(cancelOrderItem!=null)
            setupOrderMenu();
    }

    /**
     * Needs both the order and the menu items. It is reached from setupOrderInfos or
     * onCreateOptionsMenu, whichever runs last.
     */
    private void setupOrderMenu(){
        // Only orders in state "4" query the review endpoint. The reply decides whether the review
        // action is shown enabled, shown disabled or stays hidden.
        if(order.getState().trim().equals("4")){
            String reviewOrderUrl = getString(R.string.server_host_api) + "order_review/" + order.getId() + "?username=" +
                    Uri.encode(prefManager.getUsername()) + "&token=" + prefManager.getSessionToken();
            StringRequest reviewOrder = new StringRequest(Request.Method.GET, reviewOrderUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A successful answer is taken to mean a review already exists, so the action
                    // is shown but cannot be used.
                    reviewOrderItem.setEnabled(false);
                    reviewOrderItem.setVisible(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A 404 means no review yet. The action is shown and the user is prompted
                    // right away. Any other error leaves the action hidden.
                    if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 404) {
                        reviewOrderItem.setVisible(true);
                        AlertDialog.Builder reviewAlert = new AlertDialog.Builder(OrderDetailsActivity.this);
                        reviewAlert.setTitle(getString(R.string.review_order))
                                .setMessage(getString(R.string.give_us_review))
                                .setPositiveButton(getString(R.string.review), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivityForResult(new Intent(OrderDetailsActivity.this, OrderReviewActivity.class)
                                                .putExtra("order", order.getId()), REVIEW_ORDER_REQUEST_CODE);
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false);
                        AlertDialog alert = reviewAlert.create();
                        alert.show();
                    }
                }
            });
            reviewOrder.setShouldCache(false);
            queue.add(reviewOrder);

        }


        // Cancelling is offered only for state "0" and hidden for every other state.
        if (!order.getState().trim().equals("0")) {
            cancelOrderItem.setVisible(false);
        } else {
            cancelOrderItem.setVisible(true);
        }
    }

    /**
     * Sends a DELETE for the order, with a blocking progress dialog that is dismissed on either
     * outcome. The result is kept in the field so the listeners can reach it.
     */
    private void cancelPenddingOrder() {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.canceling_order), true);
        String orderUrl= getString(R.string.server_host_api)+"order/"+order.getId()+"?username="+Uri.encode(prefManager.getUsername())+"&token="+prefManager.getSessionToken();
        StringRequest cancelOrderRequest = new StringRequest(Request.Method.DELETE, orderUrl, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // On success the state label is set locally to entry 3 of order_state
                        // without reloading the order. Both actions are then hidden.
                        orderState.setText(getResources().getStringArray(R.array.order_state)[3]);
                        reviewOrderItem.setVisible(false);
                        cancelOrderItem.setVisible(false);
                        // Tells the calling activity that something changed. copyOrder reports the
                        // same code.
                        setResult(Activity.RESULT_OK);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
            }
        });

        cancelOrderRequest.setShouldCache(false);
        queue.add(cancelOrderRequest);
    }

    /**
     * Fetches the order's product list. The progress bar is hidden on success and on error alike.
     */
    public void getArchiveProducts(){
        String productsUrl = getString(R.string.server_host_api)+"order_products/"+
                order.getId()+"?lang="+prefManager.getSelectedLocale()+"&username="+Uri.encode(prefManager.getUsername())+"&token="+prefManager.getSessionToken();
        StringRequest productsRequest = new StringRequest(Request.Method.GET, productsUrl, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.setVisibility(View.GONE);
                        try{
                            products = gson.fromJson(response, new TypeToken<List<ArchiveProduct>>(){}.getType());
                        }catch(Exception e){
                            // A body that cannot be parsed becomes an empty list, so the adapter
                            // is still attached and shows nothing.
                            products = new ArrayList<>();
                        }

                        mAdapter = new ArchiveAdapter(products,OrderDetailsActivity.this);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progress.setVisibility(View.GONE);
            }
        });
        productsRequest.setShouldCache(false);

        queue.add(productsRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // A review sent from OrderReviewActivity disables the action so the same order is not
        // reviewed twice.
        if (requestCode == REVIEW_ORDER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            reviewOrderItem.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both actions start hidden. If the order is already loaded, they are set up now;
        // otherwise setupOrderInfos does it later.
        getMenuInflater().inflate(R.menu.order_details_menu, menu);
        reviewOrderItem = menu.findItem(R.id.action_review_order);
        cancelOrderItem = menu.findItem(R.id.action_cancel_order);
        reviewOrderItem.setVisible(false);
        cancelOrderItem.setVisible(false);
        if(order!=null){
            setupOrderMenu();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_review_order:
                startActivityForResult(new Intent(this,OrderReviewActivity.class)
                        .putExtra("order",order.getId()),REVIEW_ORDER_REQUEST_CODE);
                break;
            case R.id.action_cancel_order:
                AlertDialog.Builder cancelAlert = new AlertDialog.Builder(this);
                cancelAlert.setTitle(getString(R.string.cancel_order))
                        .setMessage(getString(R.string.cancel_order_q))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelPenddingOrder();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = cancelAlert.create();
                alert.show();
                break;
            case R.id.action_copy_order:
                copyOrder();
                break;
        }
        // Every case falls through to the superclass. The up button is handled in
        // onSupportNavigateUp.
        return super.onOptionsItemSelected(item);
    }

    /**
     * POSTs the order id with the username, token and stored town as form fields. The local
     * progress dialog shadows the field used by cancelPenddingOrder.
     */
    private void copyOrder(){
        ProgressDialog progressDialog = ProgressDialog.show(this,null,
                getString(R.string.saving_to_cart),true);
        String baseUrl = getString(R.string.server_host_api) + "copy_order/"+order.getId();
        StringRequest copyOrderRequest = new StringRequest(Request.Method.POST,baseUrl,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                setResult(Activity.RESULT_OK);
                Toast.makeText(OrderDetailsActivity.this,getString(R.string.order_copied),Toast.LENGTH_SHORT).show();
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(OrderDetailsActivity.this,getString(R.string.somthing_wrong),Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username",prefManager.getUsername());
                params.put("token",prefManager.getSessionToken());
                params.put("town",String.valueOf(prefManager.getTown()));
                return params;
            }
        };
        copyOrderRequest.setShouldCache(false);

        queue.add(copyOrderRequest);
    }

    @Override
    protected void onDestroy() {
        // Stops the shared queue's dispatchers when the activity is destroyed.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // An Intent that carried the order JSON goes back to whatever opened it. One that carried
        // only an id starts SplashActivity and closes this screen.
        if(getIntent().getStringExtra("order")!=null) {
            onBackPressed();
        }else{
            startActivity(new Intent(this,SplashActivity.class));
            finish();
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The ViewPump wrapper is what lets the Calligraphy interceptor from onCreate apply fonts
        // to inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
