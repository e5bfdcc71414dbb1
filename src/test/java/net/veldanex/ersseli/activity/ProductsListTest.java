/*
 * Runs ProductsListActivity for category 1 in town 1, plus SearchActivity feeding it results, and
 * checks the product grid, the family filter and how cart amounts move between screen and backend.
 * grid waits for the first product to show; texts, text and assertShows read laid-out rows, and
 * tapIn taps a control in one row, then lets 20 ms of main-thread time pass. Amounts are shown in
 * product units and stored as backend counts (1.0 shown is 2 stored for product 1), and amount
 * reads them back through AMINA's query. A change reaches the backend about a second after its
 * tap, unless a tap on another product sends it earlier.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductsListTest extends AppTest {
    /**
     * Query part with amina's name, token and town 1, shared by backend reads and writes so they
     * hit the cart the logged-in app uses.
     */
    private static final String AMINA = "username=amina&token=token-amina&town=1";

    /** Category 1 as CategoriesFragment opens it. */
    private Activity openCategory() {
        // The extras carry the category name used in the title and the category id 1.
        return start(ProductsListActivity.class, new Intent(context, ProductsListActivity.class)
                .putExtra("cat_name", "خضر وفواكه").putExtra("category", 1)).get();
    }

    private static RecyclerView grid(Activity list) {
        RecyclerView grid = list.findViewById(R.id.recycler_view);
        // More than two rows, the first showing the red apple name, mark a loaded grid, so callers
        // can index rows 0 to 2.
        await("products", () -> texts(grid, R.id.product_name).size() > 2 && text(grid.getChildAt(0), R.id.product_name).equals("تفاح أحمر"));
        return grid;
    }

    /**
     * Reads only laid-out children, so the list holds what is on screen, not the whole adapter.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(text(list.getChildAt(i), id));
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tapIn(RecyclerView grid, int row, int button) {
        tap(grid, grid.getChildAt(row).findViewById(button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private String amount(int product) {
        return http("GET", "product_amount?" + AMINA + "&product=" + product, null);
    }

    private static void assertShows(View row, String amount, boolean inCart) {
        assertEquals(amount, text(row, R.id.product_amount));
        // In the cart a row shows its change_amount controls instead of add_to_cart; out of the
        // cart it is the reverse.
        assertEquals(inCart ? View.VISIBLE : View.GONE, row.findViewById(R.id.change_amount).getVisibility());
        assertEquals(inCart ? View.GONE : View.VISIBLE, row.findViewById(R.id.add_to_cart).getVisibility());
    }

    @Test
    public void categoryShowsFamiliesAllFirstAndAFamilyNarrowsTheGrid() {
        // Only a town is chosen, with no login, so the last tap must lead to LoginActivity instead
        // of adding to the cart.
        chooseTown(1);
        Activity list = openCategory();
        RecyclerView grid = grid(list);
        String all = context.getString(R.string.all);
        // The title joins the category name and the selected family, which is "all" at first.
        assertEquals("خضر وفواكه - " + all, list.getTitle().toString());
        RecyclerView families = list.findViewById(R.id.family_list_recycler_view);
        await("families", () -> texts(families, R.id.family_name).equals(List.of(all, "فواكه", "خضر")));
        View apple = grid.getChildAt(0);
        assertEquals("300.0 " + context.getString(R.string.currency), text(apple, R.id.price));
        assertEquals(View.GONE, apple.findViewById(R.id.old_price).getVisibility());
        assertEquals(View.GONE, apple.findViewById(R.id.offer).getVisibility());
        assertEquals("الواحة", text(apple, R.id.brand));
        // Row 2 has no brand, so its brand view is gone.
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.brand).getVisibility());

        // Family index 2 is the vegetables family; choosing it narrows the grid to two products
        // and puts that family into the title.
        tap(families, families.getChildAt(2));
        await("vegetables", () -> texts(grid, R.id.product_name).equals(List.of("طماطم", "بطاطا")));
        assertEquals("خضر وفواكه - خضر", list.getTitle().toString());

        tapIn(grid, 0, R.id.add_to_cart);
        assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void backendDownShowsTryAgainAndARetryLoadsTheProducts() {
        chooseTown(1);
        // With the backend stopped before the screen opens, the first load fails and try again
        // appears; a tap after the restart loads the grid, hides try again and shows the family
        // area.
        stopBackendNow();
        Activity list = openCategory();
        View tryAgain = list.findViewById(R.id.try_again);
        await("try again", () -> tryAgain.getVisibility() == View.VISIBLE);
        restartBackend();
        tryAgain.performClick();
        grid(list);
        assertEquals(View.GONE, tryAgain.getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.family_area).getVisibility());
    }

    @Test
    public void addToCartShowsTheMinimumSendsItAfterASecondAndMinusAtTheMinimumEmptiesIt() {
        logInAs("amina", 1);
        Activity list = openCategory();
        RecyclerView grid = grid(list);
        View apple = grid.getChildAt(0);
        // add_to_cart shows the minimum 1.0 at once but sends nothing yet: after 900 ms the
        // backend still has 0, and only after a further second does it hold 2.
        tapIn(grid, 0, R.id.add_to_cart);
        assertShows(apple, "1.0", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("0", amount(1));
        oneSecond();
        await("amount in the backend", () -> amount(1).equals("2"));
        TextView badge = list.findViewById(R.id.cart_badge);
        // With only this product in the cart, the badge shows 1.
        await("badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));

        // A minus at the minimum empties the row and the cart, and the badge hides once the
        // backend holds 0.
        tapIn(grid, 0, R.id.minus);
        assertShows(apple, "0.0", false);
        oneSecond();
        await("cart emptied", () -> amount(1).equals("0"));
        await("badge hidden", () -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void cartAmountsShownAnotherProductSendsThePendingAmountOutOfStockOnlyToasts() {
        // Amount 3 is put in the cart through the backend before login, so the grid must show it
        // as 1.5.
        http("POST", "cart", AMINA + "&product=1&amount=3");
        logInAs("amina", 1);
        Activity list = openCategory();
        RecyclerView grid = grid(list);
        assertShows(grid.getChildAt(0), "1.5", true);
        tapIn(grid, 0, R.id.minus);
        assertShows(grid.getChildAt(0), "1.0", true);
        // Three plus taps 150 ms apart take 1.0 to 2.5 (stored 5).
        for (int tap = 0; tap < 3; tap++) {
            tap(grid, grid.getChildAt(0).findViewById(R.id.plus));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertShows(grid.getChildAt(0), "2.5", true);
        // Adding another product sends the first product's pending 5 at once, while the new
        // product's own 2 waits for the usual second.
        tapIn(grid, 1, R.id.add_to_cart);
        await("the first amount sent at once", () -> amount(1).equals("5"));
        assertEquals("0", amount(2));
        oneSecond();
        await("the second amount", () -> amount(2).equals("2"));
        // Product 2 is reset at the backend; when product 1's next change goes out, product 2 must
        // stay 0, so an amount already sent is not sent again.
        http("POST", "cart", AMINA + "&product=2&amount=0");
        tapIn(grid, 0, R.id.plus);
        oneSecond();
        await("the first raised", () -> amount(1).equals("6"));
        assertEquals("a sent amount is not sent again", "0", amount(2));

        // Row 2 is out of stock: add_to_cart only toasts, and the row stays out of the cart.
        tapIn(grid, 2, R.id.add_to_cart);
        assertEquals(context.getString(R.string.out_of_stock), ShadowToast.getTextOfLatestToast());
        assertShows(grid.getChildAt(2), "0.0", false);

        // Tapping a name opens ProductDetailsActivity with the product as JSON in the product
        // extra.
        tapIn(grid, 0, R.id.product_name);
        Intent details = nextStarted(list);
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getStringExtra("product").contains("\"id\":1,"));
    }

    @Test
    public void raisingStopsBeforeTheAmountPassesTheStock() {
        // The first two backend products get stocks of 1.2 and 0.7: from 1.0 a plus to 1.5 would
        // pass 1.2, so the amount stays, and the second product cannot reach its first amount and
        // stays out of the cart.
        backend().data().getAsJsonArray("products").get(0).getAsJsonObject().addProperty("stock", 1.2);
        backend().data().getAsJsonArray("products").get(1).getAsJsonObject().addProperty("stock", 0.7);
        logInAs("amina", 1);
        RecyclerView grid = grid(openCategory());
        tapIn(grid, 0, R.id.add_to_cart);
        tapIn(grid, 0, R.id.plus);
        assertShows(grid.getChildAt(0), "1.0", true);
        tapIn(grid, 1, R.id.add_to_cart);
        assertShows(grid.getChildAt(1), "0.0", false);
    }

    @Test
    public void anEmptyOrUnreadableBodyLeavesAnEmptyGridAndOnlyAll() {
        chooseTown(1);
        // Each body gets a fresh screen; with nothing usable to parse, the family list holds only
        // "all" and the grid stays visible.
        for (String body : new String[]{"", "<html>"}) {
            answerEveryCall(200, body);
            Activity list = openCategory();
            RecyclerView families = list.findViewById(R.id.family_list_recycler_view);
            View grid = list.findViewById(R.id.recycler_view);
            await("only all and an empty grid shown", () -> texts(families, R.id.family_name).equals(List.of(context.getString(R.string.all)))
                    && grid.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void searchWithATwoWordNameAndABrandFindsTheMatchingProducts() {
        chooseTown(1);
        Activity search = start(SearchActivity.class, new Intent(context, SearchActivity.class)).get();
        RecyclerView families = search.findViewById(R.id.family_recycler_view), brands = search.findViewById(R.id.brand_recycler_view);
        // Needs at least one family and two brands, since brand index 1 is tapped.
        await("filters", () -> families.getChildCount() > 0 && brands.getChildCount() > 1);
        TextView family = search.findViewById(R.id.family);
        tap(families, families.getChildAt(0));
        assertEquals("فواكه", family.getText().toString());
        // Tapping the selected family again clears it back to "all".
        tap(families, families.getChildAt(0));
        assertEquals(context.getString(R.string.all), family.getText().toString());
        tap(brands, brands.getChildAt(1));
        assertEquals("الساحل", ((TextView) search.findViewById(R.id.brand)).getText().toString());
        ((EditText) search.findViewById(R.id.product_name)).setText(" 1 لتر ");
        // The name has spaces around it and two words; with the brand الساحل and no family, the
        // search must still find the one product whose name holds those words.
        search.findViewById(R.id.search).performClick();

        // SearchActivity only starts the list screen, which the test builds from that intent: a
        // search_result title, no family area and a single result.
        Activity results = start(ProductsListActivity.class, nextStarted(search)).get();
        assertEquals(context.getString(R.string.search_result), results.getTitle().toString());
        assertEquals(View.GONE, results.findViewById(R.id.family_area).getVisibility());
        RecyclerView grid = results.findViewById(R.id.recycler_view);
        await("results", () -> texts(grid, R.id.product_name).equals(List.of("حليب كامل 1 لتر")));
    }
}
