/*
 * Tests the UPI payment screen against the test server. A new user places an unpaid order, and a
 * UPI app package is installed so the screen lists app icons. Tapping the first icon goes through
 * the easy-UPI library's activity. The helper starts that activity from the intent the screen
 * fired, captures the intent it sends to the app, and answers with a chosen "response" string. The
 * Status in that string decides the toast, the status image, and whether the payment is recorded
 * on the order; a network failure and a missing push token are covered as well.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.latestDialog;
import static com.landatia.bcvegcart.TestServer.text;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.placeOrder;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.registerUser;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.signIn;
import static com.landatia.bcvegcart.activity.UserOrdersActivityTest.storedOrder;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.shreyaspatil.easyupipayment.UpiPaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * The package name installed as a UPI app; the library must address its request to this
     * package.
     */
    private static final String GOOGLE_PAY = "com.google.android.apps.nbu.paisa.user";

    /**
     * Set by openPayment and used to build transaction ids and to read the stored order.
     */
    private String orderId;

    /** A new user's unpaid order (2 x Tomato at 40, delivery 20), its payment screen loaded (payment_info). */
    private PaymentActivity openPayment() {
        User user = registerUser();
        // Quantity 2 and delivery "20": 2 × 40 + 20 = 100, the payable total checked below as
        // "100.00".
        orderId = placeOrder(user, 2, "20", "0");
        signIn(user);
        PackageInfo upiApp = new PackageInfo();
        upiApp.packageName = GOOGLE_PAY;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(upiApp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("oid", orderId);
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        LinearLayout icons = pay.findViewById(R.id.lm3);
        // The screen loads asynchronously; once the icon row holds 3 children, the total and order
        // id are expected to be set.
        TestServer.idleUntil(() -> icons.getChildCount() == 3);
        assertEquals("100.00", text(pay, R.id.totalpayble));
        assertEquals(orderId, text(pay, R.id.orderIdtxt));
        return pay;
    }

    /** Taps the first UPI app (Google Pay) and lets it answer with the given "response" text. */
    private static Uri payWithFirstApp(PaymentActivity pay, String response) {
        LinearLayout icons = pay.findViewById(R.id.lm3);
        // The click target is the image inside the first icon row child, not the row itself.
        icons.getChildAt(0).findViewById(R.id.imageView).performClick();
        Intent start = shadowOf(pay).getNextStartedActivity();
        // The intent the screen fired is replayed into a Robolectric-built library activity, which
        // in turn starts the UPI app for result.
        UpiPaymentActivity upi = Robolectric.buildActivity(UpiPaymentActivity.class, start).setup().get();
        ShadowActivity.IntentForResult sent = shadowOf(upi).getNextStartedActivityForResult();
        assertEquals(GOOGLE_PAY, sent.intent.getPackage());
        // Answers as the UPI app would, with RESULT_OK and a "response" extra; the library parses
        // it and reports to the payment screen.
        shadowOf(upi).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("response", response));
        // Returns the upi: URI sent to the app so that callers can check the amount and the payee.
        return sent.intent.getData();
    }

    private static int statusImage(PaymentActivity pay) {
        // Reads which drawable resource the status image was created from, such as
        // R.drawable.ic_success.
        return shadowOf(((ImageView) pay.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aSuccessfulUpiPaymentIsRecordedOnTheServerAndReturnsHome() {
        PaymentActivity pay = openPayment();
        // responseCode 00 with Status SUCCESS; the URI carries am=100.00, the total from
        // openPayment.
        Uri upi = payWithFirstApp(pay, "txnId=GPAY" + orderId + "&responseCode=00&Status=SUCCESS&txnRef=REF" + orderId);
        assertEquals("upi", upi.getScheme());
        assertEquals("100.00", upi.getQueryParameter("am"));
        assertEquals("bcvegcart.vja@okaxis", upi.getQueryParameter("pa"));

        // Recording is asynchronous: the test polls until "tranid" holds the txnId, then expects
        // status "1" and paytypel "2".
        TestServer.idleUntil(() -> storedOrder(orderId).getAsJsonObject("more").get("tranid").getAsString().equals("GPAY" + orderId));
        assertEquals("1", storedOrder(orderId).get("status").getAsString());
        assertEquals("2", storedOrder(orderId).get("paytypel").getAsString());
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_success, statusImage(pay));

        // A success dialog follows, and confirming it starts the main screen.
        TestServer.idleUntil(() -> latestDialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaymentTheServerCannotRecordIsShownAndWithoutATokenItIsRecorded() {
        PaymentActivity pay = openPayment();
        TestServer.get().setDown(true);
        try {
            payWithFirstApp(pay, "txnId=D" + orderId + "&responseCode=00&Status=SUCCESS&txnRef=R");
            // If the server cannot record the payment, the screen shows the network-error dialog.
            assertEquals(pay.getString(R.string.networkerrorstr), TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
        } finally {
            TestServer.get().setDown(false);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("ftoken").commit();
        // A second screen for the same order, built from the first one's intent with no push token
        // stored, records the payment.
        PaymentActivity again = Robolectric.buildActivity(PaymentActivity.class, pay.getIntent()).setup().get();
        LinearLayout icons = again.findViewById(R.id.lm3);
        TestServer.idleUntil(() -> icons.getChildCount() == 3);
        payWithFirstApp(again, "txnId=GPAY" + orderId + "&responseCode=00&Status=SUCCESS&txnRef=REF" + orderId);
        TestServer.idleUntil(() -> storedOrder(orderId).getAsJsonObject("more").get("tranid").getAsString().equals("GPAY" + orderId));
    }

    @Test
    public void failedAndSubmittedPaymentsShowTheirStateAndRecordNothing() {
        PaymentActivity pay = openPayment();
        // FAILURE shows "Failed" with the failed image; SUBMITTED shows a pending toast with the
        // success image.
        payWithFirstApp(pay, "txnId=F" + orderId + "&responseCode=ZM&Status=FAILURE&txnRef=R");
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_failed, statusImage(pay));
        payWithFirstApp(pay, "txnId=S" + orderId + "&responseCode=00&Status=SUBMITTED&txnRef=R");
        assertEquals("Pending | Submitted", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_success, statusImage(pay));
        // The looper runs so that any request would have been handled before checking that the
        // order is still status "0" with an empty "tranid".
        ShadowLooper.idleMainLooper();
        assertEquals("0", storedOrder(orderId).get("status").getAsString());
        assertEquals("", storedOrder(orderId).getAsJsonObject("more").get("tranid").getAsString());
    }
}
