// Stand-in for Google Play services auth-api-phone (play-services-auth-api-phone; Google Play services
// is missing on this device): the SMS Retriever. The retrieved message arrives as the
// SMS_RETRIEVED_ACTION broadcast with EXTRA_STATUS (a Status, SUCCESS) and EXTRA_SMS_MESSAGE (the
// text); here whoever plays the phone network (a test, the start script) sends it.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
