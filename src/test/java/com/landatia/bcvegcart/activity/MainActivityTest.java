/*
 * Checks the home screen: after a delivery area is chosen through WareHouseActivityTest's helpers,
 * MainActivity is launched and its category list is awaited. The tests cover the city, cashback
 * and discount dialogs, routing by category kind and by what the cart holds, a failed load, the
 * permission prompt, the language switch, the signed-in menu, the cart buttons, changing the area
 * and the forced-update sign-out. setUp stores a push token and grants five permissions. Users are
 * registered and signed in through TestServer's static helpers. The BaseApplication singleton,
 * default preferences and the server are shared by all tests.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.post;
import static com.landatia.bcvegcart.TestServer.register;
import static com.landatia.bcvegcart.TestServer.signIn;
import static com.landatia.bcvegcart.TestServer.text;
import static com.landatia.bcvegcart.TestServer.userOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.time.Duration;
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
public class MainActivityTest {

    /**
     * The same array is granted in setUp and denied in the permission test, so the denial undoes
     * exactly what was granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE};

    private SharedPreferences prefs;
    private BaseApplication app;

    @Before
    public void setUp() {
        // Called only to make the shared server available before any request; the instance is not
        // kept.
        TestServer.get();
        app = BaseApplication.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A stored push token; the permission test removes it to mimic a first start.
        prefs.edit().putString("ftoken", "main-test").commit();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    // ------------------------------------------------------------------ helpers

    /** The delivery-area choice, as a first start makes it: stores warehouse, city name and id. */
    private void chooseArea(String area) {
        // Reuses the other test class's static helpers, so this choice goes through the real
        // WareHouseActivity and its preferences.
        WareHouseActivityTest.chooseArea(WareHouseActivityTest.open(new Intent(app, WareHouseActivity.class)), area);
    }

    private ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume, so the home request starts here.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Waits for the home answer: its categories replace the shimmer. */
    private static RecyclerView categoriesOf(MainActivity main, int expected) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The first second of idling lets the delayed home request go out; idleUntil then waits
        // for the expected count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The expected count depends on the area: 5 categories for the default areas and 3 after
        // switching to Brodipet.
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expected);
        // A last idle lets the swap from shimmer to content finish before notshimmer's visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.notshimmer).getVisibility());
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first brings later rows into the 1920-pixel-high layout, so their view holders
        // exist when looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects the text of every TextView, Buttons included, depth-first in child order, so a
     * dialog's rows can be searched as plain strings.
     */
    private static void texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static SweetAlertDialog sweetDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The assertion message is the dialog's string form, so a failure shows which dialog was
        // actually on top.
        assertTrue(String.valueOf(dialog), dialog instanceof SweetAlertDialog && dialog.isShowing());
        return (SweetAlertDialog) dialog;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void homeShowsCategoriesCityCashbackDiscountAndStoresAddresses() {
        // The first user registers with an empty referral code; the next two register with that
        // user's code, so they appear in its cashback list.
        User sita = userOf(register("9606000601", "Sita Devi", "4 Main Road", ""));
        register("9606000602", "Gopal Rao", "4 Main Road", sita.getReferralCode());
        register("9606000603", "Lakshmi Rao", "4 Main Road", sita.getReferralCode());
        chooseArea("Patamata");
        sita.setAddresses(null); // signed in without them: the home answer is to store them
        signIn(sita);

        MainActivity main = launch().get();
        // After an area choice the home answer has five categories; 0 is Vegetables and 3 is
        // Restaurants.
        RecyclerView list = categoriesOf(main, 5);
        assertEquals("Patamata", text(main, R.id.citytxt));
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Vegetables", text(row(list, 0), R.id.description));
        assertEquals("Restaurants", text(row(list, 3), R.id.description));
        assertEquals("Cashback points:- 50", text(main, R.id.cashbackpoints));
        // The stored user JSON now holds the address, so the home answer's addresses were saved
        // even though the signed-in user carried none.
        assertTrue(prefs.getString("user", "").contains("4 Main Road"));

        // discountamt 50 > 0: the congratulations dialog names it and the warehouse's minimum order.
        SweetAlertDialog congrats = sweetDialog();
        assertEquals(main.getString(R.string.congratstxt), congrats.getTitleText());
        // ₹200 here is the minimum order of the warehouse stored by the area choice, not a value
        // sent with the discount.
        assertTrue(congrats.getContentText(), congrats.getContentText().contains("₹50 ")
                && congrats.getContentText().contains(main.getString(R.string.discounttxt1) + " ₹200 "));
        // Confirming closes the congratulations dialog, so the next latest dialog is the cashback
        // one.
        congrats.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();

        // Cashback dialog: both lists, and the share button sends the referral link with the code.
        main.findViewById(R.id.cashbackpoints).performClick();
        AlertDialog cashback = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        texts(cashback.getWindow().getDecorView(), shown);
        // The two sign-ups with the code appear by name, and the list also shows an amount of 25.
        assertTrue(shown.toString(), shown.contains("Gopal Rao joined with your code") && shown.contains("25")
                && shown.contains("Lakshmi Rao joined with your code"));
        // The positive button shares: it starts a chooser whose inner SEND intent carries the
        // referral text.
        cashback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.shareggstr), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // %3D is the URL-encoded equals sign, so the campaign parameter holding the code sits
        // inside an encoded query in the shared link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("utm_campaign%3D" + sita.getReferralCode()));
    }

    @Test
    public void categoryTapOpensTheScreenOfItsKind() {
        chooseArea("Benz Circle");
        MainActivity main = launch().get();
        RecyclerView list = categoriesOf(main, 5);

        row(list, 4).performClick();   // Pickles: not paid online
        assertEquals(main.getString(R.string.weadditemslaterstr), sweetDialog().getContentText());
        // The refusal starts no activity, so getNextStartedActivity stays null.
        assertNull(shadowOf(main).getNextStartedActivity());

        row(list, 0).performClick();   // Vegetables
        Intent veg = shadowOf(main).getNextStartedActivity();
        assertEquals(FlowerVegActivity.class.getName(), veg.getComponent().getClassName());
        // The extras match what FlowerVegActivityTest.open sends: category 101 named Vegetables.
        assertEquals("101", veg.getStringExtra("category"));
        assertEquals("Vegetables", veg.getStringExtra("categoryname"));

        row(list, 3).performClick();   // Restaurants: a separate order
        Intent shops = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopsRestaurantsActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals("104", shops.getStringExtra("category"));

        // The cart holds vegetables: a separate-order category is refused, naming them.
        app.setCartCount(2);
        app.setCartCategoryId("101");
        row(list, 3).performClick();
        // A non-empty cart from category 101 blocks the separate-order category, and the message
        // names the cart's category.
        assertTrue(sweetDialog().getContentText().contains("Vegetables"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The cart holds restaurant items: an ordinary category is refused, naming them.
        app.setCartCategoryId("104");
        row(list, 0).performClick();
        assertTrue(sweetDialog().getContentText().contains("Restaurants"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void homeThatCannotBeLoadedIsTold() {
        chooseArea("Benz Circle");
        // The finally block restores the server even on failure, since every later test shares it.
        TestServer.get().setDown(true);
        try {
            MainActivity main = launch().get();
            // Idling past the delayed request lets the failed answer arrive before awaitDialog
            // looks for the error dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(main.getString(R.string.networkerrorstr), TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
        } finally {
            TestServer.get().setDown(false);
        }
    }

    @Test
    public void categoryTapBeforePermissionsAsksForThem() {
        prefs.edit().remove("ftoken").commit(); // a first start: no push token yet either
        // Denying the whole array means the screen sees none of the permissions setUp granted.
        shadowOf(app).denyPermissions(PERMISSIONS);
        chooseArea("Benz Circle");
        MainActivity main = launch().get();
        // Launch itself requests the permissions; reading it here consumes that start, so the next
        // read sees only what the tap causes.
        assertEquals(TedPermissionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        RecyclerView list = categoriesOf(main, 5);
        row(list, 0).performClick();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), asked.getComponent().getClassName());
        // The tap asks again for the full set, including CAMERA, instead of opening the category.
        assertTrue(asked.getStringArrayListExtra("permissions").contains(Manifest.permission.CAMERA));
        // No second start follows the permission request, so the category screen did not also
        // open.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void languageDialogStoresAndAppliesTheLanguage() {
        chooseArea("Benz Circle");
        ActivityController<MainActivity> controller = launch();
        categoriesOf(controller.get(), 5);
        controller.get().findViewById(R.id.seleanguage).performClick();
        // Confirming without touching a radio button stores the language already checked.
        sweetDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals("the checked language, unchanged", "en", prefs.getString("culan", null));
        // Idling lets any recreation from the first confirm finish before the button is found
        // again.
        shadowOf(Looper.getMainLooper()).idle();

        controller.get().findViewById(R.id.seleanguage).performClick();
        SweetAlertDialog dialog = sweetDialog();
        // telrg is the Telugu radio button; confirming stores "te".
        dialog.findViewById(R.id.telrg).performClick();
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals("te", prefs.getString("culan", null));

        // After idling, controller.get() is read again so the checks run on the instance that
        // shows the new language.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        // Resources now resolve from the Telugu set, and the category names reload in Telugu as
        // well.
        assertEquals("క్యాష్‌బ్యాక్ పాయింట్లు", main.getString(R.string.cashbackpoints));
        RecyclerView list = categoriesOf(main, 5);
        assertEquals("కూరగాయలు", text(row(list, 0), R.id.description));
    }

    @Test
    public void signedOutOpensLoginSignedInMenuOpensOrders() {
        chooseArea("Benz Circle");
        MainActivity guest = launch().get();
        // Signed out, the register button opens the login screen.
        guest.findViewById(R.id.registerbtn).performClick();
        assertEquals(NewLoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        User ramu = userOf(register("9606000611", "Ramu Naidu", "4 Main Road", ""));
        // Uploads image data to profile_image and stores the returned data.path as the user's
        // image, so the signed-in button has a picture to load.
        ramu.setImage(post("profile_image", "uid", ramu.getId(), "imagedata", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mNgYGAAAAAEAAHI6uv5AAAAAElFTkSuQmCC")
                .getAsJsonObject("data").get("path").getAsString());
        signIn(ramu);
        MainActivity main = launch().get();
        assertEquals(View.GONE, main.findViewById(R.id.registerbtn).getVisibility());
        FloatingActionButton user = main.findViewById(R.id.signinbtn);
        // The picture loads asynchronously; the test waits until the button holds the rounded,
        // circular drawable.
        TestServer.idleUntil(() -> user.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) user.getDrawable()).isCircular());
        main.findViewById(R.id.signinbtn).performClick();
        // Tapping the user button shows the menu frame; choosing orders opens UserOrdersActivity
        // and hides the frame again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabFrame).getVisibility());
        main.findViewById(R.id.faborder).performClick();
        assertEquals(UserOrdersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, main.findViewById(R.id.fabFrame).getVisibility());
    }

    @Test
    public void cartButtonsOpenTheCartOnlyWithItems() {
        chooseArea("Benz Circle");
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.placeorder).performClick();
        // On the home screen the empty-cart message is addsomeitemstr, and the cart button stays
        // hidden.
        assertEquals(main.getString(R.string.addsomeitemstr), sweetDialog().getContentText());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.findViewById(R.id.ordersdetails).getVisibility());

        app.setCartCount(3);
        app.setCartTotal(125.5);
        // Pausing and resuming makes the screen read the new count and total again; 125.5 is shown
        // with two decimals as 125.50.
        controller.pause().resume();
        assertEquals("3", text(main, R.id.badge_notification_2));
        assertEquals(main.getString(R.string.totalrstr) + "125.50", text(main, R.id.cart_total));
        main.findViewById(R.id.ordersdetails).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectCityBarReopensTheChoiceAndReloads() {
        chooseArea("Benz Circle");
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        categoriesOf(main, 5);
        main.findViewById(R.id.select_city).performClick();
        // The area screen is started for a result, so the result can be handed back through
        // receiveResult.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        WareHouseActivity wh = WareHouseActivityTest.open(started);
        WareHouseActivityTest.chooseArea(wh, "Brodipet");
        controller.pause();
        // Delivering the result while paused and then resuming follows the order of a real return
        // from WareHouseActivity.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(wh).getResultIntent());
        controller.resume();
        assertEquals("Brodipet", text(main, R.id.citytxt));
        // Brodipet gets its own category list: three entries, with Bakery at position 1.
        RecyclerView list = categoriesOf(main, 3);
        assertEquals("Bakery", text(row(list, 1), R.id.description));
    }

    @Test
    public void forcedUpdateAnswerSignsTheUserOut() {
        chooseArea("Benz Circle");
        signIn(userOf(register("9606000621", "Kiran Babu", "4 Main Road", "")));
        // This class has no @After, so the finally block puts the demanded version back itself.
        TestServer.get().setMinVersion("2.46");
        try {
            MainActivity main = launch().get();
            // Waits for the dialog titled with thanksstr specifically, since other
            // SweetAlertDialogs can be the latest while the home screen loads.
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                    && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText().equals(main.getString(R.string.thanksstr)));
            sweetDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
            assertTrue(!prefs.getBoolean("isuserlogin", true));
            // The stored warehouse is removed along with the login flag and the application
            // config.
            assertNull(prefs.getString("warehouse", null));
            assertNull(app.getConfig());
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertNotNull(link.getData());
            assertTrue(main.isFinishing());
        } finally {
            TestServer.get().setMinVersion("2.45");
        }
    }
}
