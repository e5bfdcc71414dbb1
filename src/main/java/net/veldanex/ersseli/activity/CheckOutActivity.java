/*
 * Shows the order summary for a delivery order and places the order on the server. onCreate
 * applies the saved language and font, closes the screen if no user is logged in, and reads the
 * address, delivery date, delivery time and the "express" and "wallet" flags from the launching
 * intent. The two flags choose one of four order_total GET requests. Each request parses a Total
 * with Gson, fills the price views and swaps the progress bar for the content, on success or
 * failure. The confirm button POSTs the order with the same flags, hands the reply to
 * OrderDetailsActivity, and this screen returns RESULT_OK and closes when that one comes back.
 */
package net.veldanex.ersseli.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.CartManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Address;
import net.veldanex.ersseli.model.Total;

public class CheckOutActivity extends AppCompatActivity {

    private EditText orderNote;
    private PrefManager prefManager;
    private Gson gson;
    private RequestQueue queue;
    private TextView deliveryCoast;
    private TextView total;
    private TextView totalPreWeight;
    private TextView walletPayment;
    private TextView cashPayment;
    /**
     * Kept so getParams in confirmOrder can read the delivery date, time and flags again when the
     * POST is built, after onCreate has finished.
     */
    private Bundle extras;
    private Address mAddress;
    private static final int ORDER_REQUEST_CODE = 1;
    /**
     * Replaced by each order_total response; the price views are filled from it in the same
     * callback.
     */
    private Total cartTotal;
    private ProgressBar progress;
    private LinearLayout mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        new CartManager(this, this);
        AuthManager am = new AuthManager(this, this);
        gson = new Gson();
        queue = Volley.newRequestQueue(this);

        // "ar" gets the DZ region and the Tajawal font; any other code gets a locale with no
        // region and the Montserrat font.
        String lang = prefManager.getSelectedLocale();

        Locale locale;

