/*
 * Checks the welcome screen's category list as reached through the splash screen: the offers entry
 * comes first, a tap opens that category's products, a try-again panel appears while the backend
 * is down, and the offers screen shows new and old prices. launch() chooses a town, lets the
 * splash screen load and start the welcome screen, then builds the welcome screen from that
 * intent. Each test waits with shown() before touching the rows, since the categories arrive
 * asynchronously.
 */
package net.veldanex.ersseli.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.OfferProductsListActivity;
import net.veldanex.ersseli.activity.ProductsListActivity;
import net.veldanex.ersseli.activity.SplashActivity;
import net.veldanex.ersseli.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CategoriesTest extends AppTest {
    /**
     * The offers entry comes first and the rest follow in backend order; shown() compares the rows
     * on screen against a prefix of this list.
     */
    private static final List<String> CATEGORIES = List.of("العروض", "خضر وفواكه", "مشتقات الحليب", "بقالة", "مشروبات");

    /** A later launch: the splash screen loads the categories and opens the welcome screen with them. */
    private Activity launch() {
        chooseTown(1);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in place, so nextStarted on the next line can
        // still take it.
        await("welcome", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return start(WelcomeActivity.class, nextStarted(splash)).get();
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Only attached children are read, so the result can be shorter than the adapter's item
        // count.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    /** The rows on screen (the first ones) are the categories, offers first. */
    private static boolean shown(RecyclerView list) {
        List<String> rows = texts(list, R.id.category_name);
        // A match needs more than one row on screen, all five items in the adapter, and the
        // visible rows equal to the list's start. For example, with three rows laid out they must
        // be the offers entry and the first two categories, so a single early row cannot pass.
        return rows.size() > 1 && list.getAdapter().getItemCount() == CATEGORIES.size()
                && rows.equals(CATEGORIES.subList(0, rows.size()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesShownOffersFirstAndATapOpensTheCategory() {
        Activity welcome = launch();
        RecyclerView list = welcome.findViewById(R.id.recycler_view);
        await("categories", () -> shown(list));

        // Child 1 is the first real category after the offers entry; the intent must carry its
        // name and id 1.
        tap(list, list.getChildAt(1));
        Intent next = nextStarted(welcome);
        assertEquals(ProductsListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("خضر وفواكه", next.getStringExtra("cat_name"));
        assertEquals(1, next.getIntExtra("category", -1));
    }

    @Test
    public void backendDownShowsTryAgainAndARetryLoadsTheCategories() {
        // The backend is stopped before launch, so the first category load fails and the panel
        // replaces the list.
        stopBackendNow();
        Activity welcome = launch();
        View tryAgain = welcome.findViewById(R.id.try_again);
        RecyclerView list = welcome.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        tryAgain.performClick();
        // A click hides the panel at once while the retry runs; with the backend still down the
        // retry fails and the panel comes back.
        assertEquals(View.GONE, tryAgain.getVisibility());
        await("the panel again", () -> tryAgain.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE);

        restartBackend();
        tryAgain.performClick();
        await("categories", () -> shown(list));
        assertEquals(View.GONE, tryAgain.getVisibility());
        // After a successful load the progress view must be hidden as well as the panel.
        assertEquals(View.GONE, welcome.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void offersEntryOpensTheProductsWithANewPrice() {
        Activity welcome = launch();
        RecyclerView list = welcome.findViewById(R.id.recycler_view);
        await("categories", () -> shown(list));
        // Child 0, the offers entry, opens the offers screen rather than the usual product list.
        tap(list, list.getChildAt(0));
        Intent next = nextStarted(welcome);
        assertEquals(OfferProductsListActivity.class.getName(), next.getComponent().getClassName());

        Activity offers = start(OfferProductsListActivity.class, next).get();
        assertEquals(offers.getString(R.string.title_offers), offers.getTitle().toString());
        RecyclerView grid = offers.findViewById(R.id.recycler_view);
        await("offers", () -> texts(grid, R.id.product_name).equals(List.of("تفاح أخضر", "ياغورت طبيعي")));
        // The currency is appended after a space, so the expected texts are built the same way.
        String currency = " " + offers.getString(R.string.currency);
        // Prices are per step: step 0.5 shows them for one unit (kg)
        String[][] prices = {{"240.0", "280.0"}, {"25.0", "30.0"}};
        for (int i = 0; i < 2; i++) {
            View row = grid.getChildAt(i);
            // Each offer row shows the offer marker, its new price and, as old_price, the price it
            // replaces.
            assertEquals(View.VISIBLE, row.findViewById(R.id.offer).getVisibility());
            assertEquals(prices[i][0] + currency, text(row, R.id.price));
            assertEquals(prices[i][1] + currency, text(row, R.id.old_price));
        }
    }
}
