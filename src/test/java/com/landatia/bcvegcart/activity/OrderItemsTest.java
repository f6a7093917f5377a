/*
 * Checks the staff order screen and what its actions show on the customer's order details. The
 * UserOrdersActivityTest helpers register a user, place orders on the test server, sign in and
 * open the order list. The staff screen is given the same "order" extra that the list puts on its
 * intent. Its deliver and cancel buttons each sit behind a confirm dialog and change the order's
 * status on the server, which the test polls through storedOrder. The customer detail screens are
 * then built from the list's intents to check what each status shows.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.latestDialog;
import static com.landatia.bcvegcart.TestServer.text;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.openOrders;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.placeOrder;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.registerUser;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.signIn;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.storedOrder;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.tapOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderItemsTest {

    /** Nothing in the app starts the staff screen: it gets the order as the order list hands it over. */
    private static OrderItems openStaffScreen(UserOrdersActivity list, int position) {
        // tapOrder returns the intent the list would start; only its "order" string extra is
        // copied onto an intent for the staff activity.
        String order = tapOrder(list, position).getStringExtra("order");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderItems.class).putExtra("order", order);
        return Robolectric.buildActivity(OrderItems.class, intent).setup().get();
    }

    @Test
    public void staffDeliverAnOrderAndCancelAnotherWithAReason() {
        User user = registerUser();
        // Quantity 1 with delivery "20"; the staff item row later shows that quantity.
        String delivered = placeOrder(user, 1, "20", "0");
        String cancelled = placeOrder(user, 2, "20", "0");
        signIn(user);
        // In the list, position 1 is the order placed first and position 0 the later one, as the
        // title check below confirms.
        UserOrdersActivity list = openOrders(2);
        // The push token is removed after sign-in, so the staff requests run without one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("ftoken").commit();

        OrderItems staff = openStaffScreen(list, 1);
        assertEquals(storedOrder(delivered).get("dummyoid").getAsString() + " Order", staff.getSupportActionBar().getTitle().toString());
        assertEquals("Pending", text(staff, R.id.status));
        // The first dynamic item row shows the quantity followed by a unit label.
        assertEquals("1 (కేజి)", text(((LinearLayout) staff.findViewById(R.id.addynamc)).getChildAt(0), R.id.qtyprice));
        // the server cannot be reached: the loading dialog closes and the staff is told
        TestServer.get().setDown(true);
        try {
            staff.findViewById(R.id.deliverbtn).performClick();
            // Confirming the deliver dialog sends the request, which fails here and raises the
            // network-error dialog.
            latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
            assertEquals(staff.getString(R.string.networkerrorstr), TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
            UserOrderItemsTest.assertNoLoadingShown();
        } finally {
            TestServer.get().setDown(false);
        }
        staff.findViewById(R.id.deliverbtn).performClick();
        latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Delivery is stored as status "2"; the looper runs until the server's copy shows it.
        TestServer.idleUntil(() -> storedOrder(delivered).get("status").getAsString().equals("2"));

        staff = openStaffScreen(list, 0);
        staff.findViewById(R.id.cancelbtn).performClick();
        // Cancelling takes two dialogs: a confirm, then, after the looper runs, one with a text
        // field for the reason.
        latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // editIn finds the reason field in the latest dialog's view tree; its confirm sends the
        // reason with the cancel.
        UserOrderItemsTest.editIn(latestDialog().getWindow().getDecorView()).setText("Out of stock");
        latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        TestServer.idleUntil(() -> storedOrder(cancelled).get("status").getAsString().equals("3"));
        // Cancel is status "3", and the typed reason is stored under "more".
        assertEquals("Out of stock", storedOrder(cancelled).getAsJsonObject("more").get("reason").getAsString());

        // the customer's details: a cancel row with its date for the cancelled order only
        list = openOrders(2);
        UserShopOrderItems details = Robolectric.buildActivity(UserShopOrderItems.class, tapOrder(list, 1)).setup().get();
        assertEquals("Order delivered", text(details, R.id.status));
        // The cancel-date row is hidden for the delivered order.
        assertEquals(View.GONE, details.findViewById(R.id.hidestatdate).getVisibility());
        details = Robolectric.buildActivity(UserShopOrderItems.class, tapOrder(list, 0)).setup().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.hidestatdate).getVisibility());
        // For the cancelled order the row shows the server's "statusdate" run through the screen's
        // own formatDate, and it must not be empty.
        assertEquals(UserShopOrderItems.formatDate(storedOrder(cancelled).get("statusdate").getAsString()), text(details, R.id.cancelstatus));
        assertFalse(text(details, R.id.cancelstatus).isEmpty());
    }
}
