/*
 * Robolectric tests of the FirebaseMessaging service; each delivery builds a new service and hands
 * it a RemoteMessage made from string key/value pairs. A new token is stored as "ftoken" and sent
 * by the next request to the test server. Complete notification messages are saved under
 * "allsavednoti" as a JSON list of Coupon, with B (later timestamp, delivered last) first, and are
 * posted in the language stored in "culan". "isAds" and "isLogout" messages set preference flags,
 * and a message without typeicon is neither saved nor posted. The tests find posted notifications
 * by using the timestamp as the notification id.
 */
package com.landatia.bcvegcart.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.models.Coupon;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landatia.bcvegcart.TestServer;
import com.landatia.bcvegcart.activity.SplashActivity;
import com.landatia.bcvegcart.activity.WareHouseActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    /** The host's delivery of a data message: the keys and values in pairs. */
    private static void deliver(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Keys and values alternate, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each call creates a new service, so nothing carries over between deliveries except what
        // is stored in preferences.
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** A full notification message whose texts all end in the tag; the timestamp in seconds. */
    private static void deliverNotification(String tag, String typeIcon, long timestamp) {
        // Every language variant is filled and tagged, so the assertions can tell which text the
        // service chose, for example "hi-title A" against "en-title A".
        deliver("title", "te-title " + tag, "message", "te-message " + tag, "title_en", "en-title " + tag,
                "msg_en", "en-message " + tag, "title_hi", "hi-title " + tag, "msg_hi", "hi-message " + tag,
                "typeicon", typeIcon, "timestamp", "" + timestamp);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<Coupon> stored() {
        // With nothing stored, Gson gets an empty string and returns null, not an empty list.
        return new Gson().fromJson(prefs().getString("allsavednoti", ""), new TypeToken<List<Coupon>>() {
        }.getType());
    }

    private static Notification posted(long timestamp) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The timestamp in seconds, cast to int, is the id looked up; the result is null when
        // nothing was posted under that id.
        return shadowOf(nm).getNotification((int) timestamp);
    }

    @Test
    public void tokenDeliveredToTheServiceIsSentByTheNextRequest() {
        // nanoTime makes the token unique to this run, so sawToken cannot match a token from
        // another test.
        String token = "fcm-i11-" + System.nanoTime();
        TestServer.get();
        Robolectric.buildService(FirebaseMessaging.class).create().get().onNewToken(token);
        assertEquals(token, prefs().getString("ftoken", null));
        // Building WareHouseActivity makes the "warehouses" request, which must carry the new
        // token.
        Robolectric.buildActivity(WareHouseActivity.class).setup();
        TestServer.idleUntil(() -> TestServer.get().sawToken("warehouses", token));
    }

    @Test
    public void hindiAndEnglishMessagesAreStoredAndPostedInTheStoredLanguage() {
        // Timestamps are in seconds, 20 and 10 seconds back, which gives two distinct notification
        // ids and makes B the newer message.
        long now = System.currentTimeMillis() / 1000;
        prefs().edit().putString("culan", "hi").commit();
        deliverNotification("A", "coupon", now - 20);
        // With "culan" emptied, B is posted in English.
        prefs().edit().putString("culan", "").commit();
        deliverNotification("B", "offer", now - 10);

        List<Coupon> saved = stored();
        assertEquals(2, saved.size());
        // B, delivered last and with the later timestamp, is at index 0.
        Coupon b = saved.get(0), a = saved.get(1);
        assertEquals("" + (now - 10), b.getTimestamp());
        // The stored record keeps the texts in all three languages, whatever language was used for
        // posting.
        assertEquals("te-title B", b.getTitle());
        assertEquals("te-message B", b.getMessage());
        assertEquals("en-title B", b.getTitleEn());
        assertEquals("en-message B", b.getMsgEn());
        assertEquals("hi-title B", b.getTitleHi());
        assertEquals("hi-message B", b.getMsgHi());
        assertEquals("offer", b.getTypeIcon());
        assertEquals("coupon", a.getTypeIcon());

        Notification hindi = posted(now - 20), english = posted(now - 10);
        assertEquals("hi-title A", hindi.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hi-message A", hindi.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("en-title B", english.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("en-message B", english.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification goes on the "Sesame" channel, which must also exist in the
        // NotificationManager.
        assertEquals("Sesame", english.getChannelId());
        assertNotNull(nm.getNotificationChannel("Sesame"));
        // Tapping the notification opens SplashActivity with "pushnotification" set to "yes".
        Intent open = shadowOf(english.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("yes", open.getStringExtra("pushnotification"));
    }

    @Test
    public void adsAndLogoutMessagesSetTheirFlagsAndIncompleteMessagesAreDropped() {
        // Logged in first, so the logout message has a flag to clear.
        prefs().edit().putBoolean("isuserlogin", true).commit();
        deliver("isAds", "0");
        assertFalse(prefs().getBoolean("isAds", true));
        deliver("isAds", "1");
        assertTrue(prefs().getBoolean("isAds", false));
        // Messages about ads leave the login flag untouched.
        assertTrue(prefs().getBoolean("isuserlogin", false));
        deliver("isLogout", "1");
        assertFalse(prefs().getBoolean("isuserlogin", true));

        long now = System.currentTimeMillis() / 1000;
        // This message has every field except typeicon, and nothing is saved or posted for it.
        deliver("title", "t", "message", "m", "title_en", "t", "msg_en", "m", "title_hi", "t", "msg_hi", "m",
                "timestamp", "" + now);
        assertEquals("", prefs().getString("allsavednoti", ""));
        assertNull(posted(now));
    }
}
