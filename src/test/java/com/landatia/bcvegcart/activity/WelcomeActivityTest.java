/*
 * Robolectric tests of the first-run welcome slides. The screen is a ViewPager with a row of dots,
 * a Next button that reads Start on the last page, a Skip button, and a language picker whose
 * choice is stored as "culan". Finishing the slides by either button starts MainActivity, finishes
 * the welcome screen and sets "isFlaunch". A later launch with a logged-in user stored goes
 * straight to MainActivity. The helpers read the default preferences, the class of the next
 * started activity and the dot colours.
 */
package com.landatia.bcvegcart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.models.User;

import com.google.gson.Gson;
import com.landatia.bcvegcart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String nextStarted(WelcomeActivity welcome) {
        // Throws NullPointerException when nothing was started, which fails the test at that
        // point.
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    /** The page's dots: only the current one in the active colour. */
    private static void assertDots(WelcomeActivity welcome, int pages, int current) {
        LinearLayout dots = welcome.findViewById(R.id.layoutDots);
        assertEquals(pages, dots.getChildCount());
        // Both colours are taken at the current page's index; for example, on page 2 the third dot
        // must show array_dot_active[2] and every other dot array_dot_inactive[2].
        int active = welcome.getResources().getIntArray(R.array.array_dot_active)[current];
        int inactive = welcome.getResources().getIntArray(R.array.array_dot_inactive)[current];
        for (int i = 0; i < pages; i++) {
            assertEquals(i == current ? active : inactive, ((TextView) dots.getChildAt(i)).getCurrentTextColor());
        }
    }

    @Test
    public void firstRunPagesFromTheLanguagePickerToMainAndLaterLaunchesGoStraightToMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        Button next = welcome.findViewById(R.id.btn_next);
        // In English there are four pages, the first being the language picker.
        assertEquals(4, pager.getAdapter().getCount());
        assertDots(welcome, 4, 0);
        // The picker page starts with English chosen, and stores it.
        assertEquals(welcome.getResources().getColor(R.color.white), ((Button) welcome.findViewById(R.id.eng)).getCurrentTextColor());
        assertEquals("en", prefs().getString("culan", ""));

        // Each Next click moves one page; idling the main looper lets the page change and the dot
        // redraw finish before the checks.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertDots(welcome, 4, page);
        }
        assertEquals("Start", next.getText().toString());
        // On the last page Skip is hidden, leaving only Start.
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(welcome));
        assertTrue(welcome.isFinishing());
        assertTrue(prefs().getBoolean("isFlaunch", false));

        // A later launch of a logged-in user skips the slides.
        User user = new User();
        // A stored user of type "0" together with isuserlogin is what lets the later launch skip
        // the slides.
        user.setType("0");
        prefs().edit().putBoolean("isuserlogin", true).putString("user", new Gson().toJson(user)).commit();
        WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void choosingTeluguStoresItTheScreenSpeaksTeluguAndSkipOpensMain() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Button telugu = controller.get().findViewById(R.id.tel);
        telugu.performClick();
        assertEquals(controller.get().getResources().getColor(R.color.white), telugu.getCurrentTextColor());
        assertEquals("te", prefs().getString("culan", ""));
        // Idling the main looper lets the language change finish; after that, controller.get()
        // gives the screen showing the Telugu pages.
        shadowOf(Looper.getMainLooper()).idle();

        WelcomeActivity recreated = controller.get();
        // In Telugu the slides have three pages, one fewer than in English.
        assertEquals(3, ((ViewPager) recreated.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertDots(recreated, 3, 0);
        assertEquals("తదుపరి", ((Button) recreated.findViewById(R.id.btn_next)).getText().toString());
        // Skip on the first page also starts MainActivity and marks the first launch as done.
        recreated.findViewById(R.id.btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(recreated));
        assertTrue(prefs().getBoolean("isFlaunch", false));
    }
}
