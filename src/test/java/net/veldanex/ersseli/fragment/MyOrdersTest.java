/*
 * Checks the My Orders tab of the welcome screen: paging by dragging to the end, no more requests
 * after an empty page, and a reload from page 1 after the order details return RESULT_OK; a
 * logged-out user first sees a login panel that opens the login screen. openMyOrders() builds the
 * welcome screen, switches tabs and keeps the activity in the shared field that later steps use.
 * drag() sends raw touch events so the list's own scroll handling decides when to load the next
 * page.
 */
package net.veldanex.ersseli.fragment;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.LoginActivity;
import net.veldanex.ersseli.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyOrdersTest extends AppTest {
    private Activity welcome;

    private RecyclerView openMyOrders() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.navigation_my_orders).performClick();
        // Idling the main looper runs the pending tab switch, so the list's views exist before the
        // lookup.
        ShadowLooper.idleMainLooper();
        return welcome.findViewById(R.id.recycler_view);
    }

    private static int count(RecyclerView list) {
        // The adapter's item count includes rows scrolled off screen, unlike getChildCount().
        return list.getAdapter().getItemCount();
    }

    /** A finger drag moving the list by dy pixels (positive: towards the end). */
    private static void drag(RecyclerView list, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        // A cancel instead of an up ends the gesture without a fling, so the list moves only by
        // the drag's distance.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the finger up by dy scrolls the content towards the end; 10_000 pixels overshoots
        // any of these lists and reaches the bottom.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, x, y - dy, 0));
    }

    @Test
    public void ordersListedAndNextPageLoadedAtTheEnd() {
        logInAs("amina", 1);
        RecyclerView list = openMyOrders();
        await("page 1", () -> count(list) == 10);
        View first = list.getChildAt(0);
        assertEquals("#13", ((TextView) first.findViewById(R.id.order_address)).getText().toString());
        assertEquals(context.getResources().getStringArray(R.array.order_state)[0],
                ((TextView) first.findViewById(R.id.order_state)).getText().toString());

        // Reaching the end asks for page 2, which adds 3 orders: 10 become 13.
        drag(list, 10_000);
        await("page 2", () -> count(list) == 13);
        drag(list, 10_000);
        // A third drag at the end asks for page 3; the progress view shows while it is pending.
        View progress = welcome.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        await("page 3 (empty)", () -> progress.getVisibility() == View.GONE);
        // The empty page adds nothing and must neither show the empty view nor hide the list.
        assertEquals(13, count(list));
        assertEquals(View.GONE, welcome.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Scrolling up and back to the end must not ask again once an empty page has been seen.
        drag(list, -300);
        drag(list, 10_000);
        assertEquals("no request after an empty page", View.GONE, progress.getVisibility());

        // Back from the details with RESULT_OK, a drag before the reload answers finds no stale rows.
        tap(list, list.getChildAt(0));
        // Returning RESULT_OK from the details starts a reload from page 1; the drag upwards comes
        // before that answer.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        drag(list, -10_000);
        // A child count above zero means the reloaded rows are laid out before row 0 is read.
        await("page 1 again", () -> count(list) == 10 && list.getChildCount() > 0);
        assertEquals("#13", ((TextView) list.getChildAt(0).findViewById(R.id.order_address)).getText().toString());
    }

    @Test
    public void loggedOutTheLoginPanelOpensLoginThenOrdersLoad() {
        chooseTown(1);
        RecyclerView list = openMyOrders();
        View panel = welcome.findViewById(R.id.login);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Opening the tab while logged out already starts the login screen; reading it consumes
        // that intent, so the panel click below must start a new one.
        ShadowActivity.IntentForResult asked = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        panel.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("amina");
        ((EditText) login.findViewById(R.id.password)).setText("amina123");
        login.findViewById(R.id.login).performClick();
        await("login", login::isFinishing);
        // The login screen's own result code and data are passed back, as the system would deliver
        // them.
        shadowOf(welcome).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        await("orders", () -> count(list) == 10);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
