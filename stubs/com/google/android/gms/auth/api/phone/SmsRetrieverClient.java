// Stand-in for Google Play services auth-api-phone (play-services-auth-api-phone; Google Play services
// is missing on this device): starts the SMS Retriever's wait for one message. If no
// SMS_RETRIEVED_ACTION broadcast arrives within the retriever's five minutes, the TIMEOUT broadcast
// is sent to the app, as Google Play services does. setUnavailable(true) makes the start fail, as
// with missing or outdated Google Play services (static; reset it after a test).
package com.google.android.gms.auth.api.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    static final long TIMEOUT_MILLIS = 5 * 60 * 1000;

    private static boolean unavailable = false;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> startSmsRetriever() {
        if (unavailable) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
        }
        new Wait(context).start();
        return Tasks.forResult(null);
    }

    /** Test side: Google Play services fails to start the retriever, or (false) starts it again. */
    public static void setUnavailable(boolean value) {
        unavailable = value;
    }

    /** One wait: ends when a message arrives or, after TIMEOUT_MILLIS, with the TIMEOUT broadcast. */
    private static class Wait extends BroadcastReceiver implements Runnable {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());

        Wait(Context context) {
            this.context = context;
        }

        void start() {
            IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
            handler.postDelayed(this, TIMEOUT_MILLIS);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            stop();
        }

        @Override
        public void run() {
            stop();
            Intent timeout = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
            timeout.setPackage(context.getPackageName());
            timeout.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT));
            context.sendBroadcast(timeout);
        }

        private void stop() {
            handler.removeCallbacks(this);
            context.unregisterReceiver(this);
        }
    }
}
