/*
 * Walks shop cart checkout end to end against the in-process TestServer. A restaurant's items are
 * added on its item list, the cart opens from the intent that list starts, and placing an order
 * runs through a delivery-charge dialog, an address and payment bottom sheet, the server's
 * delivery check and a UPI payment screen whose result decides whether an order is posted. State
 * is shared through the default preferences (user, login flag, warehouse, area, token), the
 * BaseApplication singleton (config, cart, discount) and the server, whose clock is pinned to noon
 * before each test and restored after. The helpers must run in order: openCart,
 * chooseAddressAndGooglePay, continueToUpiApp, answer.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.latestDialog;
import static com.landatia.bcvegcart.TestServer.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.AuthUser;
import app.models.SavedAddress;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;
import com.shreyaspatil.easyupipayment.UpiPaymentActivity;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopCartActivityTest {

    /**
     * Package name of the UPI app the flow targets; installGooglePay registers it so the pay
     * intent can resolve.
     */
    private static final String GOOGLE_PAY = "com.google.android.apps.nbu.paisa.user";

    @Before
    public void signedInAtNoon() {
        // Server clock pinned to noon today, so time-of-day dependent server answers do not vary
        // with when the suite runs.
        TestServer.get().setClock(Clock.fixed(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        // what NewLoginActivity stores for the seed user 9876543210 (Vijayawada, area 11 Benz Circle)
        SavedAddress address = new SavedAddress();
        address.setId("1");
        address.setAddress("12-4 Eluru Road, Benz Circle");
        address.setLatitude("16.4990");
        address.setLongitude("80.6560");
        // The city field holds the area id "11", the same as cityid below.
        address.setCity("11");
        User user = new User();
        user.setId("1");
        user.setName("Ravi Kumar");
        user.setMobile("9876543210");
        user.setReferralCode("RAVI100");
        user.setAddresses(Collections.singletonList(address));
        AuthUser warehouse = new AuthUser();
        warehouse.setId("1");
        warehouse.setMinOrder("200");
        // Signs the user in: user JSON with one saved address, the login flag, warehouse 1 with
        // minimum order 200, the area and a token.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", new Gson().toJson(user)).putBoolean("isuserlogin", true)
                .putString("warehouse", new Gson().toJson(warehouse)).putString("cityname", "Benz Circle")
                .putString("cityid", "11").putString("ftoken", "t").commit();
        // what MainActivity.onCreate restores from them
        BaseApplication.getInstance().setConfig(warehouse);
        BaseApplication.getInstance().setCityName("Benz Circle");
        BaseApplication.getInstance().setCityId("11");
    }

    @After
    public void resetClock() {
        // Back to the system clock so later tests in the same process see real time.
        TestServer.get().setClock(Clock.systemDefaultZone());
    }

    /** Annapurna Mess from the Restaurants list, 2 Idli and 1 Masala Dosa (140.00) in the cart: its cart screen. */
    private static ShopCartActivity openCart() {
        // Category 104 lists restaurants of warehouse 1; its first row is the shop used
        // throughout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopsRestaurantsActivity.class).putExtra("category", "104");
        ShopsRestaurantsActivity shops = Robolectric.buildActivity(ShopsRestaurantsActivity.class, intent).setup().get();
        RecyclerView shopList = shops.findViewById(R.id.recyclerView);
        // The adapter is set only after the server replies, so rows can be read only once it
        // exists.
        TestServer.idleUntil(() -> shopList.getAdapter() != null);
        row(shopList, 0).performClick();
        ShopItemsActivity items = Robolectric.buildActivity(ShopItemsActivity.class, shadowOf(shops).getNextStartedActivity()).setup().get();
        RecyclerView list = items.findViewById(R.id.recyclerView);
        TestServer.idleUntil(() -> list.getAdapter() != null);
        // Row 0 twice and row 1 once: 2 × 40 + 60 = 140.00 in the cart.
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 1).findViewById(R.id.cart_increment).performClick();
        items.findViewById(R.id.placeorder).performClick();
        // Built from the intent the item list started, so the cart screen gets the same shop
        // extras.
        return Robolectric.buildActivity(ShopCartActivity.class, shadowOf(items).getNextStartedActivity()).setup().get();
    }

    /** Place order, accept the shop's delivery charge: the address sheet, Google Pay and the saved address chosen. */
    private static BottomSheetDialog chooseAddressAndGooglePay(ShopCartActivity cart) {
        cart.findViewById(R.id.placeordernew).performClick();
        // Placing the order first shows the shop's delivery charge of 15; confirming it opens the
        // bottom sheet.
        assertEquals("₹15" + cart.getString(R.string.applydeliverychargestr), latestDialog().getContentText());
        latestDialog().findViewById(R.id.confirm_button).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        LinearLayout icons = sheet.findViewById(R.id.paysico);
        // Three payment icons; the first is the UPI app, payment type 2 as the posted order's
        // paytypel shows.
        assertEquals(3, icons.getChildCount());
        icons.getChildAt(0).findViewById(R.id.imageView).performClick(); // Google Pay (id 2)
        // The first radio button of the rg group is the user's one saved address.
        RadioButton saved = (RadioButton) ((android.widget.RadioGroup) sheet.findViewById(R.id.rg)).getChildAt(0);
        assertEquals("12-4 Eluru Road, Benz Circle", saved.getText().toString());
        saved.performClick();
        return sheet;
    }

    /** Continue in the sheet, the delivery check (shop_delivery_check) answers, continue in its dialog: the UPI app's screen. */
    private static UpiPaymentActivity continueToUpiApp(ShopCartActivity cart, BottomSheetDialog sheet) {
        // The dialog showing before the tap, so the wait below can tell a new dialog from the old
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Cleared so the next started activity read below is the payment screen, not an earlier
        // launch.
        shadowOf(cart).clearNextStartedActivities();
        sheet.findViewById(R.id.placeorderdiolo).performClick();
        // Continuing posts the delivery check; the wait ends when a new NORMAL_TYPE dialog shows
        // its answer.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != before && latestDialog().getAlertType() == SweetAlertDialog.NORMAL_TYPE);
        SweetAlertDialog charge = latestDialog();
        // The charge line reads the charge text, 15.00 and the applied text; the delivery time
        // line must not be empty.
        assertEquals(cart.getString(R.string.delivertchangesstr) + "15.00 " + cart.getString(R.string.appliedstr),
                ((TextView) charge.findViewById(R.id.deliverycharge)).getText().toString());
        assertTrue(((TextView) charge.findViewById(R.id.deliverytimedate)).getText().length() > 0);
        charge.findViewById(R.id.confirm_button).performClick();
        // Confirming the charge starts UpiPaymentActivity, built here so the pay intent it
        // launches can be answered.
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(UpiPaymentActivity.class.getName(), pay.getComponent().getClassName());
        return Robolectric.buildActivity(UpiPaymentActivity.class, pay).setup().get();
    }

    private static void installGooglePay() {
        PackageInfo app = new PackageInfo();
        app.packageName = GOOGLE_PAY;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = GOOGLE_PAY;
        // Registered with the shadow package manager; without it the pay intent has no app and the
        // payment cannot start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** The UPI app answers the pay intent it was sent ("response" null: it returned nothing). */
    private static Intent answer(UpiPaymentActivity upi, String response) {
        // The intent UpiPaymentActivity launched for a result; returning RESULT_OK with a
        // "response" extra stands for the UPI app replying, and null data for no reply.
        Intent payIntent = shadowOf(upi).getNextStartedActivityForResult().intent;
        shadowOf(upi).receiveResult(payIntent, Activity.RESULT_OK, response == null ? null : new Intent().putExtra("response", response));
        return payIntent;
    }

    private static JsonObject orderWithTransaction(String tranId) {
        // Scans the server's orders for more.tranid equal to tranId; null while none is posted,
        // which lets callers poll.
        for (JsonElement o : TestServer.get().dump().getAsJsonArray("orders")) {
            if (tranId.equals(o.getAsJsonObject().getAsJsonObject("more").get("tranid").getAsString())) return o.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void couponThenUpiSuccessPlacesTheOrderWithTheTransactionId() {
        installGooglePay();
        ShopCartActivity cart = openCart();
        // Opened with 2 of the first dish and 1 of the second.
        assertEquals("Total: ₹140.00", ((TextView) cart.findViewById(R.id.cart_total)).getText().toString());
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // plus in the cart: 3 Idli, 3 Masala Dosa -> 300.00
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 1).findViewById(R.id.cart_increment).performClick();
        row(list, 1).findViewById(R.id.cart_increment).performClick();
        assertEquals("3", ((TextView) row(list, 1).findViewById(R.id.cart_product_quantity_tv)).getText().toString());
        assertEquals("Total: ₹300.00", ((TextView) cart.findViewById(R.id.cart_total)).getText().toString());

        // FEAST15 (this shop only): 15% of 300
        cart.findViewById(R.id.icoupon).performClick();
        ((EditText) latestDialog().findViewById(R.id.copondostr)).setText("FEAST15");
        // The code is checked by the server; a SUCCESS_TYPE dialog signals it, after which the
        // stored discount is 15% of 300 = 45.
        latestDialog().findViewById(R.id.confirm_button).performClick();
        TestServer.idleUntil(() -> latestDialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        assertEquals(45.0, BaseApplication.getInstance().getDiscount(), 0.001);

        UpiPaymentActivity upi = continueToUpiApp(cart, chooseAddressAndGooglePay(cart));
        // nanoTime makes the id unique in the run, so orderWithTransaction finds this order and
        // not one from another test on the shared server.
        String tranId = "GPAY" + System.nanoTime();
        Intent payIntent = answer(upi, "txnId=" + tranId + "&responseCode=00&Status=SUCCESS&txnRef=R1");
        // The pay intent targets the installed package and carries payee and amount as the query
        // parameters pa and am.
        assertEquals(GOOGLE_PAY, payIntent.getPackage());
        Uri link = payIntent.getData();
        assertEquals("annapurna.mess@okicici", link.getQueryParameter("pa"));
        assertEquals("270.00", link.getQueryParameter("am")); // cart 300 + delivery 15 - coupon 45
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        // Posting is asynchronous: wait until the server holds the order and the success dialog
        // shows.
        TestServer.idleUntil(() -> orderWithTransaction(tranId) != null && latestDialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        JsonObject order = orderWithTransaction(tranId);
        // The order keeps the item price 300 with delivery charge and discount as separate fields,
        // shop 301, payment type 2 and coupon 3; the cart is then empty.
        assertEquals("301", order.get("shopid").getAsString());
        assertEquals("2", order.get("paytypel").getAsString());
        assertEquals("300", order.get("price").getAsString());
        assertEquals("15", order.get("delcharge").getAsString());
        assertEquals("45", order.get("discount").getAsString());
        assertEquals("3", order.getAsJsonObject("more").get("coupon").getAsString());
        assertEquals(2, order.getAsJsonArray("items").size());
        assertEquals(0, BaseApplication.getInstance().getCartCount());
        assertEquals(0, BaseApplication.getInstance().getCartItems().size());

        shadowOf(cart).clearNextStartedActivities();
        // Confirming the success dialog starts MainActivity and finishes the cart.
        latestDialog().findViewById(R.id.confirm_button).performClick();
        Intent home = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void failedPendingOrCancelledPaymentPlacesNothingAndMinusEmptiesTheCart() {
        installGooglePay();
        ShopCartActivity cart = openCart();
        BottomSheetDialog sheet = chooseAddressAndGooglePay(cart);
        // Order count before paying; none of the three outcomes below may change it.
        int ordersBefore = TestServer.get().dump().getAsJsonArray("orders").size();

        // Each pair is a UPI response and the toast it must produce: FAILURE, SUBMITTED, and no
        // response. The same sheet is reused for every attempt.
        String[][] answers = {{"txnId=F" + System.nanoTime() + "&responseCode=ZD&Status=FAILURE&txnRef=R2", "Failed"},
                {"txnId=P" + System.nanoTime() + "&responseCode=00&Status=SUBMITTED&txnRef=R3", "Pending | Submitted"},
                {null, "Cancelled by user"}};
        for (String[] a : answers) {
            answer(continueToUpiApp(cart, sheet), a[0]);
            assertEquals(a[1], ShadowToast.getTextOfLatestToast());
            // Runs pending main-thread work, so a wrongly started post would be counted below.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(ordersBefore, TestServer.get().dump().getAsJsonArray("orders").size());
        }
        // Both cart lines are still there after the three failed payments.
        assertEquals(2, BaseApplication.getInstance().getCartCount());

        // the cart stays as it was; minus down to nothing goes home
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        // Minus on the second dish at quantity 1 removes its line, leaving 2 × 40 = 80.
        row(list, 1).findViewById(R.id.cart_decrement).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Total: ₹80.00", ((TextView) cart.findViewById(R.id.cart_total)).getText().toString());
        // Two more minuses take the first dish from 2 to 0; the last empties the cart and starts
        // MainActivity.
        row(list, 0).findViewById(R.id.cart_decrement).performClick();
        shadowOf(cart).clearNextStartedActivities();
        row(list, 0).findViewById(R.id.cart_decrement).performClick();
        assertEquals(0, BaseApplication.getInstance().getCartCount());
        assertEquals(MainActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aMissingUpiAppOrAFailedSubmitIsShownAndPayingAgainSendsEachItemOnce() {
        // This test runs with no ftoken stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("ftoken").commit();
        ShopCartActivity cart = openCart();
        BaseApplication.getInstance().setConfig(null); // the system reopens the cart in a new process
        // Rebuilt from the same intent while BaseApplication has no config, so the screen restores
        // what it needs for the whole flow below.
        cart = Robolectric.buildActivity(ShopCartActivity.class, cart.getIntent()).setup().get();
        BottomSheetDialog sheet = chooseAddressAndGooglePay(cart);
        // Google Pay not installed: the payment cannot start, the loading dialog closes
        Dialog before = ShadowDialog.getLatestDialog();
        // No app can take the pay intent yet: confirming the charge shows an Error toast and the
        // progress dialog is dismissed.
        sheet.findViewById(R.id.placeorderdiolo).performClick();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != before && latestDialog().getAlertType() == SweetAlertDialog.NORMAL_TYPE);
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, latestDialog().getAlertType());
        assertFalse(latestDialog().isShowing());

        // paid, but the order cannot reach the server: the user is told
        installGooglePay();
        UpiPaymentActivity upi = continueToUpiApp(cart, sheet);
        // The server goes down after the UPI screen starts, so only the order post fails; finally
        // brings it back even when an assertion fails.
        TestServer.get().setDown(true);
        try {
            answer(upi, "txnId=GPAY" + System.nanoTime() + "&responseCode=00&Status=SUCCESS&txnRef=R4");
            // awaitDialog waits for an ERROR_TYPE dialog; its text must be the network error
            // string.
            assertEquals(cart.getString(R.string.networkerrorstr), TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
        } finally {
            TestServer.get().setDown(false);
        }
        // paid again: the order holds each cart line once
        String tranId = "GPAY" + System.nanoTime();
        // A second successful payment after the failed post must send two items, one per cart
        // line, with nothing left over from the earlier attempt.
        answer(continueToUpiApp(cart, sheet), "txnId=" + tranId + "&responseCode=00&Status=SUCCESS&txnRef=R5");
        TestServer.idleUntil(() -> orderWithTransaction(tranId) != null);
        assertEquals(2, orderWithTransaction(tranId).getAsJsonArray("items").size());
    }

    @Test
    public void placingAnOrderSignedOutLeadsToLogin() {
        ShopCartActivity cart = openCart();
        // Signed out after the cart was opened; the rebuilt screen reads the flag at creation and
        // hides the coupon entry.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isuserlogin", false).commit();
        cart = Robolectric.buildActivity(ShopCartActivity.class, cart.getIntent()).setup().get();
        assertEquals(View.GONE, cart.findViewById(R.id.icoupon).getVisibility());
        cart.findViewById(R.id.placeordernew).performClick();
        assertEquals(cart.getString(R.string.enteryouraccountstr), latestDialog().getContentText());
        // Confirming the sign-in prompt opens NewLoginActivity and clears the cart.
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(NewLoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, BaseApplication.getInstance().getCartCount());
        assertEquals(0, BaseApplication.getInstance().getCartItems().size());
    }
}
