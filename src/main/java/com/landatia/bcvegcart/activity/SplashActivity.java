/*
 * Splash screen that decides where a fresh launch goes. A "pushnotification" extra sends it
 * straight to PushNotificationActivity. Otherwise onCreate shows the version, connects to the
 * install referrer service, whose callback may store a referral code, and calls checkForUpdate.
 * When the Play store reports an allowed immediate update, the update flow starts. In any other
 * case, and when the check fails, a one-second timer routes to NewLoginActivity if a referral code
 * is stored, else to WelcomeActivity. The install-state listener and the timer are released in
 * onDestroy.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.model.AppUpdateType;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity implements InstallReferrerStateListener {
    TextView versionText;
    View mainView;
    private InstallReferrerClient referrerClient;
    private com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    private LocalizationActivityDelegate localeWrapper = new LocalizationActivityDelegate(this);
    private com.google.android.play.core.install.InstallStateUpdatedListener installStateListener;
    /**
     * Set only once the update check ends without starting an update; onDestroy cancels it when
     * set.
     */
    private CountDownTimer splashTimer;

    @Override
    protected void attachBaseContext(Context base) {

        // From API 17 the locale goes in as an override configuration; older versions get a
        // wrapped base context from the delegate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeWrapper.updateConfigurationLocale(base));
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(localeWrapper.attachBaseContext(base));
        }

    }

    @Override
    public Context getApplicationContext() {
        return localeWrapper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources()
    {
        Resources resources = super.getResources();
        localeWrapper.getResources(resources);
        return resources;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Any response code other than OK is ignored, and the launch proceeds without a referral
        // code.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            // Connection established.
            try {
                handleInstallReferrer();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }

        }
    }

    private void handleInstallReferrer() throws RemoteException {

        ReferrerDetails response = referrerClient.getInstallReferrer();
        String referrer = response.getInstallReferrer();
        Log.e("TAG", "Install referrer:" + response.getInstallReferrer());
        Map<String, String> referrerMap = new HashMap<>();
        if (null != referrer) {
            // The referrer is parsed as a query string, e.g. "utm_medium=app&referrer=AB12"
            // becomes utm_medium→app and referrer→AB12, with each part URL-decoded.
            String pair[] = referrer
                    .split("&");
            try {
                for (String aPair : pair) {
                    String[] keyValue = aPair
                            .split("=");

                    // A pair without "=" makes keyValue[1] throw. The catch below then skips the
                    // remaining pairs and the storage check too, so nothing is saved.
                    referrerMap.put(URLDecoder.decode(keyValue[0],
                            "UTF-8"), URLDecoder.decode(
                            keyValue[1], "UTF-8"));
                }

                // A code is stored only when both utm_medium and referrer are present. The timer
                // reads "refcode" when it finishes, so a code stored after that does not affect
                // this launch.
                if (referrerMap.containsKey("utm_medium") && referrerMap.containsKey("referrer")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sharedPreferences.edit().putString("refcode", referrerMap.get("referrer")).apply();
                    sharedPreferences.edit().commit();
                    Log.e("TAG", "UTM medium:" + referrerMap.get("utm_medium"));
                    Log.e("TAG", "UTM term:" + referrerMap.get("utm_term"));
                    Toast.makeText(this, referrerMap.get("referrer"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ignored) {

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localeWrapper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sharedPreferences.getString("culan", "").equalsIgnoreCase("");
        // A push launch skips the version text, the referrer and the update check. The clear-task
        // flag empties the current task when PushNotificationActivity starts.
        if( getIntent().hasExtra("pushnotification") ) {
            Intent intent = new Intent(this, PushNotificationActivity.class);
            intent.setFlags(Intent. FLAG_ACTIVITY_NEW_TASK |  Intent. FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        versionText = (TextView)findViewById(R.id.txtAvailableVersion);
        versionText.setText("Version:- " + BaseApplication.getInstance().getAppVersion());

        mainView = findViewById(R.id.view_main);


        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // Connects asynchronously; the result arrives in onInstallReferrerSetupFinished.
        referrerClient.startConnection(this);

        // The update check decides the next step. The timer starts only when no immediate update
        // is available and allowed, or when the check fails.
        checkForUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("Application.APPTAG", "onNewIntent - starting");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            for (String key : bundle.keySet()) {
                Log.d("Application.APPTAG", "Extras received at onNewIntent:  Key: " + key + " Value: " + bundle.get(key));
            }

            // Reads the extras of the newly delivered intent, but "body" is removed from
            // getIntent(), the intent the activity was started with.
            String title = bundle.getString("title");
            String message = bundle.getString("body");

            if(message != null && message.length() > 0){
                getIntent().removeExtra("body");
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        localeWrapper.onResume(this);

    }

    private void checkForUpdate() {
        // Every call makes a new manager and registers a new listener in the fields, including the
        // repeat call from onActivityResult.
        appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);
        com.google.android.play.core.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Create a listener to track request state updates.
        installStateListener = new com.google.android.play.core.install.InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(com.google.android.play.core.install.InstallState installState) {
                if (installState.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED)
                    // After the update is downloaded, ask the user to restart the app.
                    showUpdateSnackbar();
            }
        };
        appUpdateManager.registerListener(installStateListener);

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Both conditions are required. An available update that only allows flexible installs
            // goes to the timer, as does no update at all.
            if (appUpdateInfo.updateAvailability() == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Request the update.
                startUpdateFlow(appUpdateInfo);
            }
            else {
                startSplashTimer();
            }

        });
        // Without an answer from the store (offline, or no store service) the app goes on as
        // with no update.
        appUpdateInfoTask.addOnFailureListener(e -> startSplashTimer());
    }
    private static final int REQUEST_CODE_UPDATE = 530;
    /**
     * The store's immediate-update screen reports back to onActivityResult under
     * REQUEST_CODE_UPDATE.
     */
    private void startUpdateFlow(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_CODE_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_UPDATE) {
            // A cancelled or failed flow reruns the whole check. While an immediate update is
            // still offered, the update screen opens again, so the splash only moves on once the
            // store stops offering it.
            if (resultCode != RESULT_OK) {
                Log.d("TAG", "Update flow failed! Result code: " + resultCode);
                // If the update is cancelled or fails, check for it again.
                checkForUpdate();
            }
        }
    }

    private void showUpdateSnackbar() {

        // The bar stays until its action is used. The action calls completeUpdate, which installs
        // the downloaded update and restarts the app.
        Snackbar snkbar = Snackbar.make(mainView, "Update Downloaded", Snackbar.LENGTH_INDEFINITE);

        snkbar.setAction("Restrat", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                appUpdateManager.completeUpdate();

            }
        });
        snkbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snkbar.show();
        // After the first DOWNLOADED state the listener is dropped, so later state changes show no
        // further bar.
        unregisterUpdateListener();
    }

    private void unregisterUpdateListener() {
        // Both null checks are needed because onDestroy can run on a push launch, where
        // checkForUpdate never ran.
        if (appUpdateManager != null && installStateListener != null)
            appUpdateManager.unregisterListener(installStateListener);
    }

    @Override
    protected void onDestroy() {
        unregisterUpdateListener();
        // A splash left before its timer ends opens nothing.
        if (splashTimer != null)
            splashTimer.cancel();
        super.onDestroy();
    }

    private void startSplashTimer(){
        // A single 1000 ms interval with no tick work, used only as a one-second delay before
        // routing.
        splashTimer = new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Boolean isuserlogin = sharedPreferences.getBoolean("isuserlogin", false);
                // Routing depends only on whether "refcode" is non-empty; "buildmode" is written
                // as true on every finish.
                Boolean isRefExist = !sharedPreferences.getString("refcode", "").equalsIgnoreCase("");
                sharedPreferences.edit().putBoolean("buildmode", true).apply();
                sharedPreferences.edit().commit();
                // A stored referral code always leads to NewLoginActivity; otherwise
                // WelcomeActivity opens. Either way the splash finishes.
                if(isRefExist){
                    Intent loginIntent = new Intent(SplashActivity.this, NewLoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                    return;
                }
                if(!isRefExist) {
                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }
        }.start();
    }
}
