/*
 * Listens for the SMS Retriever result broadcast and passes the outcome to the listener registered
 * through setSmsListener. On success it cuts the one-time code out of the message text, and on
 * timeout it reports that instead. A result is dropped when no listener has been set, so the
 * listener must be registered before the broadcast arrives.
 */
package com.landatia.bcvegcart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.store.common.listener.SmsListener;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    SmsListener smsListener = null;
    public void setSmsListener(SmsListener smsListener){
        this.smsListener = smsListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SmsBroadcastReceiver", "onReceive: ");
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Extras are read without a null check, so the broadcast must carry a status. Status
            // codes other than success and timeout fall through the switch and are ignored.
            Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (smsRetrieverStatus.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.d("SmsBroadcastReceiver", "onReceive: failure ");
                    if(smsListener!=null){
                        // Removes the fixed prefix and keeps only the text before the first
                        // newline, so "<#> Your OTP code is: 1234\nXYZ" yields "1234".
                        message = message.replace("<#> Your OTP code is: ","");
                        String[] array = message.split("\n");
                        message = array[0];
                        smsListener.onOtpReceived(message);
                    }
                    break;
                case CommonStatusCodes.TIMEOUT:
                    Log.d("SmsBroadcastReceiver", "onReceive: failure");
                    if(smsListener!=null){
                        smsListener.onOtpTimeout();
                    }
                    break;
            }
        }
    }
}
