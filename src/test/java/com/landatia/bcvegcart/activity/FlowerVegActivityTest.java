/*
 * Checks the category item screen under Robolectric against the shared TestServer: loading items,
 * adding them through the variant dialog, the cart total and badge, returning from CartActivity,
 * opening an item image, a failed load, and the server answer that signs the user out. Before each
 * test, a warehouse with id 1 and minimum order 200, city 11, storage permissions and a stored
 * login are in place. The @After puts the server's minimum version back to 2.45. The static
 * helpers build on each other: open starts the screen and waits out its delayed request, row lays
 * out the list so a view holder exists, tap clicks and idles, and addWithVariant chains tap, a
 * variant pick and the confirm button. Cart state lives in BaseApplication, so this screen and
 * CartActivity see the same items.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.models.AuthUser;
import app.models.OrderItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tests idle the main looper explicitly after each action, so posted work and dialog callbacks
 * have run before anything is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowerVegActivityTest {
    /**
     * Default preferences, written in setup and read back by the sign-out test to see which keys
     * were cleared.
     */
    private SharedPreferences prefs;

    @Before
    public void warehouseChosen() {
        // Called only for its effect of making the shared server available before the activity
        // makes requests; the returned instance is not used.
        TestServer.get();
        // what MainActivity restores from the stored warehouse before a category opens
        AuthUser warehouse = new AuthUser();
        warehouse.setId("1");
        warehouse.setMinOrder("200");
        // Both config and city id go straight into the application singleton, so the screen finds
        // them without going through MainActivity.
        BaseApplication.getInstance().setConfig(warehouse);
        BaseApplication.getInstance().setCityId("11");
        // Only the two storage permissions are granted, up front, so no test depends on a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the token, login flag and warehouse JSON are stored
        // before setup() creates the activity and reads them.
        prefs.edit().putString("ftoken", "t").putBoolean("isuserlogin", true)
                .putString("warehouse", new Gson().toJson(warehouse)).commit();
    }

    @After
    public void resetServer() {
        // The sign-out test raises the demanded version to 2.46; resetting it here keeps the
        // forced-update answer out of later tests that share the server.
        TestServer.get().setMinVersion("2.45");
    }

    /** Opens the category as MainActivity does and waits for category_items (sent 1 s after onCreate). */
    static ActivityController<FlowerVegActivity> open(String category) {
        // Carries the same two extras MainActivity puts on this intent; MainActivityTest checks
        // category 101 with name Vegetables.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlowerVegActivity.class)
                .putExtra("category", category).putExtra("categoryname", "Vegetables");
        ActivityController<FlowerVegActivity> controller = Robolectric.buildActivity(FlowerVegActivity.class, intent).setup();
        // 1100 ms covers the one-second delay with 100 ms to spare; shorter, and the item request
        // would not yet have been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return controller;
    }

    static RecyclerView list(FlowerVegActivity a) {
        return a.findViewById(R.id.recyclerView);
    }

    static View row(RecyclerView list, int position) {
        // Idling first lets a pending adapter update reach the list before it is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080 by 4000 size with a layout pass binds every row;
        // findViewHolderForAdapterPosition returns null for an unbound position, and the call then
        // fails on itemView.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(View row, int id) {
        // Idling after the click runs what the click posted, for example a dialog or an adapter
        // refresh.
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row_prices buttons of the open variant dialog. */
    static List<Button> variants(Dialog dialog) {
        List<Button> out = new ArrayList<>();
        // Walks the dialog's whole view tree in child order, so index 0 is the first variant as
        // displayed.
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<Button> out) {
        // A Button is kept only when its id is button1. A Button is a leaf and never recursed
        // into.
        if (v instanceof Button && v.getId() == R.id.button1) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the row's add button, picks the variant in the "viewwights" dialog and confirms. */
    static void addWithVariant(RecyclerView list, int position, int variant) {
        tap(row(list, position), R.id.plusadd);
        // The cast fails if the add button showed some other kind of dialog last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        variants(dialog).get(variant).performClick();
        // The selection made on the variant button only applies once the positive button confirms
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemsLoadAndTwoOfAChosenVariantGiveTotalAndBadge() {
        // Clearing ftoken covers the screen's path with no stored push token; the rest of this
        // test runs as usual.
        prefs.edit().remove("ftoken").commit(); // before the push token arrives
        FlowerVegActivity a = open("101").get();
        RecyclerView list = list(a);
        // Four items are expected for category 101: tomato, onion, coriander and drumstick at
        // positions 0 to 3.
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        View tomato = row(list, 0);
        assertEquals("Tomato", text(tomato, R.id.product_cart_code));
        // The price line shows two decimals (₹40.00) while the weight button shows the whole
        // amount (₹40).
        assertEquals("1 kg ₹40.00", text(tomato, R.id.product_cart_price));
        assertEquals("1 kg ₹40", text(tomato, R.id.spinner1));
        assertEquals(a.getString(R.string.notavailablestr), text(row(list, 3), R.id.subtotal_item));
        // With an empty cart the badge is hidden rather than showing 0.
        assertEquals(View.GONE, a.findViewById(R.id.badge_notification_2).getVisibility());

        addWithVariant(list, 0, 1); // 500 g for 22
        // One increment after the add gives quantity 2, so the subtotal is 2 × 22 = 44 and the
        // total is ₹44.00.
        tap(row(list, 0), R.id.cart_increment);
        tomato = row(list, 0);
        assertEquals("2", text(tomato, R.id.cart_product_quantity_tv));
        assertEquals("500 g ₹22", text(tomato, R.id.spinner1));
        assertEquals("500 g x 2 = ₹44.0", text(tomato, R.id.subtotal_item));
        assertEquals("Total: ₹44.00", text(a.getWindow().getDecorView(), R.id.cart_total));
        // The badge counts distinct cart items, not units: two units of tomato still show 1.
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.badge_notification_2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.badge_notification_2).getVisibility());
        tap(row(list, 0), R.id.spinner1); // another variant, then No: the item keeps the one it had
        AlertDialog weights = (AlertDialog) ShadowDialog.getLatestDialog();
        variants(weights).get(0).performClick();
        weights.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        addWithVariant(list, 1, 0); // onion 1 kg for 35
        // Onion at 35 plus tomato's 44 gives the total of 79.
        assertEquals("Total: ₹79.00", text(a.getWindow().getDecorView(), R.id.cart_total));
        assertEquals("2", text(a.getWindow().getDecorView(), R.id.badge_notification_2));
        // This reference is checked again after the decrement, so the final size check relies on
        // getCartItems returning the list the screen changes.
        List<OrderItem> cart = BaseApplication.getInstance().getCartItems();
        assertEquals(2, cart.size());
        // The stored weight is the bare number of grams, "500", without the unit the row displays;
        // the total keeps one decimal.
        assertEquals("500", cart.get(0).getWeight());
        assertEquals("22", cart.get(0).getPrice());
        assertEquals("44.0", cart.get(0).getTotalPrice());
        // The first add records the cart's category as the one this screen was opened with.
        assertEquals("101", BaseApplication.getInstance().getCartCategoryId());

        // minus down to 0 takes the item out of the cart
        tap(row(list, 1), R.id.cart_decrement);
        // The onion row held one unit, so a single decrement reaches 0 and drops both its 35 and
        // its badge count.
        assertEquals("Total: ₹44.00", text(a.getWindow().getDecorView(), R.id.cart_total));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.badge_notification_2));
        assertEquals(1, cart.size());
    }

    @Test
    public void weightButtonOfANewItemOffersTheShownFirstVariantAndYesAddsIt() {
        FlowerVegActivity a = open("101").get();
        RecyclerView list = list(a);
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        tap(row(list, 1), R.id.spinner1); // onion, shown as "1 kg ₹35", none in the cart yet
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Button> prices = variants(dialog);
        // The first variant button has the same text as the weight button on the row.
        assertEquals("1 kg ₹35", prices.get(0).getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable, used as the current-variant
        // marker; only the first variant has it.
        assertTrue(prices.get(0).getCompoundDrawables()[2] != null); // highlighted as the current one
        assertNull(prices.get(1).getCompoundDrawables()[2]);
        // Confirming without picking any variant adds one unit of the marked variant.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(row(list, 1), R.id.cart_product_quantity_tv));
        assertEquals("1 kg x 1 = ₹35.0", text(row(list, 1), R.id.subtotal_item));
        assertEquals("Total: ₹35.00", text(a.getWindow().getDecorView(), R.id.cart_total));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.badge_notification_2));
    }

    @Test
    public void returningRecomputesFromTheCartChangedInCartActivity() {
        ActivityController<FlowerVegActivity> controller = open("101");
        FlowerVegActivity a = controller.get();
        RecyclerView list = list(a);
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // empty cart: both the place-order bar and the cart button ask for items
        a.findViewById(R.id.placeorder).performClick();
        // The empty-cart message for the place-order bar is pleaseadditemstr; MainActivity uses
        // addsomeitemstr for its own bar.
        assertEquals(a.getString(R.string.pleaseadditemstr), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertNull(shadowOf(a).getNextStartedActivity());

        addWithVariant(list, 0, 0); // tomato 1 kg for 40
        // Quantity 2 of the 40 variant, so CartActivity should open with a total of 80.
        tap(row(list, 0), R.id.cart_increment);
        a.findViewById(R.id.ordersdetails).performClick();
        Intent cartIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), cartIntent.getComponent().getClassName());
        // Pausing stands in for CartActivity covering this screen, so the later resume goes
        // through onResume.
        controller.pause();

        // CartActivity is built from the captured intent and reads the same BaseApplication cart,
        // which is why its total is 80.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, cartIntent).setup().get();
        RecyclerView cartList = cart.findViewById(R.id.recyclerView);
        assertEquals("Total: ₹80.00", text(cart.getWindow().getDecorView(), R.id.cart_total));
        // Decrementing in the cart leaves 1 × 40; this screen must pick that change up on resume.
        tap(row(cartList, 0), R.id.cart_decrement);
        assertEquals("Total: ₹40.00", text(cart.getWindow().getDecorView(), R.id.cart_total));

        // On resume the screen recomputes from the shared cart: the total, the badge and the row
        // quantity all follow the change made in CartActivity.
        controller.resume();
        assertEquals("Total: ₹40.00", text(a.getWindow().getDecorView(), R.id.cart_total));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.badge_notification_2));
        assertEquals("1", text(row(list, 0), R.id.cart_product_quantity_tv));
        // With an item in the cart, the same place-order bar that showed the alert now opens
        // CartActivity.
        a.findViewById(R.id.placeorder).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageOpensViewImageWithNameAndPrice() {
        FlowerVegActivity a = open("101").get();
        RecyclerView list = list(a);
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        tap(row(list, 3), R.id.list_image_cart); // drumstick is not available: nothing opens
        assertNull(shadowOf(a).getNextStartedActivity());
        // Coriander at position 2 is available, so its image tap opens ViewImageActivity.
        tap(row(list, 2), R.id.list_image_cart);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent starts the image screen, so its name, price and image extras are
        // what this screen sent.
        ViewImageActivity image = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
        assertEquals("Coriander", text(image.getWindow().getDecorView(), R.id.iiname));
        assertEquals("1 bunch ₹10", text(image.getWindow().getDecorView(), R.id.iinameprice));
        assertTrue(intent.getStringExtra("image").endsWith("images/products/coriander.png"));
    }

    @Test
    public void itemsThatCannotBeLoadedAreTold() {
        // The finally block brings the server back up even if the assertion fails, since every
        // later test shares it.
        TestServer.get().setDown(true);
        try {
            FlowerVegActivity a = open("101").get();
            // awaitDialog waits for an error-type SweetAlertDialog, whose text must be the network
            // error string.
            assertEquals(a.getString(R.string.networkerrorstr), TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
        } finally {
            TestServer.get().setDown(false);
        }
    }

    @Test
    public void appAndLinkAnswerSignsOut() {
        // Raising the server's demanded version to 2.46 makes its answer trigger the update
        // dialog; the @After lowers it again.
        TestServer.get().setMinVersion("2.46");
        FlowerVegActivity a = open("101").get();
        // The dialog comes from a server answer, so the test idles until it is the latest dialog.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Confirming signs the user out: the login flag becomes false, the stored warehouse and
        // application config are gone, a VIEW intent opens the app's store page and the activity
        // finishes.
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertFalse(prefs.getBoolean("isuserlogin", true));
        assertFalse(prefs.contains("warehouse"));
        assertNull(BaseApplication.getInstance().getConfig());
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.landatia.bcvegcart", browse.getDataString());
        assertTrue(a.isFinishing());
    }
}
