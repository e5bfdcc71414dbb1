package net.veldanex.ersseli.helper;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.veldanex.ersseli.AppTest;

import static org.junit.Assert.assertEquals;

public class CartManagerTest extends AppTest {

    /** The icon after getProductBadge has answered (it hides the icon first, then sets it from the answer). */
    private int badgeOf(CartManager cart, int product) {
        int[] sets = {0};
        ImageView icon = new ImageView(context) {
            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                sets[0]++;
            }
        };
        icon.setVisibility(View.VISIBLE);
        sets[0] = 0;
        cart.getProductBadge(product, icon);
        await("the badge answer", () -> sets[0] == 2);
        return icon.getVisibility();
    }

    @Test
    public void productBadgeShownOnlyForAProductInTheCart() {
        logInAs("amina", 1);
        http("POST", "cart", "username=amina&token=token-amina&town=1&product=1&amount=2");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CartManager cart = new CartManager(activity, activity);
        assertEquals(View.VISIBLE, badgeOf(cart, 1));
        assertEquals(View.GONE, badgeOf(cart, 2));
    }
}
