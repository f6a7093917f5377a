/*
 * Robolectric tests of how SplashActivity routes after launch. nextAfterTimer checks that nothing
 * starts at once, then moves the main looper 1100 ms on and returns the class started after the
 * splash finishes. That is WelcomeActivity by default, NewLoginActivity when a referral code is
 * stored, and PushNotificationActivity straight away for a notification launch. standInPlayStore
 * registers a Play Store package whose install-referrer service answers a given referrer string.
 * This lets the tests check which referrer parameters end up stored as "refcode". The last test
 * drives the in-app update flow (request 530) until the update is done.
 */
package com.landatia.bcvegcart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent must point at SplashActivity, so launches here follow the
        // same path as a home-screen tap.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static String nextAfterTimer(SplashActivity splash) {
        // idle() runs only tasks that are already due. Nothing may have started yet, which shows
        // the routing waits for a delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // The delay ends within 1100 ms. After it the splash has finished and has started exactly
        // the screen returned here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherWithoutUpdateOpensWelcomeAfterItsTimer() {
        SplashActivity splash = launch();
        assertEquals("Version:- 2.45", ((TextView) splash.findViewById(R.id.txtAvailableVersion)).getText().toString());
        assertEquals(WelcomeActivity.class.getName(), nextAfterTimer(splash));
    }

    @Test
    public void updateCheckThatFailsStillOpensWelcomeAfterTheTimer() {
        // The update check is made to fail; the timer must still route to Welcome.
        AppUpdateManager.setUnreachable();
        assertEquals(WelcomeActivity.class.getName(), nextAfterTimer(launch()));
    }

    @Test
    public void storedReferralCodeOpensLogin() {
        // A referral code stored before launch is enough to route to NewLoginActivity instead of
        // Welcome.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("refcode", "AB12").commit();
        assertEquals(NewLoginActivity.class.getName(), nextAfterTimer(launch()));
    }

    @After
    public void resetPlayStore() {
        // The update manager's state is static, so it is set back to "no update" for the next
        // test.
        AppUpdateManager.setUpdateNotAvailable();
    }

    /** Stands the Play Store's install-referrer service in, answering this referrer. */
    private static void standInPlayStore(Application app, final String referrer) {
        // The package and class name of the Play Store service that install-referrer clients bind
        // to.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = service.getPackageName();
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        info.applicationInfo = store.applicationInfo;
        store.services = new ServiceInfo[]{info};
        // Installing the package lets the package manager resolve the service. The next call then
        // makes bindService on that intent connect to the binder below.
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        return answer;
                    }
                });
    }

    /** The app as installed from a campaign link: the Play Store is there before the app starts. */
    public static class CampaignInstalledApp extends BaseApplication {
        @Override
        public void onCreate() {
            // This runs before super.onCreate, so the service can already be bound when the
            // application's own start-up asks for the referrer.
            standInPlayStore(this, "utm_source=google&utm_campaign=CAMP7&utm_content=x");
            super.onCreate();
        }
    }

    @Test
    @Config(application = CampaignInstalledApp.class)
    public void campaignOfTheInstallReferrerIsStoredAtAppStartAndOpensLogin() {
        // idle() lets the referrer answer from application start arrive. The utm_campaign value
        // "CAMP7" is then stored as "refcode" before the splash is even launched.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CAMP7", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("refcode", ""));
        assertEquals(NewLoginActivity.class.getName(), nextAfterTimer(launch()));
    }

    @Test
    public void splashStoresTheReferrerOfAnInstallReferrerWithMediumAndOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // This referrer has a "referrer" value but no utm_medium, and nothing may be stored from
        // it.
        standInPlayStore(app, "referrer=AB%2012&utm_source=x");
        SplashActivity without = launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("refcode", ""));
        // The first splash is finished before the service is registered again with a referrer that
        // has a medium.
        without.finish();

        standInPlayStore(app, "utm_medium=cpc&referrer=AB%2012");
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idle();
        // With utm_medium present, the "referrer" value is stored URL-decoded: "AB%2012" becomes
        // "AB 12".
        assertEquals("AB 12", PreferenceManager.getDefaultSharedPreferences(app).getString("refcode", ""));
        assertEquals(NewLoginActivity.class.getName(), nextAfterTimer(splash));
    }

    @Test
    public void notificationLaunchGoesStraightToTheNotifications() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("pushnotification", "yes");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // A "pushnotification" extra of "yes" starts the notifications screen during setup itself,
        // with no idle.
        assertEquals(PushNotificationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After 1500 ms, longer than the timer, nothing else has been started, so the timer route
        // was skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The update flow (request 530) opened the Play Store, and nothing else was started. */
    private static ShadowActivity.IntentForResult updateFlowStarted(SplashActivity splash) {
        // getNextStartedActivityForResult and getNextStartedActivity read separate queues. The
        // flow must be in both, as the same intent, for request 530 with the Play Store package.
        ShadowActivity.IntentForResult flow = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(530, flow.requestCode);
        assertEquals("com.android.vending", flow.intent.getPackage());
        assertEquals(flow.intent, shadowOf(splash).getNextStartedActivity());
        return flow;
    }

    @Test
    public void availableUpdateStartsTheUpdateFlowAgainUntilItIsDoneAndADownloadIsCompletedFromTheSnackbar() {
        // An update is reported as available, so launch starts the update flow instead of waiting
        // only on the timer.
        AppUpdateManager.setUpdateAvailable(246);
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult flow = updateFlowStarted(splash);

        // The store's screen is left without updating: the splash asks again and offers the update again.
        shadowOf(splash).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        flow = updateFlowStarted(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());

        AppUpdateManager.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        // When the download completes, the splash shows a snackbar whose action is tapped here.
        assertEquals("Update Downloaded", ((TextView) splash.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        splash.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // A one-element array lets the success listener write the result, since a lambda can only
        // capture effectively final locals.
        final int[] availability = {0};
        AppUpdateManagerFactory.create(splash).getAppUpdateInfo().addOnSuccessListener(info -> availability[0] = info.updateAvailability());
        shadowOf(Looper.getMainLooper()).idle();
        // After the snackbar action, the update manager reports no update available.
        assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE, availability[0]);

        // Once the store has installed it, the next check finds none and the timer routes on.
        shadowOf(splash).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        // With no update left, the next result ends the flow and the timer routes to Welcome as in
        // the plain launch.
        assertEquals(WelcomeActivity.class.getName(), nextAfterTimer(splash));
    }
}
