/*
 * Drives the login screen through its two steps, a mobile number and then an OTP, plus the
 * registration fields that appear for a new number. Each test builds the activity, types into
 * views and taps buttons through the helpers, runs the main looper, and then checks dialogs,
 * shared preferences and the users stored by the TestServer. The SMS gateway records each OTP it
 * sends, and smsArrives replays the latest message as an SMS retriever broadcast, so it only works
 * after mobileStep has sent one. The "ftoken" preference set before each test is removed in one
 * test to cover a missing push token.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.awaitDialog;
import static com.landatia.bcvegcart.TestServer.latestDialog;
import static com.landatia.bcvegcart.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.models.AuthUser;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.SmsGateway;

@RunWith(RobolectricTestRunner.class)
public class NewLoginActivityTest {
    private Application app;
    /**
     * Default shared preferences, the same store the activity writes "isuserlogin", "user",
     * "warehouse" and the city keys into, and which the tests read back.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Touches the shared TestServer instance before any activity is built; tests later reach
        // the same instance through get() for dump and setDown.
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Every test starts with a push token stored; the no-token test removes it again.
        prefs.edit().putString("ftoken", "t").commit();
    }

    /**
     * After the click, runs the main looper's pending tasks so that dialogs and posted work from
     * the click handler exist before the next assertion.
     */
    private static void tap(NewLoginActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text without idling the looper; the following tap does the idling.
     */
    private static void type(NewLoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types the number, taps the sign-in button and waits for the OTP step. */
    private static NewLoginActivity mobileStep(String mobile) {
        // setup() takes the activity through create, start and resume and makes it visible.
        NewLoginActivity a = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        type(a, R.id.logMobile, mobile);
        tap(a, R.id.loginBtn);
        // The server answers asynchronously, so the looper runs until the OTP layout is visible;
        // the mobile layout must be hidden by then.
        TestServer.idleUntil(() -> a.findViewById(R.id.reglayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.login_layout).getVisibility());
        return a;
    }

    /** Plays the phone network: the SMS retriever hands over the last SMS sent to the number. */
    private void smsArrives(String mobile) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        // A SUCCESS status plus the message text is the shape of broadcast the retriever's
        // receiver reads the code from.
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // Uses the last SMS the gateway recorded for this number, so an OTP must already have been
        // sent to it.
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, SmsGateway.lastSms(mobile));
        app.sendBroadcast(sms);
        // Idling lets the registered receiver handle the broadcast and fill the OTP field before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(NewLoginActivity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position + 1); // row 0 is the hint
        // Runs 100 ms of looper time so the selection listener runs; choosing a warehouse fills
        // the city spinner before its count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void existingUserSignsInWithTheOtpFromTheSms() {
        NewLoginActivity empty = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        // With an empty number, the latest dialog's content must be the enter-mobile hint.
        tap(empty, R.id.loginBtn);
        assertEquals(empty.getString(R.string.entermobilehintstr), latestDialog().getContentText());

        NewLoginActivity a = mobileStep("9876543210");
        // For this number the name field stays hidden, unlike the registration case where it is
        // visible.
        assertEquals(View.GONE, a.findViewById(R.id.fullName).getVisibility());
        // A wrong code is tried first, and the server's error message is matched exactly.
        type(a, R.id.login_OTP, "000000");
        tap(a, R.id.otpBtn);
        assertEquals("The OTP you entered is wrong", awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());

        // The broadcast puts the gateway's recorded code into the OTP field, so the next tap sends
        // the real OTP.
        smsArrives("9876543210");
        assertEquals(SmsGateway.lastOtp("9876543210"), text(a, R.id.login_OTP));
        tap(a, R.id.otpBtn);
        // The success dialog is confirmed before the stored login and the started activity are
        // checked.
        awaitDialog(SweetAlertDialog.SUCCESS_TYPE).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertTrue(prefs.getBoolean("isuserlogin", false));
        User user = new Gson().fromJson(prefs.getString("user", null), User.class); // as the other screens read it
        // Id "1" also appears as "referredby" in the registration test, which used this user's
        // referral code.
        assertEquals("1", user.getId());
        assertEquals("RAVI100", user.getReferralCode());
        assertFalse(user.getAddresses().isEmpty());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK | CLEAR_TASK, which clears the task, so back cannot
        // return to the login screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(a.isFinishing());
        Robolectric.buildActivity(MainActivity.class, next).setup(); // lands there with the stored user
    }

    @Test
    public void newUserRegistersWithWarehouseCityAndLocationFix() {
        String mobile = "9555005001";
        // Both location permissions are granted before the screen is built; the registration below
        // completes only after a simulated fix arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A stored referral code is pre-filled into a disabled field; once registration is done
        // the preference is left as an empty string.
        prefs.edit().putString("refcode", "RAVI100").commit();
        NewLoginActivity a = mobileStep(mobile);
        assertEquals("RAVI100", text(a, R.id.referalcode));
        assertFalse(a.findViewById(R.id.referalcode).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullName).getVisibility());

        // each missing value has its own error, in the order of the form
        tap(a, R.id.otpBtn);
        assertEquals(a.getString(R.string.enternamehintstr), latestDialog().getContentText());
        type(a, R.id.fullName, "Sita Devi");
        tap(a, R.id.otpBtn);
        assertEquals(a.getString(R.string.enterhnohintstr), latestDialog().getContentText());
        type(a, R.id.location, "4-12 Gandhi Road");
        tap(a, R.id.otpBtn);
        assertEquals(a.getString(R.string.entercityhintstr), latestDialog().getContentText());
        // Choosing the first warehouse fills the city spinner, whose adapter then has 4 rows.
        choose(a, R.id.spinner1, 0);
        Spinner cities = a.findViewById(R.id.spinner2);
        assertEquals(4, cities.getAdapter().getCount());
        tap(a, R.id.otpBtn);
        assertEquals(a.getString(R.string.entervillhintstr), latestDialog().getContentText());
        // choose(…, 1) selects adapter row 2; the server stores that city as id "12", and its
        // label is kept as "cityname".
        choose(a, R.id.spinner2, 1);
        tap(a, R.id.otpBtn);
        assertEquals(a.getString(R.string.enterotphintstr), latestDialog().getContentText());

        smsArrives(mobile);
        // Every field is valid and the OTP has arrived, yet the tap starts no activity: the flow
        // goes on only once a location fix comes in.
        tap(a, R.id.otpBtn);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(16.5062);
        fix.setLongitude(80.648);
        fix.setTime(System.currentTimeMillis());
        // The fix at latitude 16.5062 is delivered through the shadow LocationManager and
        // reappears as "addlati" on the stored address.
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).simulateLocation(fix);
        awaitDialog(SweetAlertDialog.SUCCESS_TYPE);

        JsonObject stored = null;
        // Scans the server dump for this mobile; if nothing matches, stored stays null and the
        // next assertion throws.
        for (JsonElement u : TestServer.get().dump().getAsJsonArray("users")) {
            if (mobile.equals(u.getAsJsonObject().get("umob").getAsString())) stored = u.getAsJsonObject();
        }
        assertEquals("Sita Devi", stored.get("uname").getAsString());
        JsonObject address = stored.getAsJsonArray("address").get(0).getAsJsonObject();
        assertEquals("4-12 Gandhi Road", address.get("address").getAsString());
        assertEquals(16.5062, Double.parseDouble(address.get("addlati").getAsString()), 1e-6);
        // The "more" object ties the user to warehouse 1, city 12 and referrer id 1.
        JsonObject more = stored.getAsJsonObject("more");
        assertEquals("1", more.get("whid").getAsString());
        assertEquals("12", more.get("city").getAsString());
        assertEquals("1", more.get("referredby").getAsString());
        User user = new Gson().fromJson(prefs.getString("user", null), User.class);
        assertEquals(stored.get("uid").getAsString(), user.getId());
        assertEquals(stored.get("procode").getAsString(), user.getReferralCode());
        assertEquals("4-12 Gandhi Road", user.getAddresses().get(0).getAddress());
        // The chosen warehouse is kept as JSON in preferences, with its 3 delivery charge entries.
        AuthUser warehouse = new Gson().fromJson(prefs.getString("warehouse", null), AuthUser.class);
        assertEquals("1", warehouse.getId());
        assertEquals(3, warehouse.getDeliveryCharges().size());
        assertEquals("12", prefs.getString("cityid", ""));
        assertEquals(((Spinner) a.findViewById(R.id.spinner2)).getSelectedItem(), prefs.getString("cityname", ""));
        // A default of null tells a removed key apart from an emptied one; the value must be the
        // empty string.
        assertEquals("", prefs.getString("refcode", null));
        ContactusActivity contact = Robolectric.buildActivity(ContactusActivity.class).setup().get();
        // A contact screen built after registration shows the call-us string followed by the
        // number.
        assertEquals(contact.getString(R.string.callsusstr) + "9000012345", text(contact, R.id.contactno));
    }

    @Test
    public void withoutPushTokenOrSmsRetrieverTheOtpIsTypedAndANetworkFailureIsTold() {
        // Without a push token and with the retriever marked unavailable, the OTP step must still
        // be reached.
        prefs.edit().remove("ftoken").commit();
        SmsRetrieverClient.setUnavailable(true);
        NewLoginActivity a;
        try {
            a = mobileStep("9876543210");
        } finally {
            // The static unavailable flag is reset in finally, so a failing mobileStep cannot
            // leave it set for later tests.
            SmsRetrieverClient.setUnavailable(false);
        }
        // With no retriever, the code is typed in from the gateway's record.
        type(a, R.id.login_OTP, SmsGateway.lastOtp("9876543210"));
        // With the server down, the OTP tap must end in the network-error dialog; the flag is
        // cleared in finally for the same reason as above.
        TestServer.get().setDown(true);
        try {
            tap(a, R.id.otpBtn);
            assertEquals(a.getString(R.string.networkerrorstr), awaitDialog(SweetAlertDialog.ERROR_TYPE).getContentText());
        } finally {
            TestServer.get().setDown(false);
        }
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // No progress dialog may still be showing after the failure, so the loading state also
            // closes on error.
            assertFalse(((SweetAlertDialog) d).getAlertType() == SweetAlertDialog.PROGRESS_TYPE && d.isShowing());
        }
    }

    @Test
    public void otpStepCountsDownOffersResendAndTellsOfTheRetrieverTimeout() {
        String mobile = "9555005002";
        NewLoginActivity a = mobileStep(mobile);
        // The countdown starts within its first minute, so the text begins with "01:", and the
        // resend link stays hidden.
        assertTrue(text(a, R.id.timertxt).startsWith("01:"));
        assertEquals(View.GONE, a.findViewById(R.id.resendotp).getVisibility());
        // Seventy seconds of looper time runs the countdown out: the timer hides and resend shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(View.GONE, a.findViewById(R.id.timertxt).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.resendotp).getVisibility());

        String first = SmsGateway.lastSms(mobile);
        // Resend first asks for confirmation with a warning dialog; confirming sends a new SMS and
        // shows the timer again.
        tap(a, R.id.resendotp);
        assertEquals(SweetAlertDialog.WARNING_TYPE, latestDialog().getAlertType());
        latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        TestServer.idleUntil(() -> a.findViewById(R.id.timertxt).getVisibility() == View.VISIBLE);
        // A changed last SMS shows that a new message went out.
        assertFalse(first.equals(SmsGateway.lastSms(mobile)));

        // Four more minutes with no SMS broadcast lets the retriever timeout reach the activity,
        // which reports it as a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("Time out, please resend", ShadowToast.getTextOfLatestToast());
    }
}
