/*
 * Shows the replies of one support ticket, taken from the JSON passed in by the ticket list. After
 * applying the saved language and font and checking the session, it rebuilds the Ticket and titles
 * the screen with its id and subject. It then hands the replies to ReplayAdapter together with
 * this activity. No network request is made here, so the replies are those the list held when it
 * was loaded.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.adapter.ReplayAdapter;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Ticket;

/**
 * The replies of the ticket passed as JSON in "ticket". ReplayAdapter marks unseen replies as seen
 * and then sets RESULT_OK on this screen.
 */
public class TicketActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are local: they are needed only during onCreate.
        PrefManager prefManager = new PrefManager(this);
        AuthManager authManager = new AuthManager(this, this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        // "ar" becomes ar-DZ with Tajawal. Other codes become a bare language with Montserrat.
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
        // This update precedes setContentView so the shared list layout is built in the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_default_list);

        // A logged-in user gets AuthManager's session check; otherwise this screen is asked to
        // close.
        if (prefManager.isLoggedIn())
            authManager.isLoggedIn();
        else
            finish();

        // The ticket is rebuilt from the string SupportActivity put in the "ticket" extra.
        Ticket ticket = new Gson().fromJson(getIntent().getStringExtra("ticket"), Ticket.class);

        // An id of 12 and a subject of "Delivery" give the title "#12 Delivery".
        setTitle("#" + ticket.getId() + " " + ticket.getSubject());

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Passing the activity lets the adapter set this screen's result, which SupportActivity
        // checks to decide whether to reload.
        recyclerView.setAdapter(new ReplayAdapter(ticket.getReplays(), this, this));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This wrapper makes the font config from onCreate apply to the reply rows.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
