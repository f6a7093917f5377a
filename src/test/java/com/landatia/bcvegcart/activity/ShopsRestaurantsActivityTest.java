/*
 * Robolectric tests of the shop list that ShopsRestaurantsActivity shows for one category, with
 * TestServer answering its requests. Before each test, a chosen warehouse (id 1, minimum order
 * 200), city 11, a token and the login flag are placed in BaseApplication and the default
 * preferences. open() then builds the screen with the category extras. The tests check which shops
 * open by the server's time of day, that a lost config and token are recovered, and that an update
 * answer signs the user out. The server's clock and minimum version are put back after each test.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.AuthUser;
import app.models.Shop;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopsRestaurantsActivityTest {

    @Before
    public void warehouseChosen() {
        // Called only to get the server before any screen is built; the returned instance is not
        // kept.
        TestServer.get();
        // what MainActivity.onCreate restores from the stored warehouse (the warehouse list of login)
        AuthUser warehouse = new AuthUser();
        warehouse.setId("1");
        warehouse.setMinOrder("200");
        BaseApplication.getInstance().setConfig(warehouse);
        BaseApplication.getInstance().setCityId("11");
        // commit() writes synchronously, so the token, login flag and warehouse JSON are stored
        // before the activity reads them in onCreate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ftoken", "t").putBoolean("isuserlogin", true)
                .putString("warehouse", new Gson().toJson(warehouse)).commit();
    }

    @After
    public void resetServer() {
        // The clock and minimum version stay set on the server that get() returns, so both go back
        // to their defaults for the next test.
        TestServer.get().setClock(Clock.systemDefaultZone());
        TestServer.get().setMinVersion("2.45");
    }

    /**
     * setup() runs the activity through create, start and resume. categoryname is always
     * "Restaurants", whatever category is asked for.
     */
    private static ShopsRestaurantsActivity open(String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopsRestaurantsActivity.class)
                .putExtra("category", category).putExtra("categoryname", "Restaurants");
        return Robolectric.buildActivity(ShopsRestaurantsActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheCategorysShopsAndOpensOnlyOneTakingOrders() {
        // 08:00: shop 301 takes orders all day, 302 only from 11:00
        TestServer.get().setClock(Clock.fixed(LocalDate.now().atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        // The server's clock is fixed at 08:00 today, so shop 302, open only from 11:00, counts as
        // closed.
        ShopsRestaurantsActivity activity = open("104");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The adapter is set only once the server's shop list has arrived, so the test waits for
        // it before counting rows.
        TestServer.idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());

        View open = row(list, 0), closed = row(list, 1);
        assertEquals("Annapurna Mess", ((TextView) open.findViewById(R.id.shop_name)).getText().toString());
        assertEquals("12:00 AM - 11:59 PM", ((TextView) open.findViewById(R.id.shop_times)).getText().toString());
        // The status label is hidden for a shop that is taking orders and shown with
        // notavailablestr for one that is not.
        assertEquals(View.GONE, open.findViewById(R.id.shop_status).getVisibility());
        assertEquals("Spice Garden", ((TextView) closed.findViewById(R.id.shop_name)).getText().toString());
        assertEquals("11:00 AM - 11:00 PM", ((TextView) closed.findViewById(R.id.shop_times)).getText().toString());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.shop_status).getVisibility());
        assertEquals(activity.getString(R.string.notavailablestr), ((TextView) closed.findViewById(R.id.shop_status)).getText().toString());

        // Tapping a closed shop must start nothing; getNextStartedActivity answers null when the
        // queue is empty.
        closed.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        open.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopItemsActivity.class.getName(), next.getComponent().getClassName());
        // The category extra handed on is "1041", not the "104" this screen was opened with.
        assertEquals("1041", next.getStringExtra("category"));
        assertEquals("Annapurna Mess", next.getStringExtra("categoryname"));
        // The shop travels as JSON in the "shop" extra, so Gson decoding it checks its id, its
        // three payment methods and its delivery charges.
        Shop shop = new Gson().fromJson(next.getStringExtra("shop"), Shop.class);
        assertEquals("301", shop.getId());
        assertEquals(3, shop.getPaymentMethods().size());
        assertEquals("annapurna.mess@okicici", shop.getPaymentMethods().get(0).getUpiId());
        assertEquals("11", shop.getDeliveryCharges().get(0).getCountry());
        assertTrue(next.getStringExtra("subcats").contains("subcats/tiffins.png"));
    }

    @Test
    public void reopenedWithoutConfigOrTokenStillListsTheShops() {
        // the system reopens the screen in a new process before any FCM token was stored
        BaseApplication.getInstance().setConfig(null);
        // This simulates a restart in a new process: the in-memory config is null and no FCM token
        // is stored. Only the warehouse JSON from warehouseChosen remains.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("ftoken").commit();
        RecyclerView list = open("104").findViewById(R.id.recyclerView);
        TestServer.idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // The only source of id "1" in this test is the stored warehouse JSON, so the screen must
        // have restored the config from it.
        assertEquals("1", BaseApplication.getInstance().getConfig().getId());
    }

    @Test
    public void updateAnswerSignsOut() {
        // A minimum version of 2.46 is above the app's 2.45, so the server's answer asks for an
        // update.
        TestServer.get().setMinVersion("2.46");
        ShopsRestaurantsActivity activity = open("104");
        // The update answer shows as a SweetAlertDialog of SUCCESS_TYPE, so the test waits until
        // that dialog is the latest one.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_button).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Confirming the dialog must clear the login flag, the stored warehouse and the in-memory
        // config, open a VIEW intent and finish the screen.
        assertFalse(prefs.getBoolean("isuserlogin", true));
        assertFalse(prefs.contains("warehouse"));
        assertNull(BaseApplication.getInstance().getConfig());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(activity.isFinishing());
    }
}
