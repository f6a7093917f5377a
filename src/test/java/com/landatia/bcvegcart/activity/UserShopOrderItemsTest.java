/*
 * Robolectric tests of the order-detail screen for an order that has been paid, built on the
 * helpers of UserOrdersActivityTest. A fresh user registers, places and pays an order, then signs
 * in and taps the order in the order list, and the intent from that tap builds the screen. One
 * test checks the item line, the totals, the status and the query button's hand-off to
 * ContactusActivity. The other test checks cancelling, using the cancel steps of
 * UserOrderItemsTest. The orderId field carries the placed order's id from openPaidOrder to the
 * assertions, so openPaidOrder must run first in each test.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.text;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.openOrders;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.payOrder;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.placeOrder;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.registerUser;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.signIn;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.tapOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import app.models.User;

import com.landatia.bcvegcart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserShopOrderItemsTest {

    /**
     * Set by openPaidOrder, then compared with the "oid" extra and used to cancel that order.
     */
    private String orderId;

    /** A new user's order (3 x Tomato at 40, delivery 20) paid by UPI (status "1"), opened from the order list. */
    private UserShopOrderItems openPaidOrder() {
        User user = registerUser();
        orderId = placeOrder(user, 3, "20", "0");
        payOrder(user, orderId);
        signIn(user);
        Intent open = tapOrder(openOrders(1), 0);
        // Fails early if the tapped order does not route to UserShopOrderItems, so a wrong target
        // shows up here and not as a missing view.
        assertEquals(UserShopOrderItems.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(UserShopOrderItems.class, open).setup().get();
    }

    @Test
    public void showsThePaidOrderAndItsQueryOpensContactUsWithTheOrderId() {
        UserShopOrderItems screen = openPaidOrder();
        LinearLayout items = screen.findViewById(R.id.addynamc);
        assertEquals(1, items.getChildCount());
        assertEquals("Tomato", text(items.getChildAt(0), R.id.product_cart_code));
        // Worked totals: 3 x 40.00 gives the subtotal 120.00, and adding the 20.00 delivery charge
        // gives 140.00, with the discount line hidden.
        assertEquals("3 (kgs) x 40.00", text(items.getChildAt(0), R.id.qtyprice));
        assertEquals("₹120.00", text(items.getChildAt(0), R.id.subtotal));
        assertEquals("₹20.00", text(screen, R.id.datedeliverycharge));
        assertEquals(View.GONE, screen.findViewById(R.id.discounttxt1).getVisibility());
        assertEquals("140.00", text(screen, R.id.tprice));
        assertEquals("Order confirmed", text(screen, R.id.status));
        // A paid order shows no pay-online button.
        assertEquals(View.GONE, screen.findViewById(R.id.payonline).getVisibility());

        screen.findViewById(R.id.querybtn).performClick();
        // getNextStartedActivity returns the intent recorded by the click without launching the
        // contact screen.
        Intent query = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactusActivity.class.getName(), query.getComponent().getClassName());
        assertEquals(orderId, query.getStringExtra("oid"));
    }

    @Test
    public void cancellingNeedsAReasonAndCancelsThePaidOrderOnTheServer() {
        // A one-element array lets the lambda passed to atNoon hand the screen back, since a
        // lambda cannot assign a local variable.
        UserShopOrderItems[] screen = new UserShopOrderItems[1];
        UserOrderItemsTest.atNoon(() -> screen[0] = openPaidOrder());
        // Under atNoon, the order time shown on the date line ends in 12:05 PM.
        assertTrue(text(screen[0], R.id.date).endsWith("12:05 PM"));
        // The cancel steps that follow run with no "ftoken" stored in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("ftoken").commit();
        // A cancel attempt while the server is down comes first, then a real cancel with a reason
        // for this orderId.
        UserOrderItemsTest.cancelWhileServerDown(screen[0].findViewById(R.id.cancelbtn));
        UserOrderItemsTest.cancelWithReason(screen[0].findViewById(R.id.cancelbtn), orderId);
        assertEquals("Order cancelled", text(screen[0], R.id.status));
        // Once cancelled, the cancel button is hidden.
        assertEquals(View.GONE, screen[0].findViewById(R.id.cancelbtn).getVisibility());
    }
}
