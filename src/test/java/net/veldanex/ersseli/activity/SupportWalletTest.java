/*
 * Drives the support and wallet screens under Robolectric for a logged-in user, opening each one
 * from the welcome screen's options menu and checking the rows built from the backend's answers.
 * The support test first checks ticket order, state text and the unseen-reply marker. It then
 * opens a ticket, waits until the ticket screen reports RESULT_OK after marking its replies seen,
 * and feeds that result back so the ticket list reloads. The wallet test first sends a logged-out
 * user to the login screen, then checks each transaction's sign and icons. The helpers wait on the
 * RecyclerView because rows arrive only after asynchronous calls.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.adapter.SupportAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportWalletTest extends AppTest {

    @Before
    public void logIn() {
        // Every test starts logged in; the wallet test clears and restores the logged-in flag
        // itself to reach the login path.
        logInAs("amina", 1);
    }

    private static RecyclerView list(Activity a, int rows) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Both checks are needed: the adapter appears only once the answer is in, and an exact
        // child count means the rows are laid out before text() reads them; a list with a
        // different number of rows never satisfies the wait.
        await(rows + " rows", () -> list.getAdapter() != null && list.getChildCount() == rows);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        // The row index is a child position on screen, which equals the adapter position here only
        // because these short lists are shown from the top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The screen that the main screen's options menu opens for the item. */
    private static Activity openFromMenu(int item) throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(welcome).clickMenuItem(item);
        Intent next = nextStarted(welcome);
        // The next screen is built from the started intent, so its extras reach it; asSubclass
        // throws ClassCastException if the named class is not an Activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private static View icon(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.icon);
    }

    private static long dispatchers() {
        // Volley's RequestQueue.start() creates NetworkDispatcher threads, so a count that rises
        // shows that a new queue was started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void ticketRepliesShownAndMarkedSeen() throws Exception {
        Activity support = openFromMenu(R.id.action_support);
        RecyclerView tickets = list(support, 3);
        assertEquals("#3", text(tickets, 0, R.id.ticket_id));
        assertEquals("#2", text(tickets, 1, R.id.ticket_id));
        assertEquals(support.getResources().getStringArray(R.array.ticket_state)[1], text(tickets, 2, R.id.ticket_state));
        // A background on the icon marks a ticket with an unseen system reply; #3 has no reply and
        // the third row has all replies seen.
        assertNull("no reply", icon(tickets, 0).getBackground());
        assertNotNull("unseen system reply", icon(tickets, 1).getBackground());
        assertNull("all seen", icon(tickets, 2).getBackground());
        SupportAdapter adapter = (SupportAdapter) tickets.getAdapter();
        // Rebinding row 1's holder to position 0 (ticket #3, no reply) checks that binding clears
        // the previous ticket's marker instead of leaving it on the reused view.
        adapter.bindViewHolder((SupportAdapter.MyViewHolder) tickets.getChildViewHolder(tickets.getChildAt(1)), 0);
        assertNull("row of #2 reused for #3", icon(tickets, 1).getBackground());
        // Rebinding to position 1 restores the row for #2 before it is tapped.
        adapter.bindViewHolder((SupportAdapter.MyViewHolder) tickets.getChildViewHolder(tickets.getChildAt(1)), 1);

        tap(tickets, tickets.getChildAt(1));
        ShadowActivity.IntentForResult asked = shadowOf(support).getNextStartedActivityForResult();
        Activity ticket = Robolectric.buildActivity(TicketActivity.class, asked.intent).setup().get();
        assertEquals("#2 Paiement par portefeuille", ticket.getTitle().toString());
        RecyclerView replies = list(ticket, 2);
        // Baseline taken before the rebind, so only dispatchers started by binding can raise the
        // count.
        long dispatchers = dispatchers();
        replies.getAdapter().notifyDataSetChanged();
        await("bound again", () -> replies.getChildCount() == 2);
        // Written as at most, not equal, because dispatcher threads of earlier queues may end
        // during the wait.
        assertTrue("binding starts no request queue", dispatchers() <= dispatchers);
        assertEquals(context.getString(R.string.app_name), text(replies, 1, R.id.from));
        assertEquals("يمكنك شحن محفظتك عند التسليم لدى عامل التوصيل.", text(replies, 1, R.id.content));
        // The ticket screen sets RESULT_OK once the seen call has answered; the backend query
        // below then checks that no reply is still unseen.
        await("marked seen", () -> shadowOf(ticket).getResultCode() == Activity.RESULT_OK);
        assertFalse(http("GET", "ticket?lang=ar&username=amina&token=token-amina", null).contains("\"seen\":0"));

        // A reload installs a new adapter, so a change of adapter identity shows that the list was
        // refreshed.
        RecyclerView.Adapter<?> before = tickets.getAdapter();
        // Hands the ticket's result back as the system would, which is what triggers the reload.
        shadowOf(support).receiveResult(asked.intent, Activity.RESULT_OK, null);
        await("reloaded", () -> tickets.getAdapter() != before && tickets.getChildCount() == 3);
        assertNull("seen now", icon(tickets, 1).getBackground());
    }

    @Test
    public void walletTransactionsListedWithSigns() throws Exception {
        prefs.setLoggedIn(false);
        assertTrue(openFromMenu(R.id.action_wallet) instanceof LoginActivity);
        prefs.setLoggedIn(true);
        RecyclerView rows = list(openFromMenu(R.id.action_wallet), 4);
        // The expected amounts are listed in screen order, with the sign carried in the text.
        String[] amounts = {"-500.0", "+500.0", "-300.0", "+1000.0"};
        for (int i = 0; i < amounts.length; i++) {
            assertEquals(amounts[i], text(rows, i, R.id.amount));
            boolean deposit = amounts[i].startsWith("+");
            // The deposit icon shows only on "+" rows and the payment icon only on the others.
            assertEquals(deposit, rows.getChildAt(i).findViewById(R.id.deposit).getVisibility() == View.VISIBLE);
            assertEquals(!deposit, rows.getChildAt(i).findViewById(R.id.payment).getVisibility() == View.VISIBLE);
        }
    }
}
