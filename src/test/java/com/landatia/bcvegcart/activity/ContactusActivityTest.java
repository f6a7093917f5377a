/*
 * Exercises ContactusActivity in Robolectric against the in-process shop server. setUp registers a
 * fresh member, stores the sign-in, and makes warehouse 1 from the server's warehouses list the
 * app's config. Each test picks a reason in the spinner, types a message and presses submit, which
 * either refuses at once or shows a WARNING_TYPE confirm. After the confirm, the test checks the
 * last entry of the server dump's "contacts", the cleared message field and the dialog that
 * follows. Failure and update paths come from the server's setDown and setMinVersion switches,
 * each restored in a finally so later tests meet a normal server.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.post;
import static com.landatia.bcvegcart.TestServer.register;
import static com.landatia.bcvegcart.TestServer.signIn;
import static com.landatia.bcvegcart.TestServer.userOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.models.AuthUser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.utils.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactusActivityTest {
    /**
     * This counter is added to the clock value so that members registered within the same JVM get
     * different numbers even when nanoTime repeats.
     */
    private static int nextMobile = 0;

    private SharedPreferences prefs;
    private JsonObject member;
    private AuthUser warehouse;

    /** A signed-in member whose warehouse (Vijayawada, from warehouses as WareHouseActivity keeps it) is the app's config. */
    @Before
    public void setUp() {
        TestServer.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("ftoken", "contact-test-token").commit();
        // The mobile is "72" followed by eight digits: microseconds plus the counter, modulo
        // 100,000,000, zero-padded, so 12345 gives "7200012345". Registration uses register's
        // defaults, warehouse 1 and area 11.
        member = register(String.format("72%08d", (System.nanoTime() / 1000 + nextMobile++) % 100_000_000L), "Contact Member", "MG Road", "");
        signIn(userOf(member));
        // Only the entry with id "1" becomes the config, carrying its name, minimum order and
        // contact; the screen's call line shows that contact.
        for (JsonElement e : post("warehouses", "lang", "en").getAsJsonArray("data")) {
            JsonObject w = e.getAsJsonObject();
            if (w.get("id").getAsString().equals("1")) {
                warehouse = new AuthUser();
                warehouse.setId("1");
                warehouse.setName(w.get("name").getAsString());
                warehouse.setMinOrder(w.get("minorder").getAsString());
                warehouse.setContact(w.get("contact").getAsString());
            }
        }
        prefs.edit().putString("warehouse", new Gson().toJson(warehouse)).commit();
        BaseApplication.getInstance().setConfig(warehouse);
        // TedPermission's check() then reports granted at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private static ContactusActivity open(Intent intent) {
        // setup() takes the screen through create, start and resume, so its views are filled
        // before a test reads them.
        return Robolectric.buildActivity(ContactusActivity.class, intent).setup().get();
    }

    private static void chooseReason(ContactusActivity screen, int row) {
        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SweetAlertDialog submit(ContactusActivity screen) {
        screen.findViewById(R.id.submitcontact).performClick();
        // The latest dialog right after the click is the warning confirm when the input passes, or
        // an error dialog when it is refused.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private int contactCount() {
        return TestServer.get().dump().getAsJsonArray("contacts").size();
    }

    @Test
    public void messageAboutAnOrderReachesTheServerWithItsIdAndIsCleared() {
        String uid = member.get("uid").getAsString(), mobile = member.get("umob").getAsString();
        // An order with one item (1001, qty 1) is placed directly for the member's first address,
        // and its oid is taken from the first entry that "orders" returns.
        JsonObject placed = post("place_order", "userid", uid, "mobile", mobile, "whid", "1", "lang", "en",
                "address", member.getAsJsonArray("address").get(0).getAsJsonObject().get("addid").getAsString(),
                "items", "[{\"id\":\"1001\",\"qty\":\"1\"}]");
        assertFalse(placed.toString(), placed.get("error").getAsBoolean());
        String oid = post("orders", "userid", uid, "mobile", mobile, "lang", "en").getAsJsonArray("data")
                .get(0).getAsJsonObject().get("oid").getAsString();

        // opened from the order's query button
        ContactusActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), ContactusActivity.class).putExtra("oid", oid));
        // The header is the callsusstr text followed by the warehouse's contact, and the phone
        // field starts with the member's mobile.
        assertEquals(screen.getString(R.string.callsusstr) + warehouse.getContact(), ((TextView) screen.findViewById(R.id.contactno)).getText().toString());
        assertEquals(mobile, ((TextView) screen.findViewById(R.id.phone)).getText().toString());
        Spinner reasons = screen.findViewById(R.id.spinner1);
        assertEquals(5, reasons.getCount()); // the hint row and the four contact options
        assertEquals(screen.getString(R.string.contactoptionsstr4), reasons.getItemAtPosition(4).toString());

        // Spinner position 3 reaches the server unchanged as queryOption "3".
        chooseReason(screen, 3);
        EditText message = screen.findViewById(R.id.message);
        message.setText("Where is my order " + oid + "?");
        int before = contactCount();
        SweetAlertDialog confirm = submit(screen);
        assertEquals(SweetAlertDialog.WARNING_TYPE, confirm.getAlertType());
        assertEquals(before, contactCount()); // nothing is sent before the confirm
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // The message field is cleared once the server's answer has been handled, so waiting on it
        // stands for the round trip before the dump is read.
        TestServer.idleUntil(() -> message.getText().length() == 0);
        JsonArray contacts = TestServer.get().dump().getAsJsonArray("contacts");
        JsonObject sent = contacts.get(contacts.size() - 1).getAsJsonObject();
        assertEquals("Where is my order " + oid + "?", sent.get("message").getAsString());
        assertEquals(oid, sent.get("odid").getAsString());
        assertEquals("3", sent.get("queryOption").getAsString());
        assertEquals(uid, sent.get("userid").getAsString());
        assertEquals(mobile, sent.get("mobile").getAsString());
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());
    }

    @Test
    public void updateAnswerSignsOutAndOpensTheUpdateLink() {
        ContactusActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), ContactusActivity.class));
        chooseReason(screen, 1);
        ((EditText) screen.findViewById(R.id.message)).setText("Is there a new version?");
        // Raising the server's minimum version to 2.46 makes the contact answer come back as a
        // SUCCESS_TYPE dialog; it is set back to 2.45 even if the wait fails.
        TestServer.get().setMinVersion("2.46");
        try {
            submit(screen).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                    && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        } finally {
            TestServer.get().setMinVersion("2.45");
        }
        // Confirming that dialog clears "isuserlogin", the stored warehouse and the config, starts
        // an ACTION_VIEW intent and finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertFalse(prefs.getBoolean("isuserlogin", true));
        assertFalse(prefs.contains("warehouse"));
        assertEquals(null, BaseApplication.getInstance().getConfig());
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(true, screen.isFinishing());
    }

    @Test
    public void visitorWithoutAccountOrPushTokenIsHeardAndAFailureIsTold() {
        // Without "user" and "ftoken", the sender is a visitor: name and phone are typed by hand,
        // and the server records userid "0".
        prefs.edit().remove("user").remove("ftoken").commit();
        ContactusActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), ContactusActivity.class));
        ((EditText) screen.findViewById(R.id.name)).setText("Guest Visitor");
        ((EditText) screen.findViewById(R.id.phone)).setText("9444001122");
        chooseReason(screen, 2);
        EditText message = screen.findViewById(R.id.message);
        message.setText("Do you deliver to Gannavaram?");
        submit(screen).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        TestServer.idleUntil(() -> message.getText().length() == 0);
        JsonArray contacts = TestServer.get().dump().getAsJsonArray("contacts");
        JsonObject sent = contacts.get(contacts.size() - 1).getAsJsonObject();
        assertEquals("9444001122", sent.get("mobile").getAsString());
        assertEquals("Guest Visitor", sent.get("name").getAsString());
        assertEquals("0", sent.get("userid").getAsString());

        message.setText("Still there?");
        // With the server down, the send fails and an ERROR_TYPE dialog shows networkerrorstr. The
        // loop afterwards checks that no progress dialog is still showing.
        TestServer.get().setDown(true);
        try {
            submit(screen).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            assertEquals(screen.getString(R.string.networkerrorstr), TestServer.awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
        } finally {
            TestServer.get().setDown(false);
        }
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(((SweetAlertDialog) d).getAlertType() == SweetAlertDialog.PROGRESS_TYPE && d.isShowing());
        }
    }

    @Test
    public void missingReasonOrEmptyMessageIsRefused() {
        ContactusActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), ContactusActivity.class));
        ((EditText) screen.findViewById(R.id.message)).setText("Please call me");
        // With the spinner left on its hint row, the submit is refused with errorproblemstr. With
        // a reason chosen but an empty message, it is refused with enteryourproblemstr. Both
        // refusals come before any confirm dialog.
        SweetAlertDialog refused = submit(screen);
        assertEquals(SweetAlertDialog.ERROR_TYPE, refused.getAlertType());
        assertEquals(screen.getString(R.string.errorproblemstr), refused.getContentText());

        chooseReason(screen, 1);
        ((EditText) screen.findViewById(R.id.message)).setText("");
        refused = submit(screen);
        assertEquals(SweetAlertDialog.ERROR_TYPE, refused.getAlertType());
        assertEquals(screen.getString(R.string.enteryourproblemstr), refused.getContentText());
    }
}
