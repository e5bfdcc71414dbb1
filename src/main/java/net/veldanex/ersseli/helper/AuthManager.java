/*
 * Talks to the server API through Volley to register, log in, recheck a stored session, send the
 * Firebase app token and log out, copying the user profile the server returns into PrefManager.
 * signUp posts the form and, on a short reply, chains straight into logIn with the same
 * credentials. logIn and isLoggedIn both parse the reply as a User and write the token, identity
 * and town geometry to preferences. Each method only queues its request and returns; results
 * arrive later in the listeners, which share the url, mUser and connectDialog fields.
 */
package net.veldanex.ersseli.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.SplashActivity;
import net.veldanex.ersseli.model.User;

public class AuthManager {
    private Context mContext;
    private Activity activity;
    private PrefManager prefManager;
    /**
     * Holds only the most recently shown progress dialog; the response and error listeners of a
     * call dismiss whatever this field holds when they run.
     */
    private ProgressDialog connectDialog;
    private RequestQueue queue;
    /**
     * Set just before queueing in refreshAppToken and read later, when Volley builds the POST body
     * through getParams.
     */
    private String appToken;
    /**
     * Rebuilt by every signUp, logIn and isLoggedIn call; refreshAppToken uses its own local url
     * instead.
     */
    private String url;
    /**
     * Last user parsed from a logIn or isLoggedIn reply; each new reply replaces it.
     */
    private User mUser;
    private Gson gson;

    /**
     * Each instance creates its own RequestQueue, so requests from separate AuthManager objects
     * are queued independently; the activity passed here is the one finished after login or
     * logout.
     */
    public AuthManager(Context context, Activity activity) {
        this.mContext = context;
        this.prefManager = new PrefManager(mContext);
        this.activity = activity;
        this.gson = new Gson();
        this.queue = Volley.newRequestQueue(mContext);
    }

