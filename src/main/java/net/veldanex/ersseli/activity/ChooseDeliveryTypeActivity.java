/*
 * Lets a logged-in user choose between a pre-order and express delivery before picking a time. It
 * applies the same saved-language and font setup as the checkout screen. Either choice starts
 * DeliveryTimeActivity for a result, passing on every extra this screen received plus an "express"
 * boolean. When that chain returns RESULT_OK, this screen returns RESULT_OK and closes.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;

public class ChooseDeliveryTypeActivity extends AppCompatActivity {
    private PrefManager prefManager;
    /**
     * Holds the incoming extras, such as the chosen address, which are copied unchanged into the
     * next screen's intent.
     */
    private Bundle extras;
    private TextView expressDelivery;
    private TextView preOrder;

    private static final int ORDER_REQUEST_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        AuthManager am = new AuthManager(this, this);
        String lang = prefManager.getSelectedLocale();

        Locale locale;

        // Same rule as the checkout screen: "ar" gets the DZ region and Tajawal, any other code
        // gets Montserrat.
        if (lang.equals("ar")) {
            locale = new Locale(lang, "DZ");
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

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_choose_delivery_type);
        if (prefManager.isLoggedIn()) {
            am.isLoggedIn();
        } else {
            finish();
        }
        extras = getIntent().getExtras();
        expressDelivery = findViewById(R.id.express_delivery);
        preOrder = findViewById(R.id.pre_order);
        preOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The express flag set here is what DeliveryTimeActivity passes on, and the
                // checkout screen reads it to pick its total request and the order's express
                // parameter.
                startActivityForResult(new Intent(ChooseDeliveryTypeActivity.this, DeliveryTimeActivity.class).putExtras(extras).putExtra("express", false), ORDER_REQUEST_CODE);
            }
        });

        expressDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share ORDER_REQUEST_CODE, so onActivityResult handles their results
                // the same way.
                startActivityForResult(new Intent(ChooseDeliveryTypeActivity.this, DeliveryTimeActivity.class).putExtras(extras).putExtra("express", true), ORDER_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ORDER_REQUEST_CODE) {
            // Only RESULT_OK is passed upward; any other result keeps this screen open so the user
            // can choose again.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
