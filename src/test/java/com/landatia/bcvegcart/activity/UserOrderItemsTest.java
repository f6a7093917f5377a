/*
 * Robolectric tests of UserOrderItems, the screen for one order, opened the real way by tapping
 * the only row of a new user's order list. The order and user come from the fixtures of
 * UserOrdersActivityTest. The static helpers here are shared with other order tests:
 * cancelWithReason, cancelWhileServerDown, assertNoLoadingShown and atNoon. cancelWithReason walks
 * the cancel dialogs. cancelWhileServerDown repeats them with the server down.
 * assertNoLoadingShown checks no progress dialog is left. atNoon fixes the server clock while an
 * order is placed. The tests check the shown totals, dates and status, cancelling, and the
 * pay-online route.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserOrderItemsTest {

    /** A new user's open order (2 x Tomato at 40, delivery 20, discount 15) opened from the order list. */
    private String orderId;

    /**
     * The order is placed over HTTP before signing in, and the list must show exactly one row for
     * the new user. The intent built by tapping it is then used to build the screen, so the
     * "order" extra is the list's own.
     */
    private UserOrderItems openNewOrder() {
        User user = registerUser();
        orderId = placeOrder(user, 2, "20", "15");
        signIn(user);
        Intent open = tapOrder(openOrders(1), 0);
        assertEquals(UserOrderItems.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(UserOrderItems.class, open).setup().get();
    }

    /**
     * Depth-first search that returns the first EditText under view, or null if none exists.
     */
    static EditText editIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Cancel, confirm, then the reason dialog: an empty reason is refused, a reason cancels the order. */
    static void cancelWithReason(View cancelButton, String orderId) {
        // The status before cancelling is kept to prove that an empty reason changes nothing on
        // the server.
        String before = storedOrder(orderId).get("status").getAsString();
        cancelButton.performClick();
        latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Idling lets the reason dialog that replaces the confirmation dialog be shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        SweetAlertDialog reasonDialog = latestDialog();
        EditText reason = editIn(reasonDialog.getWindow().getDecorView());
        // The first confirm has an empty reason: the dialog must stay open and the stored status
        // must not change.
        reasonDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reasonDialog.isShowing());
        assertEquals(before, storedOrder(orderId).get("status").getAsString());

        reason.setText("Ordered twice");
        reasonDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Status "3" is what a cancelled order holds on the server, and the reason is stored under
        // "more".
        TestServer.idleUntil(() -> storedOrder(orderId).get("status").getAsString().equals("3"));
        assertEquals("Ordered twice", storedOrder(orderId).getAsJsonObject("more").get("reason").getAsString());
        TestServer.idleUntil(() -> latestDialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
    }

    /** Cancel with a reason while the server is down: the loading dialog closes and the user is told. */
    static void cancelWhileServerDown(View cancelButton) {
        // setDown is undone in finally, so a failed assertion does not leave the server down for
        // later steps or tests.
        TestServer.get().setDown(true);
        try {
            cancelButton.performClick();
            latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            editIn(latestDialog().getWindow().getDecorView()).setText("Ordered twice");
            latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
            // awaitDialog waits for an ERROR_TYPE dialog, which must say networkerrorstr; the
            // progress dialog must also be closed.
            assertEquals(cancelButton.getContext().getString(R.string.networkerrorstr), TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
            assertNoLoadingShown();
        } finally {
            TestServer.get().setDown(false);
        }
    }

    static void assertNoLoadingShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The cast runs only for dialogs that are still showing, because && stops at the first
            // false.
            assertFalse(d.isShowing() && ((SweetAlertDialog) d).getAlertType() == SweetAlertDialog.PROGRESS_TYPE);
        }
    }

    /** The server's clock at 12:05 today while the test's order is placed. */
    static void atNoon(Runnable placing) {
        // The fixed clock reads 12:05 today and is set back to the system clock in finally, even
        // if placing fails.
        TestServer.get().setClock(Clock.fixed(LocalDate.now().atTime(12, 5).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        try {
            placing.run();
        } finally {
            TestServer.get().setClock(Clock.systemDefaultZone());
        }
    }

    @Test
    public void aNoonOrderShowsPmAndAFailedOrTokenlessCancelIsHandled() {
        UserOrderItems[] screen = new UserOrderItems[1];
        // An array slot carries the screen out of the lambda that atNoon runs.
        atNoon(() -> screen[0] = openNewOrder());
        // An order placed at 12:05 must show "12:05 PM", which checks the 12-hour format at noon.
        assertTrue(text(screen[0], R.id.date).endsWith("12:05 PM"));
        // The FCM token is removed before both cancels, so each must work without it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("ftoken").commit();
        cancelWhileServerDown(screen[0].findViewById(R.id.cancelbtn));
        cancelWithReason(screen[0].findViewById(R.id.cancelbtn), orderId);
        // After a successful cancel, both the cancel and pay-online buttons are hidden.
        assertEquals(View.GONE, screen[0].findViewById(R.id.cancelbtn).getVisibility());
        assertEquals(View.GONE, screen[0].findViewById(R.id.payonline).getVisibility());
    }

    @Test
    public void showsTheOrdersItemsTotalsDatesAndStatus() {
        UserOrderItems screen = openNewOrder();
        LinearLayout items = screen.findViewById(R.id.addynamc);
        assertEquals(1, items.getChildCount());
        View item = items.getChildAt(0);
        assertEquals("Tomato", text(item, R.id.product_cart_code));
        // Each item line shows unit, unit price and quantity: one 1 kg Tomato at 40, times 2.
        assertEquals("1 kg(₹40.00) x2", text(item, R.id.qtyprice));
        assertEquals("₹80.00", text(item, R.id.subtotal));
        assertEquals("₹20.00", text(screen, R.id.datedeliverycharge));
        assertEquals("₹15.00", text(screen, R.id.discounttxt1));
        // The total is items plus delivery minus discount: 80 + 20 - 15 = 85.00, shown without the
        // currency sign.
        assertEquals("85.00", text(screen, R.id.tprice));
        assertEquals("Order confirmed", text(screen, R.id.status));
        // The shown date must equal formatDate applied to the server's stored date, and must not
        // be empty.
        assertEquals(UserOrderItems.formatDate(storedOrder(orderId).get("date").getAsString()), text(screen, R.id.date));
        assertTrue(!text(screen, R.id.date).isEmpty());
        assertEquals(storedOrder(orderId).get("deliverytime").getAsString(), text(screen, R.id.datedelivery));
        assertEquals("12 Test Street", text(screen, R.id.adress));
    }

    @Test
    public void cancellingNeedsAReasonAndCancelsTheOrderOnTheServer() {
        UserOrderItems screen = openNewOrder();
        cancelWithReason(screen.findViewById(R.id.cancelbtn), orderId);
        assertEquals("Order cancelled", text(screen, R.id.status));
    }

    @Test
    public void payOnlineOpensPaymentForTheOrder() {
        UserOrderItems screen = openNewOrder();
        View payOnline = screen.findViewById(R.id.payonline);
        // On an open order, pay online is shown and the query layout is hidden.
        assertEquals(View.VISIBLE, payOnline.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.query_leyout).getVisibility());
        payOnline.performClick();
        // Pay online asks for confirmation first; the confirm starts PaymentActivity with the
        // order id in "oid".
        latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        Intent payment = shadowOf(screen).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(orderId, payment.getStringExtra("oid"));
    }
}
