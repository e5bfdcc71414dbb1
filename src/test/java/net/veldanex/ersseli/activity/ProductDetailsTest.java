package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProductDetailsTest extends AppTest {

    @Before
    public void logIn() {
        logInAs("amina", 1);
    }

    /** The screen as ProductsListActivity opens it: the product of its grid as JSON in `product`. */
    private Activity open(int id) {
        List<Product> grid = new Gson().fromJson(http("GET", "product?lang=ar&category=1&username=amina&token=token-amina&town=1", null),
                new TypeToken<List<Product>>() {}.getType());
        for (Product p : grid)
            if (p.getId() == id)
                return start(ProductDetailsActivity.class, new Intent(context, ProductDetailsActivity.class).putExtra("product", new Gson().toJson(p))).get();
        throw new AssertionError("no product " + id);
    }

    private String atBackend(int product) {
        return http("GET", "product_amount?username=amina&token=token-amina&town=1&product=" + product, null);
    }

    private void press(Activity a, int button, String shown, int steps) {
        View b = a.findViewById(button);
        await("enabled button", b::isEnabled);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("amount " + steps + " at the backend", () -> atBackend(1).equals(String.valueOf(steps)));
        await("amount shown", () -> text(a, R.id.product_amount).equals(shown));
    }

    @Test
    public void addMinusAndDeleteChangeTheCart() {
        Activity details = open(1);
        assertEquals("300.0", text(details, R.id.product_price));
        assertEquals("1.0", text(details, R.id.product_min_amount));
        await("amount", () -> text(details, R.id.product_amount).equals("0.0"));
        press(details, R.id.product_add, "1.0", 2);
        press(details, R.id.product_add, "1.5", 3);
        press(details, R.id.product_sub, "1.0", 2);
        press(details, R.id.product_sub, "0.0", 0);
        press(details, R.id.product_add, "1.0", 2);
        press(details, R.id.product_delete, "0.0", 0);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    /** Taps the suggestion showing the product and waits for the screen to reload with it. */
    private void tapSuggested(Activity a, int id) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        await("suggestions", () -> list.getAdapter() != null && list.getChildCount() > 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.product_name);
            if (name.getText().toString().equals(productName(id))) {
                RecyclerView.Adapter<?> before = list.getAdapter();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps 40-300 ms apart make a double tap
                tap(list, list.getChildAt(i));
                await("reload", () -> list.getAdapter() != before);
                return;
            }
        }
        throw new AssertionError("product " + id + " not suggested");
    }

    private static String productName(int id) {
        return id == 2 ? "تفاح أخضر" : "طماطم";
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void aSuggestedProductReloadsTheScreenWithItsTitleAndViews() {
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
}
