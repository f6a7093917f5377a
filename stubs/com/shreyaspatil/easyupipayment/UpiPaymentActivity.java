// Stand-in for EasyUpiPayment 3.0.0 (not served here): the screen-less activity that sends the UPI
// pay intent to the chosen UPI app and turns its answer (the "response" extra) into
// TransactionDetails; no answer means the payment was cancelled.
package com.shreyaspatil.easyupipayment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.shreyaspatil.easyupipayment.model.TransactionDetails;

public class UpiPaymentActivity extends Activity {
    static final String EXTRA_PACKAGE = "upi_app_package";
    static final String EXTRA_AMOUNT = "amount";
    private static final int REQUEST_PAYMENT = 4400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent payIntent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
        payIntent.setPackage(getIntent().getStringExtra(EXTRA_PACKAGE));
        try {
            startActivityForResult(payIntent, REQUEST_PAYMENT);
        } catch (ActivityNotFoundException e) {
            EasyUpiPayment.onTransactionCancelled();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PAYMENT) {
            return;
        }
        String response = data != null ? data.getStringExtra("response") : null;
        if (response == null || response.trim().isEmpty()) {
            EasyUpiPayment.onTransactionCancelled();
        } else {
            EasyUpiPayment.onTransactionCompleted(
                    TransactionDetails.fromResponse(response, getIntent().getStringExtra(EXTRA_AMOUNT)));
        }
        finish();
    }
}
