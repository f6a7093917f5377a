/*
 * Drives CartActivity end to end in Robolectric against the in-process shop server from
 * TestServer. Each test registers and stores a customer, or leaves one signed out, then fills the
 * cart by opening a FlowerVegActivity category and tapping its rows, and replays that screen's
 * cart intent into a new CartActivity. Coupons, the minimum-order delivery notice, the address
 * bottom sheet and the order dialogs are then worked through by clicking buttons and idling the
 * main looper, where Volley delivers answers. Results are checked against screen texts,
 * BaseApplication's cart state and the server's dump of orders and users. setUp has to run before
 * any helper, because TestServer.get() starts the server and cancels requests left by the previous
 * test's application.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.awaitDialog;
import static com.landatia.bcvegcart.TestServer.latestDialog;
import static com.landatia.bcvegcart.TestServer.post;
import static com.landatia.bcvegcart.TestServer.register;
import static com.landatia.bcvegcart.TestServer.text;
import static com.landatia.bcvegcart.TestServer.userOf;
import static com.landatia.bcvegcart.activity.FlowerVegActivityTest.addWithVariant;
import static com.landatia.bcvegcart.activity.FlowerVegActivityTest.list;
import static com.landatia.bcvegcart.activity.FlowerVegActivityTest.row;
import static com.landatia.bcvegcart.activity.FlowerVegActivityTest.tap;
import static com.landatia.bcvegcart.activity.FlowerVegActivityTest.variants;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.models.AuthUser;
import app.models.DeliveryCharge;
import app.models.OrderItem;
import app.models.SavedAddress;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.loginext.easylocationpicker.LocationPickerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    /**
     * The Robolectric application and its default preferences, fetched again in setUp for each
     * test; signIn writes the stored sign-in through prefs, and simulateFix reaches the
     * LocationManager through app.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Called first so the server is running and the previous test's queued requests cannot
        // deliver into this test's screens.
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test starts with an "ftoken" preference present;
        // signedInUserWithCouponOrdersToSavedAddress removes it to order without one.
        prefs.edit().putString("ftoken", "t").commit();
        // Location and storage permissions are granted up front so nothing waits on a prompt;
        // newAddressIsCheckedAtItsPlaceAndNeedsOne later denies the two location ones to reach its
        // no-position path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private User signIn(String mobile) {
        // The default customer is served by the first warehouse in login's list, in area 11, with
        // the saved address at 16.51, 80.64.
        return signIn(mobile, 0, "11", "16.5100", "80.6400");
    }

    /**
     * A new customer of the warehouse (index in login's list) and area, registered at the server (login,
     * verify_otp) with an address there, then stored as NewLoginActivity stores a sign-in and restored as
     * MainActivity restores it.
     */
    private User signIn(String mobile, int warehouseIndex, String area, String lat, String lng) {
        // login's "data" lists warehouses. The entry at warehouseIndex supplies the id sent as
        // "whid", the minimum order and the per-area "city" charges, and an index past the list's
        // end throws.
        JsonObject whData = post("login", "email", mobile).getAsJsonArray("data").get(warehouseIndex).getAsJsonObject();
        // The extra fields override register's default whid and whcyid and add clati and clongi,
        // so the saved address lies at lat, lng in the chosen area. userOf then turns verify_otp's
        // data into the User.
        User user = userOf(register(mobile, "Lakshmi", "7-1 Ring Road", "", "whid", whData.get("id").getAsString(), "whcyid", area,
                "clati", lat, "clongi", lng));
        // The warehouse config is rebuilt from the login entry: its id, its minimum order and one
        // DeliveryCharge per area, all kept as strings.
        AuthUser warehouse = new AuthUser();
        warehouse.setId(whData.get("id").getAsString());
        warehouse.setMinOrder(whData.get("minorder").getAsString());
        List<DeliveryCharge> charges = new ArrayList<>();
        for (JsonElement e : whData.getAsJsonArray("city")) {
            DeliveryCharge d = new DeliveryCharge();
            d.setId(e.getAsJsonObject().get("id").getAsString());
            d.setCharge(e.getAsJsonObject().get("charge").getAsString());
            charges.add(d);
        }
        warehouse.setDeliveryCharges(charges);
        // The same state goes both into preferences ("user", "isuserlogin", "warehouse", "cityid")
        // and into BaseApplication's config and city id, so the stored and in-memory views agree
        // when the cart opens.
        TestServer.signIn(user);
        prefs.edit().putString("warehouse", new Gson().toJson(warehouse)).putString("cityid", area).commit();
        BaseApplication.getInstance().setConfig(warehouse);
        BaseApplication.getInstance().setCityId(area);
        return user;
    }

    private static CartActivity cartOf(int... positionVariantPlus) {
        // Category "101" is the default, and the numbers come in threes, one triple per item.
        return cartOf("101", positionVariantPlus);
    }

    /** The category opened, the items added (position, variant, plus taps), then its cart button. */
    private static CartActivity cartOf(String category, int... positionVariantPlus) {
        ActivityController<FlowerVegActivity> controller = FlowerVegActivityTest.open(category);
        FlowerVegActivity veg = controller.get();
        RecyclerView list = list(veg);
        // Rows exist only once the category's list has come back from the server, so the helper
        // waits for a non-empty adapter before tapping.
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Each triple is (position, variant, plus taps). For example (0, 0, 4) adds row 0 in
        // variant 0 through addWithVariant and then taps plus four times, five in all. A length
        // that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < positionVariantPlus.length; i += 3) {
            addWithVariant(list, positionVariantPlus[i], positionVariantPlus[i + 1]);
            for (int p = 0; p < positionVariantPlus[i + 2]; p++) tap(row(list, positionVariantPlus[i]), R.id.cart_increment);
        }
        // ordersdetails is the cart button. The intent it starts is captured, the category screen
        // is paused and stopped as leaving it would, and CartActivity is built from that same
        // intent.
        veg.findViewById(R.id.ordersdetails).performClick();
        Intent intent = shadowOf(veg).getNextStartedActivity();
        controller.pause().stop();
        return Robolectric.buildActivity(CartActivity.class, intent).setup().get();
    }

    private static void confirm(SweetAlertDialog d) {
        // Idling after the click lets the confirm listener and anything it posts run before the
        // next assertion. It does not wait for network answers; awaitDialog or idleUntil do that.
        d.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String total(Activity a) {
        // The total is read through the window's decor view rather than the activity's content.
        return text(a.getWindow().getDecorView(), R.id.cart_total);
    }

    private static void coupon(CartActivity cart, String code) {
        // The code is typed into the coupon dialog's copondostr field and confirmed. The server's
        // verdict arrives as a later dialog, which each caller awaits.
        cart.findViewById(R.id.icoupon).performClick();
        SweetAlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.copondostr)).setText(code);
        confirm(d);
    }

    private static JsonObject orderOf(User user) {
        // Scans every order in the server dump and keeps the last one whose more.userid is this
        // user's id, so it returns null when the user has placed none.
        JsonObject found = null;
        for (JsonElement o : TestServer.get().dump().getAsJsonArray("orders")) {
            if (user.getId().equals(o.getAsJsonObject().getAsJsonObject("more").get("userid").getAsString())) found = o.getAsJsonObject();
        }
        return found;
    }

    /** Delivery check, delivery dialog, order: returns the delivery dialog's charge text ("" when hidden). */
    private static String checkDeliveryAndOrder(CartActivity cart, BottomSheetDialog sheet) {
        // Pressing placeorderdiolo runs the delivery check, whose NORMAL_TYPE dialog shows the
        // delivery date and an optional charge line. Confirming that dialog places the order, and
        // confirming the success dialog sends the app to MainActivity with an emptied cart.
        sheet.findViewById(R.id.placeorderdiolo).performClick();
        SweetAlertDialog delivery = awaitDialog(SweetAlertDialog.NORMAL_TYPE);
        TextView chargeText = delivery.findViewById(R.id.deliverycharge);
        // The charge line counts only while it is visible, so a hidden line yields "" even if it
        // still holds text.
        String charge = chargeText.getVisibility() == View.VISIBLE ? chargeText.getText().toString() : "";
        assertTrue(text(delivery.getWindow().getDecorView(), R.id.deliverytimedate).startsWith("Your order will be delivered on "));
        confirm(delivery);
        confirm(awaitDialog(SweetAlertDialog.SUCCESS_TYPE));
        Intent main = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK shows that the home screen replaces the whole stack
        // after ordering.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals(0, BaseApplication.getInstance().getCartItems().size());
        assertEquals(0, BaseApplication.getInstance().getCartCount());
        return charge;
    }

    /** New address: the device's fix, offered by the map picker, whose OK hands it back. */
    private static void pickNewAddress(CartActivity cart, BottomSheetDialog sheet) {
        // naddress starts LocationPickerActivity for a result. The test builds that picker from
        // the same intent, clicks its OK (the second child of the content's first child), and
        // hands the result code and data back to the cart as the framework would on return.
        sheet.findViewById(R.id.naddress).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), pick.getComponent().getClassName());
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
        ViewGroup content = picker.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick(); // the picker's OK
        shadowOf(cart).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void simulateFix(double lat, double lng) {
        // A GPS location stamped with the current time is posted to the shadow LocationManager.
        // Tests call this before the cart opens, so the map picker has this position to offer.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void signedInUserWithCouponOrdersToSavedAddress() {
        User user = signIn("9000007001");
        prefs.edit().remove("ftoken").commit(); // the push token has not arrived
        CartActivity cart = cartOf(0, 0, 4); // tomato 1 kg for 40, five of them
        // 5 × ₹40 = ₹200, shown with two decimals.
        assertEquals("Total: ₹200.00", total(cart));

        // An unknown code brings an ERROR_TYPE dialog. "veg10" then saves 20, which
        // BaseApplication keeps as its discount, and a further tap on the coupon button only
        // reports that a coupon is already applied.
        coupon(cart, "NOPE1");
        assertEquals("The coupon code NOPE1 is not valid", awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
        coupon(cart, "veg10");
        assertEquals("Coupon applied: you save Rs 20", awaitDialog(SweetAlertDialog.SUCCESS_TYPE).getContentText());
        assertEquals(20.0, BaseApplication.getInstance().getDiscount(), 0.001);
        cart.findViewById(R.id.icoupon).performClick();
        assertEquals(cart.getString(R.string.couponapplied), latestDialog().getContentText());

        // at the minimum order (200, not above it) a delivery charge applies: told, then the sheet
        cart.findViewById(R.id.placeordernew).performClick();
        assertEquals("Delivery changes are added as the order value is below ₹200.0 Order Value", latestDialog().getContentText());
        // Confirming the notice opens the address bottom sheet. Its RadioGroup holds one button
        // per saved address, and each button's view id is the address id parsed as an int.
        confirm(latestDialog());
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RadioGroup addresses = sheet.findViewById(R.id.rg);
        assertEquals(1, addresses.getChildCount());
        String addressId = user.getAddresses().get(0).getId();
        addresses.findViewById(Integer.parseInt(addressId)).performClick();

        // a first attempt that cannot reach the server; the order placed again sends each row once
        sheet.findViewById(R.id.placeorderdiolo).performClick();
        SweetAlertDialog delivery = awaitDialog(SweetAlertDialog.NORMAL_TYPE);
        // The server goes down only after the delivery dialog is showing, so only the order
        // request fails. The finally brings it back even if the wait times out, so later tests
        // still reach it.
        TestServer.get().setDown(true);
        try {
            confirm(delivery);
            SweetAlertDialog loading = latestDialog();
            // The progress dialog closing marks the failed attempt as handled, and the same sheet
            // is then used to order again.
            TestServer.idleUntil(() -> !loading.isShowing());
        } finally {
            TestServer.get().setDown(false);
        }
        // On the server the order has price 200, delivery charge 20 and discount 20. A single item
        // row with qty 5 shows that the failed attempt left no duplicate.
        assertEquals("Delivery charge ₹20.00 applied", checkDeliveryAndOrder(cart, sheet));
        JsonObject order = orderOf(user);
        assertEquals("200", order.get("price").getAsString());
        assertEquals("20", order.get("delcharge").getAsString());
        assertEquals("20", order.get("discount").getAsString());
        assertEquals("7-1 Ring Road", order.get("address").getAsString());
        assertEquals("2", order.getAsJsonObject("more").get("coupon").getAsString());
        JsonObject item = order.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(1, order.getAsJsonArray("items").size());
        assertEquals("Tomato", item.get("iname").getAsString());
        assertEquals("5", item.get("qty").getAsString());
        assertEquals("40", item.get("price").getAsString());
        assertEquals("200.0", item.get("total").getAsString());
        assertEquals("1", item.get("itype").getAsString());
    }

    @Test
    public void newAddressTakesThePickersPlaceWithTheChargeOfAChargingWarehouse() {
        // Guntur: home answers defaultdelcharge "0", so MainActivity marks the charge applicable
        User user = signIn("9000007002", 1, "21", "16.3000", "80.4400");
        // The charge flag is set by hand, standing in for what MainActivity does with home's
        // "defaultdelcharge".
        BaseApplication.getInstance().getConfig().setChargeApplicable(true);
        // The device position 16.31, 80.43 lies beside the area's registered point 16.30, 80.44,
        // so the picked address falls inside this warehouse's delivery range.
        simulateFix(16.31, 80.43);
        CartActivity cart = cartOf("111", 0, 1, 2); // green chilli 1 kg for 55, three of them
        // 3 × ₹55 = ₹165, above this warehouse's minimum of 150.
        assertEquals("Total: ₹165.00", total(cart));

        cart.findViewById(R.id.placeordernew).performClick(); // above the minimum (150), charged all the same
        // Because the charge is marked applicable, the notice gives the ₹20 charge even though the
        // order is above the minimum.
        assertEquals("₹20" + cart.getString(R.string.applydeliverychargestr), latestDialog().getContentText());
        confirm(latestDialog());
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        pickNewAddress(cart, sheet);

        ((EditText) sheet.findViewById(R.id.newadd)).setText("3-9 Canal Road");
        assertEquals("Delivery charge ₹20.00 applied", checkDeliveryAndOrder(cart, sheet));
        JsonObject order = orderOf(user);
        assertEquals("3-9 Canal Road", order.get("address").getAsString());
        assertEquals("20", order.get("delcharge").getAsString());
        assertEquals("165", order.get("price").getAsString());
        // The new address is appended to the stored user, after the one made at registration, with
        // city "21". The server's copy has the same id and the latitude the picker handed back.
        User stored = new Gson().fromJson(prefs.getString("user", ""), User.class);
        assertEquals(2, stored.getAddresses().size());
        SavedAddress added = stored.getAddresses().get(1);
        assertEquals("3-9 Canal Road", added.getAddress());
        assertEquals("21", added.getCity());
        for (JsonElement u : TestServer.get().dump().getAsJsonArray("users")) {
            if (user.getId().equals(u.getAsJsonObject().get("uid").getAsString())) {
                JsonObject a = u.getAsJsonObject().getAsJsonArray("address").get(1).getAsJsonObject();
                assertEquals(added.getId(), a.get("addid").getAsString());
                assertEquals(16.31, Double.parseDouble(a.get("addlati").getAsString()), 1e-6);
            }
        }
    }

    @Test
    public void newAddressIsCheckedAtItsPlaceAndNeedsOne() {
        // The saved address stays at the default point near Benz Circle, and only the device
        // position is far away.
        User user = signIn("9000007004"); // Benz Circle, which delivers within 15 km
        simulateFix(16.31, 80.43); // about 32 km away
        CartActivity cart = cartOf(0, 0, 5); // tomato 1 kg for 40, six of them: above the minimum
        cart.findViewById(R.id.placeordernew).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        pickNewAddress(cart, sheet);
        ((EditText) sheet.findViewById(R.id.newadd)).setText("3-9 Canal Road");
        sheet.findViewById(R.id.placeorderdiolo).performClick();
        // The distance check uses the new address's picked position, so the order is refused with
        // the 15 km limit in the message.
        assertTrue(awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText().endsWith("we deliver within 15 km"));
        confirm(latestDialog());

        // the saved address, then a new one again while the location cannot be had: no position
        sheet.findViewById(R.id.caddress).performClick();
        sheet.findViewById(Integer.parseInt(user.getAddresses().get(0).getId())).performClick();
        // Location is denied before naddress is pressed again, so no position can be had, and
        // placing the order then asks for a place on the map (showmapadd).
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sheet.findViewById(R.id.naddress).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.placeorderdiolo).performClick();
        assertEquals(cart.getString(R.string.showmapadd), latestDialog().getContentText());
    }

    @Test
    public void cashbackFromHomeIsDeductedOnlyAboveTheMinimum() {
        signIn("9000007003");
        // Cashback is set straight into BaseApplication, standing in for MainActivity keeping
        // home's amount; the cart shows a SUCCESS_TYPE notice for it.
        BaseApplication.getInstance().setCashbackDiscount(15); // home's discountamt, kept by MainActivity
        CartActivity cart = cartOf(1, 1, 2); // onion 2 kg for 68, three of them
        awaitDialog(SweetAlertDialog.SUCCESS_TYPE);
        // Onion 2 kg at ₹68: 3 × 68 = 204, which is above the 200 minimum, so 204 − 15 = 189.
        assertEquals("Total: ₹189.00", total(cart));
        assertEquals(15.0, BaseApplication.getInstance().getDiscount(), 0.001);
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        tap(row(list, 0), R.id.cart_decrement);
        // At two items, 2 × 68 = 136 is below the minimum, so nothing is deducted. Going back to
        // three gives 189 again, and four gives 272 − 15 = 257.
        assertEquals("Total: ₹136.00", total(cart));
        tap(row(list, 0), R.id.cart_increment);
        assertEquals("Total: ₹189.00", total(cart));
        tap(row(list, 0), R.id.cart_increment);
        assertEquals("Total: ₹257.00", total(cart));
        // left to the home screen and opened again from its cart button: deducted once
        CartActivity again = Robolectric.buildActivity(CartActivity.class).setup().get();
        // A fresh cart shows 257 rather than 242, so the cashback is not deducted twice.
        assertEquals("Total: ₹257.00", total(again));
    }

    @Test
    public void signedOutUserIsSentToSignInAndVariantAndMinusChangeTheCart() {
        // No user is stored; the warehouse config (id 1, minimum 200) and area 11 are set by hand,
        // because cartOf needs them to load the category.
        AuthUser warehouse = new AuthUser();
        warehouse.setId("1");
        warehouse.setMinOrder("200");
        BaseApplication.getInstance().setConfig(warehouse);
        BaseApplication.getInstance().setCityId("11");
        CartActivity cart = cartOf(0, 0, 1); // tomato 1 kg for 40, two of them
        // The coupon button is hidden while signed out. Placing the order asks the visitor to sign
        // in, and confirming starts NewLoginActivity.
        assertEquals(View.GONE, cart.findViewById(R.id.icoupon).getVisibility());
        cart.findViewById(R.id.placeordernew).performClick();
        assertEquals(cart.getString(R.string.enteryouraccountstr), latestDialog().getContentText());
        confirm(latestDialog());
        assertEquals(NewLoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

        RecyclerView list = cart.findViewById(R.id.recyclerView);
        tap(row(list, 0), R.id.spinner1); // another variant, then No: the row keeps the one it had
        AlertDialog kept = (AlertDialog) ShadowDialog.getLatestDialog();
        variants(kept).get(1).performClick();
        // The neutral button is the No choice, so the cart item keeps weight "1" and price "40".
        kept.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OrderItem tomato = BaseApplication.getInstance().getCartItems().get(0);
        assertEquals("1", tomato.getWeight());
        assertEquals("40", tomato.getPrice());
        tap(row(list, 0), R.id.spinner1);
        AlertDialog prices = (AlertDialog) ShadowDialog.getLatestDialog();
        variants(prices).get(1).performClick();
        // Accepting variant 1 switches the row to 500 g at ₹22, so 2 × 22 = 44.
        prices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("500 g x 2 = ₹44.0", text(row(list, 0), R.id.subtotal_item));
        assertEquals("Total: ₹44.00", total(cart));

        tap(row(list, 0), R.id.cart_decrement);
        assertEquals("Total: ₹22.00", total(cart));
        // Removing the last unit empties the cart. The screen then starts MainActivity and
        // finishes itself, and both the item list and the count drop to 0.
        tap(row(list, 0), R.id.cart_decrement);
        Intent main = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, BaseApplication.getInstance().getCartItems().size());
        assertEquals(0, BaseApplication.getInstance().getCartCount());
        assertTrue(cart.isFinishing());
    }
}
