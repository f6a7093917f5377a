// Stand-in for EasyUpiPayment 3.0.0 (not served here): the status a UPI app answers with.
package com.shreyaspatil.easyupipayment.model;

public enum TransactionStatus {
    SUCCESS,
    FAILURE,
    SUBMITTED
}
