/*
 * Checks the first launch and the town chooser. SplashActivity must send a fresh install to
 * ChooseTownActivity, where wilaya, daira and town are picked in turn. Each pick starts the list
 * screen, taps a row and hands its result back to the chooser. Saving then fetches the categories
 * and opens WelcomeActivity, and the town and launch flag are stored in the preferences. The
 * second test checks that picking a higher level again empties the levels below it, and that
 * saving without a town stores nothing.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLaunchTest extends AppTest {

    @Test
    public void firstLaunchChoosesTownThenOpensWelcomeWithCategories() {
        // With fresh preferences the app is on its first launch, so the splash screen goes
        // straight to the town chooser.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(ChooseTownActivity.class.getName(), next.getComponent().getClassName());

        Activity choose = Robolectric.buildActivity(ChooseTownActivity.class, next).setup().get();
        pick(choose, R.id.wilaya, WilayasListActivity.class, 0);
        pick(choose, R.id.daira, DairasListActivity.class, 0);
        pick(choose, R.id.town, TownsListActivity.class, 0);
        assertEquals("باب الوادي", ((TextView) choose.findViewById(R.id.town_tv)).getText().toString());

        choose.findViewById(R.id.save_town).performClick();
        // Saving waits for the category request before starting the welcome screen, so the start
        // is polled.
        await("welcome", () -> shadowOf(choose).peekNextStartedActivity() != null);
        Intent welcome = nextStarted(choose);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getStringExtra("category_list").contains("\"id\":1"));
        // Town id 1 is saved, and the first-launch flag is cleared only once a town is saved.
        assertEquals(1, prefs.getTown());
        assertFalse(prefs.isFirstTimeLaunch());
    }

    @Test
    public void anotherWilayaDropsTheChosenTown() {
        Activity choose = Robolectric.buildActivity(ChooseTownActivity.class).setup().get();
        // Saving with nothing chosen shows a snackbar instead of storing a town.
        choose.findViewById(R.id.save_town).performClick();
        assertEquals(choose.getString(R.string.plz_choose_town), shownSnackbar(choose));

        pick(choose, R.id.wilaya, WilayasListActivity.class, 0);
        pick(choose, R.id.daira, DairasListActivity.class, 0);
        pick(choose, R.id.town, TownsListActivity.class, 0);
        // Picking a daira again, even the same one, empties the chosen town.
        pick(choose, R.id.daira, DairasListActivity.class, 0);
        assertEquals("", text(choose, R.id.town_tv));
        pick(choose, R.id.town, TownsListActivity.class, 0);
        // Another wilaya, at position 1, empties both the daira and the town. The save is refused
        // again, and the stored town stays 0.
        pick(choose, R.id.wilaya, WilayasListActivity.class, 1);
        assertEquals("", text(choose, R.id.daira_tv) + text(choose, R.id.town_tv));
        choose.findViewById(R.id.save_town).performClick();
        assertEquals(choose.getString(R.string.plz_choose_town), shownSnackbar(choose));
        assertEquals(0, prefs.getTown());
    }

    /**
     * Idles the main looper first so a pending snackbar is laid out. Returns null when no snackbar
     * is shown.
     */
    private static String shownSnackbar(Activity activity) {
        ShadowLooper.idleMainLooper();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
