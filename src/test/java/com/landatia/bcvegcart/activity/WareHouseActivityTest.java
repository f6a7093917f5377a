/*
 * Robolectric tests of the area choice. WareHouseActivity lists the server's warehouses as groups
 * with their delivery areas as children, and choosing an area stores the warehouse, the city name
 * and the city id in the default preferences and returns RESULT_OK. setUp obtains the TestServer,
 * stores an "ftoken" and grants storage and fine-location permissions before any activity is
 * built. The package-visible static helpers open and chooseArea drive that flow for other tests
 * too. The tests cover the hand-off from and back to MainActivity, the retry after a network
 * failure, and how a change of warehouse treats the cart.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.NearPlacesAdapter;
import app.models.OrderItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WareHouseActivityTest {

    /**
     * Default preferences of the application, read by the assertions after an area is chosen.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Called first so the shared TestServer exists before any activity sends a request.
        TestServer.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("ftoken", "warehouse-test").commit();
        // Granted before any activity is built, so every flow runs as for a user who has already
        // allowed these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens the area choice the way MainActivity starts it, once the server's list has arrived. */
    static WareHouseActivity open(Intent started) {
        // Rejects an intent aimed at any other screen, which also checks the intent that callers
        // take from MainActivity.
        assertEquals(WareHouseActivity.class.getName(), started.getComponent().getClassName());
        WareHouseActivity wh = Robolectric.buildActivity(WareHouseActivity.class, started).setup().get();
        ExpandableListView list = wh.findViewById(R.id.lvExp);
        // The adapter is only set once the server's list has arrived, so a non-null adapter marks
        // the list as loaded.
        TestServer.idleUntil(() -> list.getExpandableListAdapter() != null);
        return wh;
    }

    /** Taps the area with this name in the expandable list and confirms the question asked. */
    static void chooseArea(WareHouseActivity wh, String area) {
        ExpandableListView list = wh.findViewById(R.id.lvExp);
        NearPlacesAdapter adapter = (NearPlacesAdapter) list.getExpandableListAdapter();
        // Searches the groups and their children in order and acts on the first child with that
        // name, so a name that appears under two warehouses resolves to the earlier group.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChild(g, c).getName().equals(area)) {
                    // The group is expanded first so the child has a flat position;
                    // performItemClick needs that position and the child id to route the tap as a
                    // child click.
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, adapter.getChildId(g, c));
                    // The tap opens a SweetAlertDialog naming the area, and only confirming it
                    // stores the choice.
                    SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
                    assertTrue(dialog.getContentText(), dialog.getContentText().contains(area));
                    dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
                    return;
                }
            }
        }
        // Reached only when no child in any group has that name.
        throw new AssertionError("no area " + area);
    }

    @Test
    public void mainWithoutWarehouseAsksForAreaThenLoadsHome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With no stored warehouse, MainActivity starts the area choice for a result with request
        // code 1001.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        WareHouseActivity wh = open(started.intent);

        // The server's warehouses are the groups, their delivery areas the children.
        ExpandableListView list = wh.findViewById(R.id.lvExp);
        NearPlacesAdapter adapter = (NearPlacesAdapter) list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        String near = wh.getString(R.string.nearplacestr);
        // Group headers are the warehouse name followed by the localised nearplacestr text, for
        // example "Vijayawada " + near.
        assertEquals("Vijayawada " + near, text(adapter.getGroupView(0, false, null, list), R.id.lblListHeader));
        assertEquals("Guntur " + near, text(adapter.getGroupView(1, false, null, list), R.id.lblListHeader));
        assertEquals(3, adapter.getChildrenCount(0));
        assertEquals("Patamata", text(adapter.getChildView(0, 1, false, null, list), R.id.lblListItem));
        assertEquals("Arundelpet", text(adapter.getChildView(1, 1, false, null, list), R.id.lblListItem));

        chooseArea(wh, "Patamata");
        // The warehouse is stored as JSON; Patamata belongs to the warehouse with id "1", and its
        // city id is "12".
        assertTrue(prefs.getString("warehouse", "").contains("\"id\":\"1\""));
        assertEquals("Patamata", prefs.getString("cityname", null));
        assertEquals("12", prefs.getString("cityid", null));
        assertEquals(Activity.RESULT_OK, shadowOf(wh).getResultCode());
        assertTrue(wh.isFinishing());

        // Back on the home screen: the home data of that warehouse loads.
        controller.pause().stop();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only the area choice was started
        }
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(wh).getResultIntent());
        controller.restart().resume();
        // After the result arrives, MainActivity starts nothing further, so it does not ask for an
        // area again.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("Patamata", ((TextView) main.findViewById(R.id.citytxt)).getText().toString());
        RecyclerView categories = main.findViewById(R.id.recyclerView);
        // One second of clock time passes on the main looper before the wait, so delayed posted
        // work runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.idleUntil(() -> categories.getAdapter() != null);
        // The test server's home data for this warehouse gives five categories.
        assertEquals(5, categories.getAdapter().getItemCount());
    }

    @Test
    public void networkFailureIsToldAndItsConfirmLoadsTheListAgain() {
        ExpandableListView list;
        // The server fails requests while down; the finally block brings it back up even if an
        // assertion throws, so a failure cannot leave the shared server down for later tests.
        TestServer.get().setDown(true);
        try {
            WareHouseActivity wh = Robolectric.buildActivity(WareHouseActivity.class).setup().get();
            list = wh.findViewById(R.id.lvExp);
            SweetAlertDialog told = TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE);
            assertEquals(wh.getString(R.string.networkerrorstr), told.getContentText());
            // The server is up again before the confirm, so the reload that the confirm triggers
            // can succeed.
            TestServer.get().setDown(false);
            told.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        } finally {
            TestServer.get().setDown(false);
        }
        TestServer.idleUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void areaOfAnotherWarehouseEmptiesTheCartTheSameWarehouseKeepsIt() {
        BaseApplication app = BaseApplication.getInstance();
        Intent choice = new Intent(app, WareHouseActivity.class);
        WareHouseActivity wh = open(choice);
        chooseArea(wh, "Benz Circle");
        // One item and a count of 1 go straight into the cart, so the next choices can show
        // whether the cart is kept.
        app.getCartItems().add(new OrderItem());
        app.setCartCount(1);

        // Gannavaram is in the same warehouse as Benz Circle, so the cart survives and only the
        // city id changes to "13".
        chooseArea(open(choice), "Gannavaram");
        assertEquals(1, app.getCartCount());
        assertEquals(1, app.getCartItems().size());
        assertEquals("13", prefs.getString("cityid", null));

        // Brodipet belongs to warehouse "2", so choosing it empties the cart and switches the
        // app's config to that warehouse.
        chooseArea(open(choice), "Brodipet");
        assertEquals(0, app.getCartCount());
        assertEquals(0, app.getCartItems().size());
        assertEquals("21", prefs.getString("cityid", null));
        assertEquals("2", app.getConfig().getId());
    }
}