        if (lang.equals("ar")) {
            locale = new Locale(lang, "DZ");
            // The interceptor is installed before setContentView so that it is in place when the
            // layout is inflated.
            ViewPump.init(ViewPump
                    .builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Tajawal.ttf")
                                    .setFontAttrId(R.attr.fontPath).build()))
                    .build());
        } else {
            locale = new Locale(lang);
            ViewPump.init(ViewPump
                    .builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Montserrat.ttf")
                                    .setFontAttrId(R.attr.fontPath).build()))
                    .build());
        }

        // The locale is applied to the base context's resources before the layout is inflated, so
        // getString and the layout text use the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_check_out);
        // finish() only schedules closing, so setup stops here for a user who is not logged in.
        if (prefManager.isLoggedIn()) {
            // Runs only when preferences say a session exists; the method's result is not used
            // here.
            am.isLoggedIn();
        } else {
            finish();
            return;
        }
        setTitle(R.string.confirm_order);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        extras = getIntent().getExtras();
        TextView address = findViewById(R.id.address);
        TextView deliveryDate = findViewById(R.id.delivery_date);
        TextView deliveryTime = findViewById(R.id.delivery_time);
        totalPreWeight = findViewById(R.id.total_preweight);
        deliveryCoast = findViewById(R.id.delivery_price);
        total = findViewById(R.id.total);
        walletPayment = findViewById(R.id.wallet_payment);
        cashPayment = findViewById(R.id.cash_payment);
        Button btnConfirmOrder = findViewById(R.id.confirm_order);
        orderNote = findViewById(R.id.order_note);
        progress = findViewById(R.id.progress);
        mView = findViewById(R.id.view);

        // The "address" extra must hold Address JSON; its id is sent with the order and its text
        // is shown together with the town's full name.
        mAddress = gson.fromJson(extras.getString("address"), Address.class);

        address.setText(mAddress.getAddress() + ", " + mAddress.getTown().getFullName());
        deliveryDate.setText(extras.getString("deliver_date"));
        deliveryTime.setText(extras.getString("deliver_time"));

        // The content stays hidden until one of the total requests answers; both its success and
        // error callbacks reverse this.
        progress.setVisibility(View.VISIBLE);
        mView.setVisibility(View.GONE);

        // Missing flags read as false, so an intent with neither flag uses getOrderTotal; express
        // plus wallet uses getExpressOrderTotalWithWallet.
        if (extras.getBoolean("express")) {
            if (extras.getBoolean("wallet")) {
                getExpressOrderTotalWithWallet();
            } else {
                getExpressOrderTotal();
            }
        } else {
            if (extras.getBoolean("wallet")) {
                getOrderTotalWithWallet();
            } else {
                getOrderTotal();
            }
        }
        btnConfirmOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmOrder();
            }
        });

    }

    private void confirmOrder() {
        // This local dialog hides the progress-bar field of the same name, so both callbacks below
        // dismiss the dialog and leave the bar alone.
        final ProgressDialog progress = ProgressDialog.show(CheckOutActivity.this, null, getString(R.string.saving_order), true);
        String url = getString(R.string.server_host_api) + "order";

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                // The raw response string is passed on without parsing; starting the next screen
                // for a result lets onActivityResult close this one afterwards.
                startActivityForResult(new Intent(CheckOutActivity.this, OrderDetailsActivity.class).putExtra("order", response), ORDER_REQUEST_CODE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog closes and no message is shown, so the user stays on
                // this screen and can press confirm again.
                progress.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("address", String.valueOf(mAddress.getId()));
                params.put("deliverdate", extras.getString("deliver_date"));
                params.put("delivertime", extras.getString("deliver_time"));
                params.put("note", orderNote.getText().toString());
                params.put("town", String.valueOf(prefManager.getTown()));
                params.put("lang", prefManager.getSelectedLocale());
                // The express and wallet keys are left out entirely when their flags are false,
                // rather than sent as "false".
                if (extras.getBoolean("express")) {
                    params.put("express", "true");
                }
                if (extras.getBoolean("wallet")) {
                    params.put("wallet_payment", "true");
                }
                return params;
            }
        };

        // Caching is off so a repeated confirmation always reaches the server. A timed-out POST
        // may still have placed the order, so it is never resent.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Asks for the plain total. The username is URI-encoded, while the token and town are appended
     * as they are. With totalPrice 1200.0 and deliveryPrice 200.0, total and cash both show
     * "1400.0" plus the currency string, and wallet shows "0" plus the currency string.
     */
    public void getOrderTotal() {
        String url = getString(R.string.server_host_api) + "order_total?username=" + Uri.encode(prefManager.getUsername()) + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown();
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                cartTotal = gson.fromJson(response, Total.class);
                totalPreWeight.setText(String.valueOf(cartTotal.getTotalPrice()) + getString(R.string.currency));
                // An exact delivery price of 0.0 shows the "free" string instead of a number.
                if (cartTotal.getDeliveryPrice() == 0.0) {
                    deliveryCoast.setText(getString(R.string.free));
                } else {
                    // The currency is joined to the number inside valueOf, which gives the same
                    // text as the other price lines.
                    deliveryCoast.setText(String.valueOf(cartTotal.getDeliveryPrice() + getString(R.string.currency)));
                }
                total.setText(String.valueOf(cartTotal.getTotalPrice() + cartTotal.getDeliveryPrice()) + getString(R.string.currency));
                cashPayment.setText(String.valueOf(cartTotal.getTotalPrice() + cartTotal.getDeliveryPrice()) + getString(R.string.currency));
                walletPayment.setText(String.valueOf("0" + getString(R.string.currency)));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the content is shown with whatever the views held before, and a short
                // toast reports the connection failure.
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                Toast.makeText(CheckOutActivity.this, getString(R.string.connt_connection), Toast.LENGTH_SHORT).show();
            }
        });
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Same request and display as getOrderTotal, with express=true added to the query string.
     */
    public void getExpressOrderTotal() {
        String url = getString(R.string.server_host_api) + "order_total?username=" + Uri.encode(prefManager.getUsername()) + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown() + "&express=true";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                cartTotal = gson.fromJson(response, Total.class);
                totalPreWeight.setText(String.valueOf(cartTotal.getTotalPrice()) + getString(R.string.currency));
                if (cartTotal.getDeliveryPrice() == 0.0) {
                    deliveryCoast.setText(getString(R.string.free));
                } else {
                    deliveryCoast.setText(String.valueOf(cartTotal.getDeliveryPrice() + getString(R.string.currency)));
                }
                total.setText(String.valueOf(cartTotal.getTotalPrice() + cartTotal.getDeliveryPrice()) + getString(R.string.currency));
                cashPayment.setText(String.valueOf(cartTotal.getTotalPrice() + cartTotal.getDeliveryPrice()) + getString(R.string.currency));
                walletPayment.setText(String.valueOf("0" + getString(R.string.currency)));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                Toast.makeText(CheckOutActivity.this, getString(R.string.connt_connection), Toast.LENGTH_SHORT).show();
            }
        });
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * The wallet variant takes the cash and wallet split from the response's own fields; the total
     * is still computed locally as totalPrice plus deliveryPrice.
     */
    public void getOrderTotalWithWallet() {
        String url = getString(R.string.server_host_api) + "order_total?username=" + Uri.encode(prefManager.getUsername()) + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown() + "&wallet_payment=true";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                cartTotal = gson.fromJson(response, Total.class);
                totalPreWeight.setText(String.valueOf(cartTotal.getTotalPrice()) + getString(R.string.currency));
                if (cartTotal.getDeliveryPrice() == 0.0) {
                    deliveryCoast.setText(getString(R.string.free));
                } else {
                    deliveryCoast.setText(String.valueOf(cartTotal.getDeliveryPrice() + getString(R.string.currency)));
                }
                total.setText(String.valueOf(cartTotal.getTotalPrice() + cartTotal.getDeliveryPrice()) + getString(R.string.currency));
                cashPayment.setText(String.valueOf(cartTotal.getCashPayment()) + getString(R.string.currency));
                walletPayment.setText(String.valueOf(cartTotal.getWalletPayment()) + getString(R.string.currency));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                Toast.makeText(CheckOutActivity.this, getString(R.string.connt_connection), Toast.LENGTH_SHORT).show();
            }
        });
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Sends both wallet_payment=true and express=true, and fills the views the same way as
     * getOrderTotalWithWallet.
     */
    public void getExpressOrderTotalWithWallet() {
        String url = getString(R.string.server_host_api) + "order_total?username=" + Uri.encode(prefManager.getUsername()) + "&token=" + prefManager.getSessionToken() + "&town=" + prefManager.getTown() + "&wallet_payment=true&express=true";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                cartTotal = gson.fromJson(response, Total.class);
                totalPreWeight.setText(String.valueOf(cartTotal.getTotalPrice()) + getString(R.string.currency));
                if (cartTotal.getDeliveryPrice() == 0.0) {
                    deliveryCoast.setText(getString(R.string.free));
                } else {
                    deliveryCoast.setText(String.valueOf(cartTotal.getDeliveryPrice() + getString(R.string.currency)));
                }
                total.setText(String.valueOf(cartTotal.getTotalPrice() + cartTotal.getDeliveryPrice()) + getString(R.string.currency));
                cashPayment.setText(String.valueOf(cartTotal.getCashPayment()) + getString(R.string.currency));
                walletPayment.setText(String.valueOf(cartTotal.getWalletPayment()) + getString(R.string.currency));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                Toast.makeText(CheckOutActivity.this, getString(R.string.connt_connection), Toast.LENGTH_SHORT).show();
            }
        });
        request.setShouldCache(false);
        queue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK is set whatever result the order details screen returned, so the caller is
        // told the order was placed once that screen closes.
        if (requestCode == ORDER_REQUEST_CODE) {
            setResult(RESULT_OK);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Stopping the shared queue here means queued requests are no longer dispatched after the
        // activity is gone.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back, so leaving this way sets no result.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The ViewPump wrapper must be the base context so that the font interceptor sees every
        // view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
