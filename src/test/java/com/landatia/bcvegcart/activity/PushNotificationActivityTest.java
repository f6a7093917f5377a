/*
 * Drives the notification screen under Robolectric: notifications are fed in through the messaging
 * service's onMessageReceived, then a freshly built PushNotificationActivity is inspected. Each
 * message carries a title and message per language plus a typeicon and a timestamp in seconds. The
 * default preferences link the two sides: the service stores what it receives, the screen reads
 * the "culan" language, and on leaving it writes what it keeps to "allsavednoti". Delivery must
 * happen before the activity is built.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationActivityTest {

    /**
     * Default preferences of the test application: the store the service writes and the screen
     * reads, so values committed here reach both.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The host's delivery of a full notification message whose texts end in the tag (timestamp in seconds). */
    private static void deliverNotification(String tag, String typeIcon, long timestamp) {
        Bundle data = new Bundle();
        // keys and texts are parallel arrays: key i gets text i plus the tag, so tag "second" puts
        // "te-title second" under "title".
        String[] keys = {"title", "message", "title_en", "msg_en", "title_hi", "msg_hi"};
        String[] texts = {"te-title ", "te-message ", "en-title ", "en-message ", "hi-title ", "hi-message "};
        for (int i = 0; i < keys.length; i++) {
            data.putString(keys[i], texts[i] + tag);
        }
        data.putString("typeicon", typeIcon);
        data.putString("timestamp", "" + timestamp);
        // A new service instance is created for each message, so only what it stores in
        // preferences carries over between deliveries.
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static View row(RecyclerView list, int position) {
        // Adapter updates and click handlers run only when the main looper is idled, so rows would
        // be stale without this.
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView creates view holders only during layout, so a fixed 480x1600 pass is
        // forced; a position that is not laid out gives null and this line would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsTheLastDayInTheStoredLanguageExpandsTheTappedOneAndBackKeepsThem() {
        // Built before any delivery: with nothing stored the nodata view shows and the list is
        // hidden.
        PushNotificationActivity empty = Robolectric.buildActivity(PushNotificationActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.nodata).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recyclerView).getVisibility());

        long now = System.currentTimeMillis() / 1000;
        // commit writes synchronously, so the language is stored before the screen below is
        // created.
        prefs().edit().putString("culan", "te").commit();
        // 25 hours old, beyond a day: expected to be left out of the list and of what is kept. The
        // other two are 10 and 1 minute old.
        deliverNotification("old", "coupon", now - 25 * 60 * 60);
        deliverNotification("first", "coupon", now - 600);
        deliverNotification("second", "offer", now - 60);

        PushNotificationActivity screen = Robolectric.buildActivity(PushNotificationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nodata).getVisibility());
        // Only the two recent notifications are rows, newest first.
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = row(list, 0), older = row(list, 1);
        assertEquals("te-title second", text(newest, R.id.textViewName));
        assertEquals("te-message second", text(newest, R.id.textViewRealName));
        assertEquals("te-title first", text(older, R.id.textViewName));
        // typeicon "offer" is expected to show ic_discount and "coupon" ic_coupon1.
        assertEquals(R.drawable.ic_discount, shadowOf(((ImageView) newest.findViewById(R.id.couponimg)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_coupon1, shadowOf(((ImageView) older.findViewById(R.id.couponimg)).getDrawable()).getCreatedFromResId());

        // Tapping row 1's title expands only that row; row 0 stays collapsed.
        older.findViewById(R.id.textViewName).performClick();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.linearLayout).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.linearLayout).getVisibility());

        // The toolbar home item finishes the screen, which stores the kept notifications; kept is
        // also the failure message of the check below.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        String kept = prefs().getString("allsavednoti", "");
        assertTrue(kept, kept.contains("te-title second") && kept.contains("te-title first") && !kept.contains("old"));
    }
}
