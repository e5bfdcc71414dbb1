/*
 * Queries the cart endpoints with the stored username and, for most calls, the token and town,
 * then shows the results on the caller's views: a per-product badge icon, the cart total text and
 * a count badge on the menu. Each method builds its URL into the shared url field, queues an
 * uncached GET and updates the view in the listener. The amount and cartTotal fields keep the last
 * parsed result across calls. Replies that cannot be parsed count as zero or are ignored.
 */
package net.veldanex.ersseli.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Total;

public class CartManager {
    private Context mContext;
    private Activity activity;
    private PrefManager prefManager;
    private ProgressDialog progressDialog;
    private RequestQueue queue;
    private String url;
    private Gson gson;
    private int amount;
    private Total cartTotal;

    public CartManager(Context context, Activity activity) {
        this.mContext = context;
        this.prefManager = new PrefManager(mContext);
        this.activity = activity;
        this.queue = Volley.newRequestQueue(mContext);
        this.gson = new Gson();
    }

    /**
     * The icon is hidden first, so it stays hidden unless the server reports a nonzero quantity;
     * this request sends only the username and product id.
     */
    public void getProductBadge(int product_id, final ImageView icon) {
        icon.setVisibility(View.GONE);

        url = mContext.getString(R.string.server_host_api) + "get_cart.php?username="
                + Uri.encode(prefManager.getUsername()) + "&product_id=" + product_id;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply is a JSON string, for example "3", which Gson turns into the text
                    // 3 and parseInt into 3; a failure in either step gives 0 and hides the icon.
                    amount = Integer.parseInt(gson.fromJson(response.trim(), String.class));
                } catch (Exception e) {
                    amount = 0;
                }
                if (amount != 0)
                    icon.setVisibility(View.VISIBLE);
                else
                    icon.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                amount = 0;
                icon.setVisibility(View.GONE);
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    public void getCartTotal(final TextView total, final LinearLayout order) {
        url = mContext.getString(R.string.server_host_api) + "cart_total?username="
                + Uri.encode(prefManager.getUsername()) + "&token=" + Uri.encode(prefManager.getSessionToken())
                + "&town=" + prefManager.getTown();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // When Gson returns null, as it does for an empty body, or throws, the
                    // listener returns and the total text stays unchanged.
                    cartTotal = gson.fromJson(response, Total.class);
                } catch (Exception e) {
                    cartTotal = null;
                }
                if (cartTotal == null)
                    return;

                total.setText(String.valueOf(cartTotal.getTotalPrice()));

                // A zero total hides the order layout when one is given; nothing here makes it
                // visible again for a nonzero total.
                if (cartTotal.getTotalPrice() == 0 && order != null) {
                    order.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Same count parsing as getProductBadge, but for the whole cart in the user's town; icon may
     * be null, in which case the reply is parsed and nothing is shown.
     */
    public void getCartMenuBadge(final TextView icon) {
        url = mContext.getString(R.string.server_host_api) + "product_number?username="
                + Uri.encode(prefManager.getUsername()) + "&token=" + Uri.encode(prefManager.getSessionToken())
                + "&town=" + prefManager.getTown();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    amount = Integer.parseInt(gson.fromJson(response.trim(), String.class));
                } catch (Exception e) {
                    amount = 0;
                }

                if (amount == 0) {
                    if (icon != null)
                        icon.setVisibility(View.GONE);
                } else {
                    if (icon != null) {
                        icon.setVisibility(View.VISIBLE);

                        // Counts above 99 are capped in the badge, so 150 shows "+99" while 42
                        // shows "42".
                        if (amount > 99)
                            icon.setText("+99");
                        else
                            icon.setText(String.valueOf(amount));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }
}
