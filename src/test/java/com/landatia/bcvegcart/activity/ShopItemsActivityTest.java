/*
 * Exercises the shop item list. firstShop sets a warehouse config on BaseApplication, opens the
 * shop list for a category and taps its first row; the intent that starts builds
 * ShopItemsActivity, whose rows appear once the server answers. Sub-category chips filter the
 * rows, plus and minus update the cart held on BaseApplication (count, total, items, category) and
 * the total and badge on screen, and a confirmed back empties it. Before each test the server
 * clock is pinned to noon and a token stored; the clock is restored after.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.row;
import static com.landatia.bcvegcart.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ApiConstants;
import app.models.AuthUser;
import app.models.OrderItem;
import app.models.SubCategory;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopItemsActivityTest {

    @Before
    public void noonAndToken() {
        TestServer.get().setClock(Clock.fixed(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ftoken", "t").commit();
    }

    @After
    public void resetClock() {
        TestServer.get().setClock(Clock.systemDefaultZone());
    }

    /** The shop list of the category in the warehouse, its first shop tapped: the intent it starts. */
    private static Intent firstShop(String warehouseId, String category) {
        AuthUser warehouse = new AuthUser();
        warehouse.setId(warehouseId);
        warehouse.setMinOrder("200");
        // The config picks the warehouse, so the shop list shows that warehouse's shops for the
        // category.
        BaseApplication.getInstance().setConfig(warehouse);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopsRestaurantsActivity.class).putExtra("category", category);
        ShopsRestaurantsActivity shops = Robolectric.buildActivity(ShopsRestaurantsActivity.class, intent).setup().get();
        RecyclerView list = shops.findViewById(R.id.recyclerView);
        // The adapter is set only after the server replies; the first row can be tapped only then.
        TestServer.idleUntil(() -> list.getAdapter() != null);
        row(list, 0).performClick();
        return shadowOf(shops).getNextStartedActivity();
    }

    private static ShopItemsActivity openItems(String warehouseId, String category) {
        ShopItemsActivity activity = Robolectric.buildActivity(ShopItemsActivity.class, firstShop(warehouseId, category)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestServer.idleUntil(() -> list.getAdapter() != null);
        return activity;
    }

    private static int vegMark(View row) {
        // Resource id the veg or non-veg mark was created from, read through the shadow drawable.
        return shadowOf(((ImageView) row.findViewById(R.id.list_image_cart)).getDrawable()).getCreatedFromResId();
    }

    private static void tapChip(ShopItemsActivity activity, int subCategoryId) {
        // A chip's view id is its sub-category id; an ACTION_UP touch is dispatched straight to
        // it.
        activity.findViewById(subCategoryId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void subCategoryFilterShowsItsProductsAndPlusMinusFillTheCart() {
        ShopItemsActivity activity = openItems("1", "104");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // the first sub-category (Tiffins) is shown first
        assertEquals(2, list.getAdapter().getItemCount());
        // Each row shows name with count, and unit with price.
        assertEquals("Idli (4)", text(row(list, 0), R.id.product_cart_code));
        assertEquals("1 plate ₹40.00", text(row(list, 0), R.id.product_cart_price));
        assertEquals(R.drawable.vegsicon, vegMark(row(list, 0)));

        // Chip 402 shows three rows: two products and a last row whose notfound view is visible.
        tapChip(activity, 402);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Andhra Meals", text(row(list, 0), R.id.product_cart_code));
        assertEquals("Chicken Biryani", text(row(list, 1), R.id.product_cart_code));
        assertEquals(R.drawable.nonvegsicon, vegMark(row(list, 1)));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.notfound).getVisibility());

        // Row 0 goes to 2 and back to 1, row 1 to 1; the total is 300.00 and the badge counts 2
        // lines.
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 1).findViewById(R.id.cart_increment).performClick();
        row(list, 0).findViewById(R.id.cart_decrement).performClick();
        assertEquals("1", text(row(list, 0), R.id.cart_product_quantity_tv));
        assertEquals("1", text(row(list, 1), R.id.cart_product_quantity_tv));
        assertEquals("Total: ₹300.00", text(activity.getWindow().getDecorView(), R.id.cart_total));
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.badge_notification_2));
        BaseApplication app = BaseApplication.getInstance();
        assertEquals(2, app.getCartCount());
        assertEquals(300.0, app.getCartTotal(), 0.001);
        assertEquals(2, app.getCartItems().size());
        assertEquals("104", app.getCartCategoryId()); // the home category, which MainActivity keeps other carts out of

        // the product image opens the viewer; the cart button opens the shop's cart
        row(list, 1).findViewById(R.id.list_image_cart).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        // The viewer gets the image base URL joined to the product's relative path.
        assertEquals(ApiConstants.IMAGE_BASE_URL + "products/biryani.png", image.getStringExtra("image"));
        activity.findViewById(R.id.placeorder).performClick();
        Intent cart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopCartActivity.class.getName(), cart.getComponent().getClassName());
        // The cart intent carries the shop as JSON in the "shop" extra.
        assertTrue(cart.getStringExtra("shop").contains("annapurna.mess@okicici"));
    }

    @Test
    public void reopenedWithoutConfigAndASubCategoryWithoutProductsShowsNoRows() {
        Intent intent = firstShop("1", "104");
        // Adds sub-category 499, which has no products, to the intent's subcats JSON.
        List<SubCategory> subCategories = new Gson().fromJson(intent.getStringExtra("subcats"), new TypeToken<List<SubCategory>>() {}.getType());
        SubCategory drinks = new SubCategory();
        drinks.setId("499");
        drinks.setName("Drinks");
        drinks.setIcon("subcats/tiffins.png");
        subCategories.add(drinks);
        intent.putExtra("subcats", new Gson().toJson(subCategories));
        // the system reopens the screen in a new process: the stored warehouse stands in for the config
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("warehouse", new Gson().toJson(BaseApplication.getInstance().getConfig())).commit();
        // With the config cleared the screen has to restore the warehouse from the preferences
        // just written.
        BaseApplication.getInstance().setConfig(null);
        ShopItemsActivity activity = Robolectric.buildActivity(ShopItemsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestServer.idleUntil(() -> list.getAdapter() != null);
        tapChip(activity, 402);
        assertEquals("Andhra Meals", text(row(list, 0), R.id.product_cart_code));

        tapChip(activity, 499);
        // Layout is forced so getChildCount counts rows after the filter; zero means not even the
        // notfound row seen under 402.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void weighedItemsStepByTheirMinimumAndBackConfirmedEmptiesTheCart() {
        // Sweet Home Bakery (Guntur): Black Forest Cake by the kg, in steps of 0.5
        ShopItemsActivity activity = openItems("2", "112");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("Black Forest Cake", text(row(list, 0), R.id.product_cart_code));
        // Three plus and one minus in steps of the minimum: 0.5, 1.0, 1.5, back to 1.0; total 450
        // at 450 per kg, one cart line.
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 0).findViewById(R.id.cart_increment).performClick();
        row(list, 0).findViewById(R.id.cart_decrement).performClick();
        assertEquals("1.0", text(row(list, 0), R.id.cart_product_quantity_tv));
        assertEquals(450.0, BaseApplication.getInstance().getCartTotal(), 0.001);
        assertEquals(1, BaseApplication.getInstance().getCartCount());

        // Back with a filled cart asks for confirmation; confirming clears count, lines and total
        // and finishes the screen.
        activity.onBackPressed();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.areyousurestr), dialog.getTitleText());
        dialog.findViewById(R.id.confirm_button).performClick();
        assertEquals(0, BaseApplication.getInstance().getCartCount());
        assertEquals(0, BaseApplication.getInstance().getCartItems().size());
        assertEquals(0.0, BaseApplication.getInstance().getCartTotal(), 0.001);
        assertTrue(activity.isFinishing());
    }
}
