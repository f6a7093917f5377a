/*
 * Tests the profile screen against the shared test server. Members are registered through
 * TestServer.register and signed in, so the app's "user" preference holds them. ProfileActivity is
 * then built to check the name, mobile, referral code, address radio buttons and referral stats it
 * shows. Edits are made through SweetAlert dialogs, whose field is found by walking the latest
 * dialog's view tree. The tests poll both the saved "user" preference and the server copy read by
 * stored, so each change must land on both sides. Other tests cover a missing user, the storage
 * permission and picker flow, and a language switch that recreates the screen.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.register;
import static com.landatia.bcvegcart.TestServer.signIn;
import static com.landatia.bcvegcart.TestServer.text;
import static com.landatia.bcvegcart.TestServer.userOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ApiConstants;
import app.models.User;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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
public class ProfileActivityTest {
    /**
     * Added to the time in freshMobile and incremented on each call, so numbers made close
     * together still differ.
     */
    private static int nextMobile = 0;

    /**
     * Shared preferences of the test application, holding "user", "ftoken" and "culan" as written
     * by sign-in and the screen.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestServer.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // the FCM token the app's messaging service would have stored (the requests send it)
        prefs.edit().putString("ftoken", "profile-test-token").commit();
    }

    // ------------------------------------------------------------------ helpers

    private static String freshMobile() {
        // "71" plus eight zero-padded digits: microseconds plus the counter, modulo 100,000,000; a
        // sum of 123456789 gives 7123456789.
        return String.format("71%08d", (System.nanoTime() / 1000 + nextMobile++) % 100_000_000L);
    }

    /**
     * Copies the stream in 8 KiB chunks until read returns 0 or less; an empty stream gives an
     * empty array.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The server's stored copy of the member with this mobile. */
    static JsonObject stored(String mobile) {
        // Linear scan of the dump's users; throws AssertionError instead of returning null, so a
        // missing member fails at the lookup.
        for (JsonElement e : TestServer.get().dump().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("umob").getAsString().equals(mobile)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + mobile);
    }

    private User savedUser() {
        // Reads the member as the app saved it, so the tests see what the screen persisted rather
        // than the view text.
        return new Gson().fromJson(prefs.getString("user", ""), User.class);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, the root
     * included, or null.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the latest (SweetAlert) dialog's field and taps its confirm button. */
    private static android.app.Dialog typeAndConfirm(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The field is found by type, as the first EditText in the dialog's tree, so this breaks
        // if the dialog gains a second one before it.
        first(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        // The confirm button id comes from the SweetAlert library's own R class.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        return dialog;
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void showsTheSignedInMemberReferralStatsAndSharesTheCode() {
        String mobile = freshMobile();
        // Registered with an empty referral code; a second member then registers with this
        // member's code, so the stats count one.
        JsonObject me = register(mobile, "Lakshmi Devi", "Door " + mobile + ", MG Road", "");
        register(freshMobile(), "Suresh Babu", "MG Road", me.get("procode").getAsString());
        signIn(userOf(me));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Lakshmi Devi", text(profile, R.id.proname));
        assertEquals(mobile, text(profile, R.id.promobile));
        assertEquals(me.get("procode").getAsString(), text(profile, R.id.procode));
        RadioGroup addresses = profile.findViewById(R.id.rg);
        // One registered address becomes one radio button carrying the address text.
        assertEquals(1, addresses.getChildCount());
        assertEquals("Door " + mobile + ", MG Road", ((RadioButton) addresses.getChildAt(0)).getText().toString());

        // referral_info: one member joined with the code, and the referrer's cashback for it
        TestServer.idleUntil(() -> text(profile, R.id.memes).equals("1"));
        assertEquals("25", text(profile, R.id.cahback));

        profile.findViewById(R.id.procode).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Tapping the code opens a share chooser; the wrapped send text carries the code after the
        // URL-encoded "utm_campaign=".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("utm_campaign%3D" + me.get("procode").getAsString()));
    }

    @Test
    public void nameAndAddressChangesReachTheServerAndSurviveARestart() {
        String mobile = freshMobile();
        signIn(userOf(register(mobile, "Old Name", "Door " + mobile + ", MG Road", "")));
        prefs.edit().remove("ftoken").commit(); // no push token stored yet
        // The controller is kept so this instance can be destroyed and the screen rebuilt from
        // stored data.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();

        // an empty name is refused: the dialog stays and nothing is sent
        profile.findViewById(R.id.proname).performClick();
        // typeAndConfirm returns the dialog, which must still be showing; it is dismissed by hand
        // before the next edit.
        assertTrue(typeAndConfirm("").isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        profile.findViewById(R.id.proname).performClick();
        typeAndConfirm("New Name");
        // Saving is asynchronous; the test waits for the "user" preference, then checks the label
        // and the server copy.
        TestServer.idleUntil(() -> "New Name".equals(savedUser().getName()));
        assertEquals("New Name", text(profile, R.id.proname));
        assertEquals("New Name", stored(mobile).get("uname").getAsString());

        RadioGroup addresses = profile.findViewById(R.id.rg);
        // Tapping an address radio button opens the same kind of edit dialog; the new text
        // replaces address 0.
        addresses.getChildAt(0).performClick();
        typeAndConfirm("Flat 7, Ring Road");
        TestServer.idleUntil(() -> "Flat 7, Ring Road".equals(savedUser().getAddresses().get(0).getAddress()));
        assertEquals("Flat 7, Ring Road", stored(mobile).getAsJsonArray("address").get(0).getAsJsonObject().get("address").getAsString());

        // A new instance built after the first is destroyed must show both edits, so they come
        // from stored data rather than old views.
        controller.pause().stop().destroy();
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("New Name", text(again, R.id.proname));
        RadioGroup rebuilt = again.findViewById(R.id.rg);
        assertEquals("Flat 7, Ring Road", ((RadioButton) rebuilt.getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutSavedUserTheNameTapOpensNothing() {
        prefs.edit().remove("user").commit();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Counts the dialogs shown so far; with no "user" preference, the name tap must not add
        // one.
        int shown = ShadowDialog.getShownDialogs().size();
        profile.findViewById(R.id.proname).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cameraAsksForStorageThenUploadsThePickedPictureAndKeepsItsPath() throws IOException {
        String mobile = freshMobile();
        signIn(userOf(register(mobile, "Photo Member", "Door " + mobile + ", MG Road", "")));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowActivity screen = shadowOf(profile);

        // without the storage permission the camera icon asks for it, and no picker opens yet
        profile.findViewById(R.id.iv_camera).performClick();
        // Request code 100 is what the screen uses for storage.
        assertEquals(100, screen.getLastRequestedPermission().requestCode);
        // The one activity started for result so far is not an ACTION_PICK, and nothing else is
        // queued.
        assertFalse(Intent.ACTION_PICK.equals(screen.getNextStartedActivityForResult().intent.getAction()));
        assertNull(screen.getNextStartedActivityForResult());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand for request 100, with both grants 0
        // (PERMISSION_GRANTED); only then does the picker start.
        profile.onRequestPermissionsResult(100, screen.getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // the gallery answers with a picture it serves through the content resolver
        Bitmap picture = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/4711");
        // The shadow content resolver serves these PNG bytes for the URI, so the screen can open
        // it like a gallery item.
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // shown in the round image view, then uploaded (profile_image) as JPEG; the answered path is kept in "user"
        Bitmap shown = ((BitmapDrawable) ((de.hdodenhof.circleimageview.CircleImageView) profile.findViewById(R.id.profileimage)).getDrawable()).getBitmap();
        // The upload is asynchronous; the test waits for a non-empty image path in the saved user,
        // which must equal the server's "img".
        TestServer.idleUntil(() -> !savedUser().getImage().isEmpty());
        String path = savedUser().getImage();
        assertEquals(stored(mobile).get("img").getAsString(), path);
        // Downloads the stored file from the image base URL plus the saved path.
        try (InputStream in = new URL(ApiConstants.IMAGE_BASE_URL + path).openStream()) {
            byte[] served = readAll(in);
            // Bytes 0 and 1 combined low byte first must give 0xD8FF, that is FF then D8, the JPEG
            // start-of-image marker.
            assertEquals(0xD8FF, (served[0] & 0xFF) | (served[1] & 0xFF) << 8);
            Bitmap decoded = BitmapFactory.decodeByteArray(served, 0, served.length);
            // The decoded upload must have the same width and height as the bitmap shown on
            // screen.
            assertEquals(shown.getWidth(), decoded.getWidth());
            assertEquals(shown.getHeight(), decoded.getHeight());
        }
    }

    @Test
    public void languageChoiceIsStoredAndApplied() {
        signIn(userOf(register(freshMobile(), "Telugu Member", "MG Road", "")));
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity before = controller.get();
        // An English string read before switching, to compare with the recreated screen.
        String english = before.getString(R.string.cashbacklabel);

        before.findViewById(R.id.tel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the Telugu button's tap has stored "te" under "culan".
        assertEquals("te", prefs.getString("culan", ""));
        // the screen is built again in Telugu, with the Telugu button marked
        ProfileActivity recreated = controller.get();
        assertNotSame(before, recreated);
        assertEquals("te", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        String telugu = recreated.getString(R.string.cashbacklabel);
        assertFalse(english.equals(telugu));
        // Some view in the new tree must show the translated label, found by withText.
        assertNotNull(withText(recreated.getWindow().getDecorView(), telugu));
        // The selected language button's text is white.
        assertEquals(Color.WHITE, ((TextView) recreated.findViewById(R.id.tel)).getCurrentTextColor());
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, or null if
     * none does.
     */
    private static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
