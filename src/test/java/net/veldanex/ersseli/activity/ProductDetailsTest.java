/*
 * Exercises ProductDetailsActivity as amina in town 1: the amount buttons, the suggestion list
 * under the product, and how amount changes reach the backend cart. open builds the screen the way
 * the product grid does, passing one product of category 1 as JSON; press, cell and tapSuggested
 * drive it, while atBackend reads the cart amount straight from the backend. Changes are checked
 * after oneSecond, since they reach the backend after a delay. The backend stores product 1 in
 * half units, so a shown "1.5" is 3 there.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductDetailsTest extends AppTest {

    @Before
    public void logIn() {
        logInAs("amina", 1);
    }

    /** The screen as ProductsListActivity opens it: the product of its grid as JSON in `product`. */
    private Activity open(int id) {
        // The grid is fetched with the category, town and language the list screen uses, so the
        // JSON carries the same fields; an id absent from category 1 fails the test.
        List<Product> grid = new Gson().fromJson(http("GET", "product?lang=ar&category=1&username=amina&token=token-amina&town=1", null),
                new TypeToken<List<Product>>() {}.getType());
        for (Product p : grid)
            if (p.getId() == id)
                return start(ProductDetailsActivity.class, new Intent(context, ProductDetailsActivity.class).putExtra("product", new Gson().toJson(p))).get();
        throw new AssertionError("no product " + id);
    }

    private String atBackend(int product) {
        // Returns the backend's text for amina's amount of one product in town 1, "0" once it has
        // left the cart.
        return http("GET", "product_amount?username=amina&token=token-amina&town=1&product=" + product, null);
    }

    /**
     * shown is the expected screen text and steps the backend amount, paired for product 1 as
     * "1.0" with 2 and "1.5" with 3; the backend check always reads product 1, so press only fits
     * that product's screen.
     */
    private void press(Activity a, int button, String shown, int steps) {
        View b = a.findViewById(button);
        await("enabled button", b::isEnabled);
        b.performClick();
        oneSecond();
        await("amount " + steps + " at the backend", () -> atBackend(1).equals(String.valueOf(steps)));
        await("amount shown", () -> text(a, R.id.product_amount).equals(shown));
    }

    @Test
    public void addMinusAndDeleteChangeTheCart() {
        Activity details = open(1);
        assertEquals("300.0", text(details, R.id.product_price));
        assertEquals("1.0", text(details, R.id.product_min_amount));
        // Product 1 starts out of the cart, shown as "0.0".
        await("amount", () -> text(details, R.id.product_amount).equals("0.0"));
        // The first add jumps to the minimum 1.0, later adds move by 0.5, and a minus from the
        // minimum drops to 0.0; delete empties the entry and the screen ends with RESULT_OK.
        press(details, R.id.product_add, "1.0", 2);
        press(details, R.id.product_add, "1.5", 3);
        press(details, R.id.product_sub, "1.0", 2);
        press(details, R.id.product_sub, "0.0", 0);
        press(details, R.id.product_add, "1.0", 2);
        press(details, R.id.product_delete, "0.0", 0);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    /** The suggestion cell showing the product, scrolled into view. */
    private static View cell(RecyclerView list, int id) {
        // More than three laid-out cells must exist first; only laid-out children are scanned, so
        // a product further down is not found.
        await("suggestions", () -> list.getAdapter() != null && list.getChildCount() > 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.product_name)).getText().toString().equals(productName(id))) {
                // The cell is scrolled on screen before it is returned, so a tap can land on it.
                cell.requestRectangleOnScreen(new Rect(0, 0, cell.getWidth(), cell.getHeight()), true);
                return cell;
            }
        }
        throw new AssertionError("product " + id + " not suggested");
    }

    /** Taps the suggestion showing the product and waits for the screen to reload with it. */
    private void tapSuggested(Activity a, int id) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        View cell = cell(list, id);
        // A reload swaps in a new adapter, so the old one is kept to detect it.
        RecyclerView.Adapter<?> before = list.getAdapter();
        tap(list, cell);
        await("reload", () -> list.getAdapter() != before);
    }

    private static String productName(int id) {
        // Ids other than 1 and 2 all give the third name, which the tests use for product 4.
        return id == 1 ? "تفاح أحمر" : id == 2 ? "تفاح أخضر" : "طماطم";
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void aSuggestedProductReloadsTheScreenWithItsTitleAndViews() {
        // Product 3 hides the amount area; product 2 shows brand, offer and an old price of 280.0
        // above its 240.0; product 4 shows the amount area but none of those three.
        Activity details = open(3);
        assertEquals(View.GONE, shown(details, R.id.amount_area));

        tapSuggested(details, 2);
        assertEquals(productName(2), details.getTitle().toString());
        assertEquals(productName(2), text(details, R.id.product_name));
        assertEquals("الواحة", text(details, R.id.brand));
        assertEquals("240.0", text(details, R.id.product_price));
        assertEquals("280.0", text(details, R.id.old_price));
        for (int id : new int[]{R.id.amount_area, R.id.brand, R.id.offer, R.id.old_price})
            assertEquals(View.VISIBLE, shown(details, id));

        tapSuggested(details, 4);
        assertEquals(productName(4), details.getTitle().toString());
        assertEquals(View.VISIBLE, shown(details, R.id.amount_area));
        for (int id : new int[]{R.id.brand, R.id.offer, R.id.old_price})
            assertEquals(View.GONE, shown(details, id));
    }

    @Test
    public void plusStopsAtTheStockDeleteDropsAPendingChangeAndTenthsKeepTheMinimum() {
        Activity details = open(1);
        View add = details.findViewById(R.id.product_add), sub = details.findViewById(R.id.product_sub);
        await("amount", add::isEnabled);
        // Adds until the button disables, capped at 100 taps; the amount tops out at 40.0, which
        // the backend holds as 80, and plus stays disabled after the answer.
        for (int i = 0; i < 100 && add.isEnabled(); i++) add.performClick();
        assertEquals("40.0", text(details, R.id.product_amount));
        oneSecond();
        await("the answer", () -> sub.isEnabled() && atBackend(1).equals("80"));
        assertFalse(add.isEnabled());

        // The minus is still pending when delete is pressed; a second later the backend holds 0,
        // so the pending minus was dropped rather than sent after the delete.
        sub.performClick();
        details.findViewById(R.id.product_delete).performClick();
        await("deleted", () -> text(details, R.id.product_amount).equals("0.0"));
        oneSecond();
        assertTrue("no update left after delete", add.isEnabled());
        assertEquals("0", atBackend(1));

        // A product with step 0.1, minimum 3 and stock 9: plus goes straight to the minimum, and
        // minus from there returns to 0.0 instead of 2.9.
        Activity tenths = start(ProductDetailsActivity.class, new Intent(context, ProductDetailsActivity.class)
                .putExtra("product", "{\"id\":5,\"name\":\"x\",\"step\":0.1,\"minAmount\":3,\"stock\":9}")).get();
        View plus = tenths.findViewById(R.id.product_add);
        await("amount", plus::isEnabled);
        plus.performClick();
        tenths.findViewById(R.id.product_sub).performClick();
        assertEquals("0.0", text(tenths, R.id.product_amount));
    }

    @Test
    public void changesWithinASecondOfAnotherOrOfAReloadReachTheCartForTheirOwnProducts() {
        Activity details = open(1);
        RecyclerView list = details.findViewById(R.id.recycler_view);
        View add = details.findViewById(R.id.product_add);
        await("amount", add::isEnabled);
        // Two adds (shown 1.5, backend 3) and an add from suggestion 2 fall within one second, and
        // both products must still arrive, at 3 and 2.
        add.performClick();
        add.performClick();
        tap(list, cell(list, 2).findViewById(R.id.add_to_cart));
        oneSecond();
        await("both", () -> add.isEnabled() && atBackend(1).equals("3") && atBackend(2).equals("2"));

        // Product 1 is raised to 4 and the screen reloads onto product 2 at once; the pending
        // change for product 1 must still reach the backend.
        add.performClick();
        tapSuggested(details, 2);
        await("the first product's change", () -> atBackend(1).equals("4"));

        // After the reload the screen shows product 2 at 1.0 (backend 2), so one add gives 3.
        await("amount", () -> add.isEnabled() && text(details, R.id.product_amount).equals("1.0"));
        add.performClick();
        oneSecond();
        await("the second product's change", () -> atBackend(2).equals("3"));
        // An add from suggestion 4 goes to product 4 only; product 2 stays at 3.
        tap(list, cell(list, 4).findViewById(R.id.add_to_cart));
        oneSecond();
        await("a suggestion", () -> atBackend(4).equals("2"));
        assertEquals("3", atBackend(2));
    }
}
