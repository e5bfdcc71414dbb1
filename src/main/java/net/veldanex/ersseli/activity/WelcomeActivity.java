/*
 * Home screen of the app: it applies the saved language and font, then wires a bottom navigation
 * and an options menu. The navigation listener maps each item to showFragment or showSettings.
 * Each of those two methods clears what the other fragment manager put in frame_container before
 * placing its own fragment. On a fresh start the categories list is shown. The options menu opens
 * the address, wallet or support screen, sending logged-out users to login instead.
 */
package net.veldanex.ersseli.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.fragment.CategoriesFragment;
import net.veldanex.ersseli.fragment.MyOrdersFragment;
import net.veldanex.ersseli.fragment.SettingsFragment;
import net.veldanex.ersseli.helper.PrefManager;

/**
 * Main screen. A bottom navigation switches between the categories, the user's orders and the
 * settings, all shown in one container. The settings are a framework fragment, the others androidx
 * fragments, so showing one kind removes the other kind's fragment.
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * Read in onCreate for the locale and again in onOptionsItemSelected for the login check.
     */
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        // Set Locale
        String activeLocale = prefManager.getSelectedLocale();
        Locale locale;
        // "ar" maps to ar-DZ with Tajawal; any other value is used as a bare language with
        // Montserrat.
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
        // Runs before setContentView and setTitle so the layout and app_name resolve in the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_welcome);

        setTitle(R.string.app_name);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // Returning true marks the tapped item as selected; an unknown id returns false and leaves
        // the selection unchanged.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_categories:
                        // A new fragment instance is built on every selection, so the tab starts
                        // from scratch each time.
                        showFragment(new CategoriesFragment());
                        return true;
                    case R.id.navigation_my_orders:
                        showFragment(new MyOrdersFragment());
                        return true;
                    case R.id.navigation_settings:
                        showSettings();
                        return true;
                }
                return false;
            }
        });

        // CategoriesFragment reads this activity's intent extras. After a recreation the fragment
        // managers restore whatever was shown.
        if (savedInstanceState == null) {
            showFragment(new CategoriesFragment());
        }
    }

    /**
     * The framework manager is checked first, because a SettingsFragment left there would
     * otherwise share the container with the new androidx fragment.
     */
    private void showFragment(Fragment fragment) {
        // Looked up with getFragmentManager because settings are an android.app.Fragment,
        // invisible to the support manager.
        android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.frame_container);
        if (settings != null) {
            getFragmentManager().beginTransaction().remove(settings).commit();
        }
        // replace removes any androidx fragment already in the container, such as the orders list
        // when switching to categories.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    /**
     * Mirror of showFragment: the androidx fragment is removed by hand, since the framework
     * manager's replace only removes its own fragments.
     */
    private void showSettings() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        getFragmentManager().beginTransaction().replace(R.id.frame_container, new SettingsFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.welcome_menu, menu);
        return true;
    }

    /**
     * Maps the menu item to a target screen; ids not listed here, such as the home button, go to
     * the superclass. Example: tapping wallet while logged out starts LoginActivity instead of
     * WalletActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> target;
        switch (item.getItemId()) {
            case R.id.action_my_address:
                target = MyAddressActivity.class;
                break;
            case R.id.action_wallet:
                target = WalletActivity.class;
                break;
            case R.id.action_support:
                target = SupportActivity.class;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Each of these screens needs a session, so a logged-out user is sent to log in first.
        if (!prefManager.isLoggedIn()) {
            target = LoginActivity.class;
        }
        // Returning true marks the menu item as consumed.
        startActivity(new Intent(this, target));
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so inflation passes through ViewPump and picks up the font
        // configured in onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
