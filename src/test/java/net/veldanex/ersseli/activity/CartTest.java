package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartTest extends AppTest {

    /** amina's cart (town 1): 1 kg of red apples (2 steps of 150), 2 kg of tomatoes (4 steps of 50) and 4 yoghurts on offer (30 → 25). */
    private Activity openCart() {
        logInAs("amina", 1);
        // The amount counts steps, not kilograms: 2 steps of 150 give 1 kg of apples and a line
        // total of 300.
        http("POST", "cart", "username=amina&token=token-amina&town=1&product=1&amount=2");
        http("POST", "cart", "username=amina&token=token-amina&town=1&product=4&amount=4");
        http("POST", "cart", "username=amina&token=token-amina&town=1&product=7&amount=4");
        // Started only after all three POSTs, so the screen's first request returns the full cart.
        return start(CartActivity.class, new Intent(context, CartActivity.class)).get();
    }

    /**
     * A View overload of AppTest.text, so fields inside one row can be read rather than searched
     * across the whole activity.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void theCartListsItsProductsWithTheTotal() {
        Activity cart = openCart();
        RecyclerView rows = cart.findViewById(R.id.recycler_view);
        // The line totals are 2 × 150 = 300, 4 × 50 = 200 and 4 × 25 = 100, so the total must read
        // 600.0. Both the rows and the total are polled, because Volley fills them on its own
        // thread.
        await("rows and total", () -> rows.getChildCount() == 3 && text(cart, R.id.total).equals("600.0"));
        String dz = cart.getString(R.string.currency);
        assertEquals("تفاح أحمر", text(rows.getChildAt(0), R.id.cart_row_name));
        assertEquals("300.0", text(rows.getChildAt(0), R.id.cart_row_price));
        // cart_row_count shows the line total with the currency sign, not a quantity.
        assertEquals("300.0" + dz, text(rows.getChildAt(0), R.id.cart_row_count));
        assertEquals("طماطم", text(rows.getChildAt(1), R.id.cart_row_name));
        assertEquals("200.0" + dz, text(rows.getChildAt(1), R.id.cart_row_count));
        // The yoghurt row shows the offer price of 25 rather than 30.
        assertEquals("25.0", text(rows.getChildAt(2), R.id.cart_row_price));
        assertEquals("100.0" + dz, text(rows.getChildAt(2), R.id.cart_row_count));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.order_area).getVisibility());

        tap(rows, rows.getChildAt(1));
        Intent details = nextStarted(cart);
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The product extra is JSON that carries the cart amount of 4 steps, so the details screen
        // opens with the current quantity.
        assertTrue(details.getStringExtra("product").contains("\"amount\":4"));
    }

    @Test
    public void anEmptyCartHidesTheOrderArea() {
        // No item is posted for sara here, so the screen has an empty cart to show.
        logInAs("sara", 5);
        Activity cart = start(CartActivity.class, new Intent(context, CartActivity.class)).get();
        await("total", () -> text(cart, R.id.total).equals("0.0"));
        assertEquals(View.GONE, cart.findViewById(R.id.order_area).getVisibility());
    }

    @Test
    public void anAddedAddressIsListedAndChosenForTheOrder() {
        Activity cart = openCart();
        cart.findViewById(R.id.order).performClick();
        Intent asked = nextStarted(cart);
        assertEquals(MyAddressActivity.class.getName(), asked.getComponent().getClassName());
        Activity addresses = start(MyAddressActivity.class, asked).get();
        RecyclerView rows = addresses.findViewById(R.id.recycler_view);
        // amina already has two addresses, so the new one must become the third row.
        await("addresses", () -> rows.getChildCount() == 2);

        ((EditText) addresses.findViewById(R.id.new_address)).setText("  3, rue Didouche  ");
        addresses.findViewById(R.id.add_address).performClick();
        await("the new address", () -> rows.getChildCount() == 3);
        // The row appends the town name after the street text.
        assertTrue(text(rows.getChildAt(2), R.id.address).startsWith("3, rue Didouche, باب الوادي"));
        assertEquals("", text(addresses, R.id.new_address));
        // The backend stores the address under id 3 with the trimmed text, as read back directly
        // from the backend.
        assertTrue(http("GET", "address?lang=ar&username=amina&token=token-amina", null).contains("\"id\":3,\"address\":\"3, rue Didouche\""));

        tap(rows, rows.getChildAt(2).findViewById(R.id.choose_address));
        Intent order = nextStarted(addresses);
        assertEquals(ChooseDeliveryTypeActivity.class.getName(), order.getComponent().getClassName());
        assertTrue(order.getStringExtra("address").contains("\"id\":3,\"address\":\"3, rue Didouche\""));

        // A RESULT_OK from the order flow finishes the address list. Its result code is then
        // forwarded to the cart, which must also finish with RESULT_OK.
        shadowOf(addresses).receiveResult(order, Activity.RESULT_OK, null);
        assertTrue(addresses.isFinishing());
        shadowOf(cart).receiveResult(asked, shadowOf(addresses).getResultCode(), null);
        assertTrue(cart.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
    }
}
