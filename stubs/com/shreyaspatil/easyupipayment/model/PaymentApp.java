// Stand-in for EasyUpiPayment 3.0.0 (not served here): the UPI apps a payment can be sent to, with
// the package name of each.
package com.shreyaspatil.easyupipayment.model;

public enum PaymentApp {
    GOOGLE_PAY("com.google.android.apps.nbu.paisa.user"),
    PHONE_PE("com.phonepe.app"),
    PAYTM("net.one97.paytm");

    private final String packageName;

    PaymentApp(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
