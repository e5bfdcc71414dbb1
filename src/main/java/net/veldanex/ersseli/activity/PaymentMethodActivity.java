/*
 * Asks a logged-in user to pay cash or from the wallet. Both buttons go through the same checkout
 * call and differ only in the boolean they pass. A RESULT_OK from checkout is passed up to the
 * caller and this screen closes, so a caller that finishes on RESULT_OK, as MyAddressActivity
 * does, closes in turn.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;

/**
 * Lets the user pay cash or from the wallet. It passes the extras it was started with, plus a
 * "wallet" flag, to the checkout screen.
 */
public class PaymentMethodActivity extends AppCompatActivity {

    /**
     * Marks results from the checkout screen.
     */
    private static final int ORDER_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);
        AuthManager authManager = new AuthManager(this, this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        Locale locale;
        if (activeLocale.equals("ar")) {
            locale = new Locale("ar", "DZ");
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Tajawal.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        } else {
            locale = new Locale(activeLocale);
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
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_payment_method);

        // finish does not stop onCreate, so the buttons are still wired before a logged-out user's
        // screen closes.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();
        else
            finish();

        setTitle(R.string.title_payment_method);

        findViewById(R.id.cash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOut(false);
            }
        });

        findViewById(R.id.wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOut(true);
            }
        });
    }

    private void checkOut(boolean wallet) {
        // The incoming extras are copied first and "wallet" is put after them, so any "wallet" key
        // among them is replaced. Tapping cash sends false, and tapping wallet sends true.
        startActivityForResult(new Intent(this, CheckOutActivity.class)
                .putExtras(getIntent().getExtras())
                .putExtra("wallet", wallet), ORDER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as backing out of checkout, keeps this screen open so another
        // method can be chosen.
        if (requestCode == ORDER_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
