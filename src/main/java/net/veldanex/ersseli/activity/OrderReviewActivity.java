/*
 * Collects a one-to-five rating and optional text for an order, then POSTs them to the review
 * endpoint for the order id given in the Intent's "order" extra. The radio group listener stores
 * the chosen rating as a string, and the send button refuses to submit until one is picked. A
 * successful submission returns RESULT_OK and closes the screen, which the calling details screen
 * uses to disable its review action. Locale and font are set up before the layout is inflated, as
 * on the details screen.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;

public class OrderReviewActivity extends AppCompatActivity {

    private RadioGroup radioGroup;
    private EditText  feedback;
    private Button send;

    private PrefManager prefManager;
    private Bundle extras;
    /**
     * Empty until a radio button is checked, then "1" to "5". The send handler uses the empty
     * value to block submission.
     */
    private String rating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        AuthManager authManager = new AuthManager(this,this);

        // update locale
        String lang = prefManager.getSelectedLocale();
        Locale myLocale;
        if(lang.equals("ar")){
            myLocale = new Locale("ar", "DZ"); // language - country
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
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        //set layout after apply changes
        setContentView(R.layout.activity_order_review);

        if(prefManager.isLoggedIn()){
            authManager.isLoggedIn();
        }else{
            finish();
        }

        radioGroup = findViewById(R.id.radio_group);
        feedback = findViewById(R.id.feedback);
        send = findViewById(R.id.send);
        // Holds the "order" extra that sendOrderFeedback reads as an int to build the endpoint
        // URL.
        extras = getIntent().getExtras();
        rating="";

        // Each of the five buttons maps to its rating string. Any other id leaves the previous
        // value in place.
        radioGroup.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId){
                    case R.id.radio1: rating="1"; break;
                    case R.id.radio2: rating="2"; break;
                    case R.id.radio3: rating="3"; break;
                    case R.id.radio4: rating="4"; break;
                    case R.id.radio5: rating="5"; break;
                }
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the rating is required. The feedback text may be empty and is sent as
                // typed.
                if(rating.isEmpty()){
                    Toast.makeText(OrderReviewActivity.this,getString(R.string.rate_order),Toast.LENGTH_SHORT).show();
                }else{
                    sendOrderFeedback();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog and sends one POST. It ends with success, which
     * closes the screen, or an error toast, after which the user can press send again.
     */
    private void sendOrderFeedback(){
        final ProgressDialog progressDialog = ProgressDialog.show(this,null,
                getString(R.string.saving_feedback),true);

        // Each send gets its own queue, stopped once its one request has an answer.
        final RequestQueue queue = Volley.newRequestQueue(this);
        // Targets the same order_review path that the details screen queries with GET to find out
        // whether a review exists.
        String baseUrl = getString(R.string.server_host_api) + "order_review/"+extras.getInt("order");
        StringRequest orderRequest = new StringRequest(Request.Method.POST,baseUrl,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                progressDialog.dismiss();
                // The result code is what makes OrderDetailsActivity disable its review action.
                setResult(Activity.RESULT_OK);
                finish();
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                queue.stop();
                progressDialog.dismiss();
                Toast.makeText(OrderReviewActivity.this,getString(R.string.somthing_wrong),Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username",prefManager.getUsername());
                params.put("token",prefManager.getSessionToken());
                params.put("feedback",feedback.getText().toString());
                params.put("rating",rating);
                return params;
            }
        };
        orderRequest.setShouldCache(false);

        queue.add(orderRequest);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the font interceptor registered in onCreate takes effect.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
