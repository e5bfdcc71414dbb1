/*
 * Drives OrderDetailsActivity under Robolectric against the test backend as amina, and checks the
 * screen's menu and state text against what the backend then stores. Every screen comes from open,
 * which starts the activity from an intent built by byId (only the "order_id" extra) or byJson (a
 * whole order fetched and re-serialised into the "order" extra). open returns only once the order
 * number is filled in and one more frame has passed. Menu items are read from the toolbar, and
 * confirm presses the positive button of the newest dialog, then runs pending main-thread work.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderDetailsTest extends AppTest {
    /**
     * Query suffix with amina's name and token, so backend calls act for the same user the app is
     * logged in as.
     */
    private static final String ME = "username=amina&token=token-amina";

    @Before
    public void logIn() {
        logInAs("amina", 1);
    }

    /**
     * Only the id is passed, so the screen must load the order itself before open returns.
     */
    private Intent byId(int id) {
        return new Intent(context, OrderDetailsActivity.class).putExtra("order_id", String.valueOf(id));
    }

    /** The "order" extra as MyOrdersFragment writes it from a listed Order. */
    private Intent byJson(int id) {
        Gson gson = new Gson();
        // The order is fetched in Arabic and parsed into Order, so only the fields Order maps
        // reach the extra.
        Order order = gson.fromJson(http("GET", "order/" + id + "?lang=ar&" + ME, null), Order.class);
        return new Intent(context, OrderDetailsActivity.class).putExtra("order", gson.toJson(order));
    }

    private Activity open(Intent intent) {
        Activity a = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        // A non-empty order number is taken as the sign that the order has been loaded and bound.
        await("the order", () -> text(a, R.id.order_number).length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the action bar builds its menu
        return a;
    }

    private static MenuItem item(Activity a, int id) {
        // Items come from the toolbar AppCompat installs as the action bar, so its menu must
        // already be built, which the idle in open allows for.
        return ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /**
     * Needs a showing androidx AlertDialog as the latest dialog; idling afterwards lets the click
     * handler and any posted work run before the caller checks.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cancelPendingOrderOpenedById() {
        Activity a = open(byId(12));
        assertEquals("#12", text(a, R.id.order_number));
        // Selecting cancel only raises a confirmation dialog; the cancel takes effect once confirm
        // presses its positive button.
        a.onOptionsItemSelected(item(a, R.id.action_cancel_order));
        confirm();
        // Index 3 of order_state is the label shown for a cancelled order, matching the state "3"
        // the backend then holds for order 12.
        String cancelled = a.getResources().getStringArray(R.array.order_state)[3];
        await("cancelled", () -> cancelled.equals(text(a, R.id.order_state)));
        assertFalse(item(a, R.id.action_cancel_order).isVisible());
        // After the cancel the screen sets RESULT_OK for its caller; the backend read that follows
        // sends only ME, with no lang.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(http("GET", "order/12?" + ME, null).contains("\"state\":\"3\""));
    }

    @Test
    public void copyOrderPutsItsProductsInTheCart() {
        // Order 1 goes in as JSON, so the copy item works without a load by id.
        Activity a = open(byJson(1));
        a.onOptionsItemSelected(item(a, R.id.action_copy_order));
        await("copied", () -> a.getString(R.string.order_copied).equals(ShadowToast.getTextOfLatestToast()));
        // Copying order 1 leaves product 1 at 4 and product 6 at 2 in amina's cart, as read back
        // from the backend.
        assertEquals("4", http("GET", "product_amount?product=1&" + ME, null));
        assertEquals("2", http("GET", "product_amount?product=6&" + ME, null));
    }

    @Test
    public void reviewDeliveredOrder() {
        Activity a = open(byJson(2));
        // Order 2 raises a review prompt by itself after loading; the test waits for that dialog
        // before touching the menu.
        await("review prompt", () -> ShadowDialog.getLatestDialog() != null);
        MenuItem review = item(a, R.id.action_review_order);
        assertTrue(review.isVisible() && review.isEnabled());
        // Accepting the prompt starts OrderReviewActivity for a result; the test takes that intent
        // from the shadow and builds the review screen from it.
        confirm();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        Activity r = Robolectric.buildActivity(OrderReviewActivity.class, asked.intent).setup().get();

        // Sending with no rating only toasts rate_order: no progress dialog opens and the review
        // screen stays open.
        r.findViewById(R.id.send).performClick();
        assertEquals(r.getString(R.string.rate_order), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(r.isFinishing());

        r.findViewById(R.id.radio5).performClick();
        r.findViewById(R.id.send).performClick();
        await("review sent", r::isFinishing);
        // The review screen's result code is handed back to the order screen by hand; after that
        // the review item must be disabled and the backend must hold rating 5 for order 2.
        shadowOf(a).receiveResult(asked.intent, shadowOf(r).getResultCode(), null);
        assertFalse(review.isEnabled());
        assertTrue(http("GET", "order_review/2?" + ME, null).contains("\"rating\":5"));
    }

    @Test
    public void menuItemsAndExtraSignFollowTheOrderState() {
        String currency = context.getString(R.string.currency);
        // order id, state, cancel shown, review shown, extra shown (null: row hidden)
        Object[][] cases = {{13, 0, true, false, null}, {9, 1, false, false, null}, {8, 2, false, false, null},
                {7, 3, false, false, null}, {1, 4, false, true, "+150.0" + currency}, {2, 4, false, true, "-50.0" + currency}};
        // Each row opens a fresh screen by id, and the id string labels every assertion so a
        // failure names its order.
        for (Object[] c : cases) {
            Activity a = open(byId((int) c[0]));
            String id = "order " + c[0];
            // The review item's visibility can settle after the state text, so rows that expect it
            // wait for it first.
            if ((boolean) c[3]) await("review item", () -> item(a, R.id.action_review_order).isVisible());
            assertEquals(id, a.getResources().getStringArray(R.array.order_state)[(int) c[1]], text(a, R.id.order_state));
            assertEquals(id, c[2], item(a, R.id.action_cancel_order).isVisible());
            assertEquals(id, c[3], item(a, R.id.action_review_order).isVisible());
            assertTrue(id, item(a, R.id.action_copy_order).isVisible());
            // The extra row shows only when a value is expected, and its text carries sign and
            // currency, "+150.0" for order 1 and "-50.0" for order 2.
            assertEquals(id, c[4] != null, a.findViewById(R.id.order_extra_area).getVisibility() == View.VISIBLE);
            if (c[4] != null) assertEquals(id, c[4], text(a, R.id.order_extra));
            // Of the two delivered orders only order 2 expects the review item enabled; c[0] is a
            // boxed Integer, so equals(2) compares values.
            if ((boolean) c[3]) assertEquals(id + " reviewed or not", c[0].equals(2), item(a, R.id.action_review_order).isEnabled());
        }
    }
}