    // URL-encodes a query parameter value; null stays null so it is appended as before
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback returns the
            // raw value only in a case that does not arise in practice.
            return value;
        }
    }

    /**
     * Shows a blocking progress dialog, then POSTs the registration form to the "user" endpoint;
     * success leads into logIn, so the caller sees one continuous wait.
     */
    public void signUp(final String phone, final String name, final int town, final String username, final String password, final int gendre, final View view) {
        connectDialog = ProgressDialog.show(mContext,
                null,
                mContext.getString(R.string.wait_connect_dialog),
                true);
        url = mContext.getString(R.string.server_host_api) + "user";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The server signals success with a reply of at most 7 characters after trimming;
                // anything longer is treated as an error text and shown in red as is. For example
                // "ok" (2 characters) goes on to logIn, while a 22-character message is displayed
                // and stops the flow.
                if (response.trim().length() > 7) {
                    connectDialog.dismiss();
                    Snackbar snackbar = Snackbar.make(view,
                            response,
                            Snackbar.LENGTH_LONG);
                    TextView snackBarTxt = snackbar.getView().findViewById(
                            R.id.snackbar_text);
                    snackBarTxt.setTextColor(Color.RED);
                    snackbar.show();
                    return;
                }

                // The dialog is dismissed before logIn, because logIn shows its own dialog and
                // replaces connectDialog.
                connectDialog.dismiss();
                logIn(username, password, view);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                connectDialog.dismiss();
                // Failures without an HTTP response, such as timeouts or no connectivity, only
                // dismiss the dialog and show nothing.
                if (volleyError.networkResponse != null) {
                    Snackbar snackbar = Snackbar.make(view,
                            volleyError.getMessage(),
                            Snackbar.LENGTH_LONG);
                    TextView snackBarTxt = snackbar.getView().findViewById(
                            R.id.snackbar_text);
                    snackBarTxt.setTextColor(Color.RED);
                    snackbar.show();

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as a form-encoded body; town and gender go as decimal strings, and the
                // gendre parameter is sent under the key "gender".
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("username", username);
                params.put("password", password);
                params.put("phone", phone);
                params.put("town", String.valueOf(town));
                params.put("gender", String.valueOf(gendre));
                return params;
            }
        };
        // Caching is turned off so every call reaches the server instead of reusing a stored
        // reply.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    public void logIn(final String username, final String password, final View view) {
        connectDialog = ProgressDialog.show(mContext,
                null,
                mContext.getString(R.string.wait_connect_dialog),
                true);

        url = mContext.getString(R.string.server_host_api) + "login";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                connectDialog.dismiss();
                // The reply is JSON for a User whose town nests a daira, which nests a wilaya;
                // these nested objects feed the name and map fields below.
                mUser = gson.fromJson(response.trim(), User.class);

                // The token is trimmed before storage because later requests send it back exactly
                // as stored.
                prefManager.setSessionToken(mUser.getToken().trim());
                prefManager.setLoggedIn(true);
                prefManager.setName(mUser.getName());
                prefManager.setUsername(mUser.getUsername());
                prefManager.setPhone(mUser.getPhone());
                prefManager.setTown(mUser.getTown().getId());
                prefManager.setTownPhone(mUser.getTown().getPhone());
                prefManager.setWilayaName(mUser.getTown().getDaira().getWilaya().getName());
                prefManager.setDairaName(mUser.getTown().getDaira().getName());
                prefManager.setTownName(mUser.getTown().getName());
                prefManager.setTownLatitude(mUser.getTown().getLatitude());
                prefManager.setTownLongitude(mUser.getTown().getLongitude());
                prefManager.setNETownLatitude(mUser.getTown().getNeLatitude());
                prefManager.setNETownLongitude(mUser.getTown().getNeLongitude());
                prefManager.setSOTownLatitude(mUser.getTown().getSoLatitude());
                prefManager.setSOTownLongitude(mUser.getTown().getSoLongitude());
                prefManager.setMapZoom(mUser.getTown().getZoom());
                prefManager.setGender(mUser.getGender());
                // Birthday and email are written only when non-blank, so a blank value from the
                // server keeps whatever was stored before.
                if (mUser.getBirthday() != null && mUser.getBirthday().trim().length() > 0)
                    prefManager.setBirthday(mUser.getBirthday());
                if (mUser.getEmail() != null && mUser.getEmail().trim().length() > 0)
                    prefManager.setEmail(mUser.getEmail());

                // RESULT_OK followed by finish hands control back to the activity that launched
                // the login screen.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                connectDialog.dismiss();
                Snackbar snackbar;
                TextView snackBarTxt;
                if (volleyError.networkResponse != null) {
                    // Only 401 (wrong credentials) and 403 (blocked account) produce a message;
                    // other status codes just dismiss the dialog.
                    switch (volleyError.networkResponse.statusCode) {
                        case 401:
                            snackbar = Snackbar.make(view,
                                    mContext.getString(R.string.username_or_password_error),
                                    Snackbar.LENGTH_LONG);
                            snackBarTxt = snackbar.getView().findViewById(
                                    R.id.snackbar_text);
                            snackBarTxt.setTextColor(Color.RED);
                            snackbar.show();
                            break;
                        case 403:
                            snackbar = Snackbar.make(view,
                                    mContext.getString(R.string.blocked_account),
                                    Snackbar.LENGTH_LONG);
                            snackBarTxt = snackbar.getView().findViewById(
                                    R.id.snackbar_text);
                            snackBarTxt.setTextColor(Color.RED);
                            snackbar.show();
                            break;
                    }

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                // The language comes from the default shared preferences and is "ar" when none has
                // been chosen.
                params.put("lang", prefManager.getSelectedLocale());
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Rechecks the stored session with a GET that carries the username and token in the query
     * string, both URL-encoded; no dialog is shown, and on success the same preferences as in
     * logIn are refreshed without finishing the activity.
     */
    public void isLoggedIn() {
        url = mContext.getString(R.string.server_host_api) + "user?username="
                + encode(prefManager.getUsername()) + "&token=" + encode(prefManager.getSessionToken()) + "&lang=" + prefManager.getSelectedLocale();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mUser = gson.fromJson(response.trim(), User.class);

                prefManager.setSessionToken(mUser.getToken().trim());
                prefManager.setLoggedIn(true);
                prefManager.setName(mUser.getName());
                prefManager.setUsername(mUser.getUsername());
                prefManager.setPhone(mUser.getPhone());
                prefManager.setTown(mUser.getTown().getId());
                prefManager.setTownPhone(mUser.getTown().getPhone());
                prefManager.setWilayaName(mUser.getTown().getDaira().getWilaya().getName());
                prefManager.setDairaName(mUser.getTown().getDaira().getName());
                prefManager.setTownName(mUser.getTown().getName());
                prefManager.setTownLatitude(mUser.getTown().getLatitude());
                prefManager.setTownLongitude(mUser.getTown().getLongitude());
                prefManager.setNETownLatitude(mUser.getTown().getNeLatitude());
                prefManager.setNETownLongitude(mUser.getTown().getNeLongitude());
                prefManager.setSOTownLatitude(mUser.getTown().getSoLatitude());
                prefManager.setSOTownLongitude(mUser.getTown().getSoLongitude());
                prefManager.setMapZoom(mUser.getTown().getZoom());
                prefManager.setGender(mUser.getGender());
                if (mUser.getBirthday() != null && mUser.getBirthday().trim().length() > 0)
                    prefManager.setBirthday(mUser.getBirthday());
                if (mUser.getEmail() != null && mUser.getEmail().trim().length() > 0)
                    prefManager.setEmail(mUser.getEmail());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only 401 and 403 end the session; network failures and other codes leave the
                // stored login in place.
                if (volleyError.networkResponse != null) {
                    switch (volleyError.networkResponse.statusCode) {
                        case 401:
                            logout();
                            break;
                        case 403:
                            logout();
                            break;
                    }
                }
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    public void refreshAppToken() {
        // The Firebase token is read when the method is called, and the server reply, success or
        // error, is ignored.
        appToken = FirebaseInstanceId.getInstance().getToken();
        // A local variable, so the shared url field is left as the last signUp, logIn or
        // isLoggedIn call set it.
        String url = mContext.getString(R.string.server_host_api) + "update_app_token";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("apptoken", appToken);
                params.put("lang", prefManager.getSelectedLocale());
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    public void logout() {
        // PrefManager.isLoggedIn also starts ChooseTownActivity when the stored town id is 0, so
        // this check can open that screen even before logout decides anything.
        if (prefManager.isLoggedIn()) {
            // Clears the token, flag, identity and contact fields; town, map and gender data
            // remain stored.
            prefManager.setSessionToken(null);
            prefManager.setLoggedIn(false);
            prefManager.setUsername(null);
            prefManager.setName(null);
            prefManager.setEmail(null);
            prefManager.setPhone(null);
            // The app restarts at SplashActivity and the current activity is finished.
            mContext.startActivity(new Intent(mContext, SplashActivity.class));
            activity.finish();
        }
    }
}
