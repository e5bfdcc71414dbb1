/*
 * Checks CartManager against the backend: the product badge is visible only for a product in the
 * cart, and a cart total whose body is not JSON is skipped so that a later valid answer still
 * shows. badgeOf() knows the answer has been applied by counting setVisibility calls, since
 * getProductBadge hides the icon first and sets it again once the answer arrives.
 */
package net.veldanex.ersseli.helper;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import net.veldanex.ersseli.AppTest;

import static org.junit.Assert.assertEquals;

public class CartManagerTest extends AppTest {

    /** The icon after getProductBadge has answered (it hides the icon first, then sets it from the answer). */
    private int badgeOf(CartManager cart, int product) {
        // An array so the anonymous class and the wait lambda can change the same counter.
        int[] sets = {0};
        ImageView icon = new ImageView(context) {
            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                sets[0]++;
            }
        };
        icon.setVisibility(View.VISIBLE);
        // Reset after the setup call, so only getProductBadge's two calls are counted.
        sets[0] = 0;
        cart.getProductBadge(product, icon);
        await("the badge answer", () -> sets[0] == 2);
        return icon.getVisibility();
    }

    @Test
    public void productBadgeShownOnlyForAProductInTheCart() {
        logInAs("amina", 1);
        // Product 1 is put in the cart directly through the backend, amount 2; product 2 is not
        // added, so its badge must stay hidden.
        http("POST", "cart", "username=amina&token=token-amina&town=1&product=1&amount=2");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CartManager cart = new CartManager(activity, activity);
        assertEquals(View.VISIBLE, badgeOf(cart, 1));
        assertEquals(View.GONE, badgeOf(cart, 2));
    }

    @Test
    public void aCartTotalThatIsNotJsonIsPassedOverAndTheNextOneShows() {
        logInAs("amina", 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CartManager cart = new CartManager(activity, activity);
        TextView total = new TextView(activity);
        for (String body : new String[]{"", "<html>busy</html>"}) {
            List<String> calls = answerEveryCall(200, body);
            cart.getCartTotal(total, null);
            // Each empty or HTML body is answered once; the wait only needs the call to have
            // happened, and the loop then goes on.
            await("the answer", () -> calls.size() == 1);
        }
        answerEveryCall(200, "{\"totalPrice\":12.5}");
        cart.getCartTotal(total, null);
        // The total shows the totalPrice of the valid answer, so the earlier bad bodies did not
        // stop later updates.
        await("the total", () -> "12.5".equals(total.getText().toString()));
    }
}
