// Stand-in for EasyUpiPayment 3.0.0 (com.shreyaspatil:EasyUpiPayment, not served here): builds the
// UPI pay link (upi://pay?pa=..&pn=..&tid=..&tr=..&tn=..&am=..&cu=INR) for the chosen UPI app;
// startPayment() sends it through UpiPaymentActivity, which hands the UPI app's answer to the
// PaymentStatusListener. The UPI app itself is outside the project.
package com.shreyaspatil.easyupipayment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import com.shreyaspatil.easyupipayment.model.PaymentApp;
import com.shreyaspatil.easyupipayment.model.TransactionDetails;

public class EasyUpiPayment {
    // One payment runs at a time; UpiPaymentActivity reports to the listener of the last one started.
    private static PaymentStatusListener paymentStatusListener;

    private final Activity activity;
    private final PaymentApp paymentApp;
    private final Uri payUri;
    private final String amount;

    private EasyUpiPayment(Activity activity, PaymentApp paymentApp, Uri payUri, String amount) {
        this.activity = activity;
        this.paymentApp = paymentApp;
        this.payUri = payUri;
        this.amount = amount;
    }

    public void setPaymentStatusListener(PaymentStatusListener listener) {
        paymentStatusListener = listener;
    }

    public void removePaymentStatusListener() {
        paymentStatusListener = null;
    }

    public void startPayment() {
        Intent intent = new Intent(activity, UpiPaymentActivity.class);
        intent.setData(payUri);
        intent.putExtra(UpiPaymentActivity.EXTRA_PACKAGE, paymentApp.getPackageName());
        intent.putExtra(UpiPaymentActivity.EXTRA_AMOUNT, amount);
        activity.startActivity(intent);
    }

    static void onTransactionCompleted(TransactionDetails transactionDetails) {
        if (paymentStatusListener != null) {
            paymentStatusListener.onTransactionCompleted(transactionDetails);
        }
    }

    static void onTransactionCancelled() {
        if (paymentStatusListener != null) {
            paymentStatusListener.onTransactionCancelled();
        }
    }

    public static class Builder {
        private final Activity activity;
        private PaymentApp paymentApp;
        private String payeeVpa;
        private String payeeName;
        private String transactionId;
        private String transactionRefId;
        private String description;
        private String amount;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder with(PaymentApp paymentApp) {
            this.paymentApp = paymentApp;
            return this;
        }

        public Builder setPayeeVpa(String payeeVpa) {
            this.payeeVpa = payeeVpa;
            return this;
        }

        public Builder setPayeeName(String payeeName) {
            this.payeeName = payeeName;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder setTransactionRefId(String transactionRefId) {
            this.transactionRefId = transactionRefId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        /** Checks the payment details and that the chosen UPI app is installed. */
        public EasyUpiPayment build() {
            if (paymentApp == null) {
                throw new IllegalStateException("Payment app is not set");
            }
            if (payeeVpa == null || !payeeVpa.matches("[^@\\s]+@[^@\\s]+")) {
                throw new IllegalStateException("Payee VPA is not valid");
            }
            if (payeeName == null || payeeName.trim().isEmpty()) {
                throw new IllegalStateException("Payee name is not set");
            }
            if (transactionId == null || transactionId.trim().isEmpty()) {
                throw new IllegalStateException("Transaction id is not set");
            }
            if (transactionRefId == null || transactionRefId.trim().isEmpty()) {
                throw new IllegalStateException("Transaction reference id is not set");
            }
            if (amount == null || !amount.matches("\\d+(\\.\\d+)?")) {
                throw new IllegalStateException("Amount is not valid");
            }
            try {
                activity.getPackageManager().getPackageInfo(paymentApp.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(paymentApp + " is not installed");
            }
            Uri.Builder uri = new Uri.Builder()
                    .scheme("upi")
                    .authority("pay")
                    .appendQueryParameter("pa", payeeVpa)
                    .appendQueryParameter("pn", payeeName)
                    .appendQueryParameter("tid", transactionId)
                    .appendQueryParameter("tr", transactionRefId);
            if (description != null) {
                uri.appendQueryParameter("tn", description);
            }
            uri.appendQueryParameter("am", amount)
                    .appendQueryParameter("cu", "INR");
            return new EasyUpiPayment(activity, paymentApp, uri.build(), amount);
        }
    }
}
