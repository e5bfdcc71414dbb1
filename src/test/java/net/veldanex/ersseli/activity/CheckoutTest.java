/*
 * Walks the order flow from the delivery type screen through the delivery time and payment method
 * screens to CheckOutActivity, then to OrderDetailsActivity. It checks the totals the checkout
 * screen shows for cash and wallet payment, and for normal and express delivery in two towns. The
 * user and token fields are shared by the helpers and are switched between users partway through
 * the second test. lastCheckout keeps the checkout intent so that its result can be handed back to
 * the payment screen. The first test ends by feeding each screen's result code to the screen below
 * it.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Address;
import net.veldanex.ersseli.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends AppTest {

    /**
     * These fields are mutable because the second test switches to a freshly registered user and
     * back again. fillCart and address() always act for whichever user is current.
     */
    private String user = "amina", token = "token-amina";

    /** The user's cart: 1 kg of red apples (2 x 150) and 2 kg of green ones on offer (4 x 120), 780. */
    private void fillCart() {
        // Posts amounts as steps: 2 × 150 = 300 for red apples and 4 × 120 = 480 for green ones,
        // so the cart is worth 780.
        for (String line : new String[]{"&product=1&amount=2", "&product=2&amount=4"})
            http("POST", "cart", "username=" + user + "&token=" + token + line);
    }

    /** The user's first address, as MyAddressActivity sends it on. */
    private String address() {
        // Reads the addresses over HTTP and writes the first one back to JSON with Gson. This
        // gives the same address extra that MyAddressActivity passes on.
        List<Address> mine = new Gson().fromJson(http("GET", "address?lang=ar&username=" + user + "&token=" + token, null),
                new TypeToken<List<Address>>() {}.getType());
        return new Gson().toJson(mine.get(0));
    }

    /**
     * Also consumes the started intent, so a later call to nextStarted sees only newer starts.
     */
    private Intent started(Activity from, Class<? extends Activity> to) {
        Intent next = nextStarted(from);
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The slots of the first date as DeliveryTimeActivity lists them. */
    private static RecyclerView firstDay(Activity times) {
        RecyclerView days = times.findViewById(R.id.recycler_view);
        // Waits for at least two slots under the first date, because the tests tap slot 1, which
        // is full, and then slot 0.
        await("dates", () -> days.getChildCount() > 0 && ((RecyclerView) days.getChildAt(0).findViewById(R.id.recycler_view)).getChildCount() > 1);
        return days.getChildAt(0).findViewById(R.id.recycler_view);
    }

    /**
     * Kept so the checkout intent can be used later to deliver the result to the payment screen.
     */
    private Intent lastCheckout;

    /**
     * Reuses the same payment screen for each method. The checkout screen's view becomes visible
     * only once the server's totals have arrived.
     */
    private Activity checkOut(Activity payment, int method) {
        payment.findViewById(method).performClick();
        lastCheckout = started(payment, CheckOutActivity.class);
        Activity checkout = start(CheckOutActivity.class, lastCheckout).get();
        await("totals", () -> checkout.findViewById(R.id.view).getVisibility() == View.VISIBLE);
        return checkout;
    }

    @Test
    public void checkoutPlacesTheOrderPaidByWalletAndEmptiesTheCart() {
        logInAs(user, 1);
        fillCart();
        Activity type = start(ChooseDeliveryTypeActivity.class, new Intent(context, ChooseDeliveryTypeActivity.class).putExtra("address", address())).get();
        // Pre-order makes the first listed date tomorrow. Express delivery, later in the file,
        // makes it today.
        type.findViewById(R.id.pre_order).performClick();
        Intent timesIntent = started(type, DeliveryTimeActivity.class);
        Activity times = start(DeliveryTimeActivity.class, timesIntent).get();
        RecyclerView slots = firstDay(times);
        String tomorrow = LocalDate.now().plusDays(1).toString();
        assertEquals(tomorrow + " " + times.getString(R.string.tomorrow), text(times, R.id.deliver_date));
        ((RecyclerView) times.findViewById(R.id.recycler_view)).getAdapter().notifyDataSetChanged();
        slots = firstDay(times); // the date rows are bound again, as after a scroll

        // Slot 1 is full, so the tap only shows a toast and starts nothing.
        tap(slots, slots.getChildAt(1));
        assertEquals(times.getString(R.string.sry_time_full), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(times));
        tap(slots, slots.getChildAt(0));
        Intent paymentIntent = started(times, PaymentMethodActivity.class);
        // Checks that a single tap on a free slot starts exactly one payment screen.
        assertNull("one payment screen per tap", nextStarted(times));
        Activity payment = start(PaymentMethodActivity.class, paymentIntent).get();

        String dz = payment.getString(R.string.currency);
        Activity cash = checkOut(payment, R.id.cash);
        assertTrue(text(cash, R.id.address).startsWith("12, rue de la Liberté, باب الوادي"));
        assertEquals(tomorrow, text(cash, R.id.delivery_date));
        assertEquals("08:00 - 10:00", text(cash, R.id.delivery_time));
        // With cash, delivery in town 1 costs 200, so 780 + 200 = 980 is paid in cash and 0 from
        // the wallet.
        assertEquals("780.0" + dz, text(cash, R.id.total_preweight));
        assertEquals("200.0" + dz, text(cash, R.id.delivery_price));
        assertEquals("980.0" + dz, text(cash, R.id.total));
        assertEquals("0" + dz, text(cash, R.id.wallet_payment));
        assertEquals("980.0" + dz, text(cash, R.id.cash_payment));

        Activity wallet = checkOut(payment, R.id.wallet);
        assertEquals("980.0" + dz, text(wallet, R.id.total));
        // The wallet covers 700, and cash pays the remaining 980 − 700 = 280.
        assertEquals("700.0" + dz, text(wallet, R.id.wallet_payment));
        assertEquals("280.0" + dz, text(wallet, R.id.cash_payment));

        wallet.findViewById(R.id.confirm_order).performClick();
        // Confirming posts the order and waits for the answer, so the start of the details screen
        // is polled.
        await("order details", () -> shadowOf(wallet).peekNextStartedActivity() != null);
        Intent detailsIntent = started(wallet, OrderDetailsActivity.class);
        Activity details = start(OrderDetailsActivity.class, detailsIntent).get();
        assertEquals("#14", text(details, R.id.order_number));
        assertEquals("700.0", text(details, R.id.wallet_payment));
        assertEquals("280.0", text(details, R.id.cash_payment));
        // Placing the order leaves the user's cart empty on the backend.
        assertEquals("[]", http("GET", "cart?lang=ar&username=amina&token=token-amina&town=1", null));
        String order = http("GET", "order/14?lang=ar&username=amina&token=token-amina", null);
        // The stored order must carry state "0", the 200 delivery price and the 700 wallet share.
        assertTrue(order, order.contains("\"state\":\"0\",\"dprice\":200.0,\"wallet\":700.0"));
        assertTrue(order, order.contains("\"deleverdate\":\"" + tomorrow + "\",\"delevertime\":\"08:00 - 10:00\""));

        // Each screen closes with RESULT_OK as the result comes back up.
        shadowOf(wallet).receiveResult(detailsIntent, Activity.RESULT_CANCELED, null);
        // Each receiver gets the result code its child finished with, so the last assertion checks
        // the whole chain.
        shadowOf(payment).receiveResult(lastCheckout, shadowOf(wallet).getResultCode(), null);
        shadowOf(times).receiveResult(paymentIntent, shadowOf(payment).getResultCode(), null);
        shadowOf(type).receiveResult(timesIntent, shadowOf(times).getResultCode(), null);
        assertTrue(type.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(type).getResultCode());
    }

    /**
     * Skips the chooser screens and builds the checkout intent directly: delivery today in the
     * 18:00 - 19:00 slot, with the given express and wallet flags.
     */
    private Activity checkOut(boolean express, boolean wallet) {
        Intent intent = new Intent(context, CheckOutActivity.class).putExtra("address", address())
                .putExtra("deliver_date", LocalDate.now().toString()).putExtra("deliver_time", "18:00 - 19:00")
                .putExtra("express", express).putExtra("wallet", wallet);
        Activity checkout = start(CheckOutActivity.class, intent).get();
        await("totals", () -> checkout.findViewById(R.id.view).getVisibility() == View.VISIBLE);
        return checkout;
    }

    @Test
    public void deliveryIsFreeInTownThreeAndExpressCostsTheExpressPrice() {
        // Registers a new user in town 3 so that town's delivery prices can be tested.
        http("POST", "user", "name=Nadia&username=nadia&password=nadia123&phone=0550333333&town=3&gender=1");
        user = "nadia";
        // Logs in to get the token the server issues, because logInAs would store "token-nadia".
        token = new Gson().fromJson(http("POST", "login", "username=nadia&password=nadia123"), User.class).getToken();
        // The address in town 3 gives address() a first entry for nadia.
        http("POST", "address", "username=nadia&token=" + token + "&address=1, rue de Tripoli&town=3&latitude=36.74&longitude=3.1");
        logInAs(user, 3);
        prefs.setSessionToken(token);
        fillCart();
        String dz = context.getString(R.string.currency);
        Activity normal = checkOut(false, false);
        // Normal delivery is free in town 3, so the total stays at 780.
        assertEquals(normal.getString(R.string.free), text(normal, R.id.delivery_price));
        assertEquals("780.0" + dz, text(normal, R.id.total));
        assertEquals("780.0" + dz, text(normal, R.id.cash_payment));

        Activity express = checkOut(true, false);
        // Express delivery costs 300 in town 3: 780 + 300 = 1080.
        assertEquals("300.0" + dz, text(express, R.id.delivery_price));
        assertEquals("1080.0" + dz, text(express, R.id.total));
        assertEquals("1080.0" + dz, text(express, R.id.cash_payment));

        Activity type = start(ChooseDeliveryTypeActivity.class, new Intent(context, ChooseDeliveryTypeActivity.class).putExtra("address", address())).get();
        type.findViewById(R.id.express_delivery).performClick();
        Activity times = start(DeliveryTimeActivity.class, started(type, DeliveryTimeActivity.class)).get();
        firstDay(times);
        assertEquals(LocalDate.now() + " " + times.getString(R.string.today), text(times, R.id.deliver_date));

        user = "amina";
        token = "token-amina";
        logInAs(user, 1);
        // amina's cart was not filled earlier in this test, so it holds just these two lines,
        // worth 780.
        fillCart();
        Activity expressWallet = checkOut(true, true);
        // Express delivery costs 400 in town 1: 780 + 400 = 1180. The wallet pays 700 of it and
        // cash pays 1180 − 700 = 480.
        assertEquals("400.0" + dz, text(expressWallet, R.id.delivery_price));
        assertEquals("1180.0" + dz, text(expressWallet, R.id.total));
        assertEquals("700.0" + dz, text(expressWallet, R.id.wallet_payment));
        assertEquals("480.0" + dz, text(expressWallet, R.id.cash_payment));
    }
}
