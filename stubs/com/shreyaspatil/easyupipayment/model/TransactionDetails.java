// Stand-in for EasyUpiPayment 3.0.0 (not served here): the UPI app's answer, read from its
// "response" text (e.g. "txnId=..&responseCode=..&Status=SUCCESS&txnRef=..").
package com.shreyaspatil.easyupipayment.model;

import android.net.Uri;

public class TransactionDetails {
    private final String transactionId;
    private final String responseCode;
    private final String approvalRefNo;
    private final TransactionStatus transactionStatus;
    private final String transactionRefId;
    private final String amount;

    public TransactionDetails(String transactionId, String responseCode, String approvalRefNo,
                              TransactionStatus transactionStatus, String transactionRefId, String amount) {
        this.transactionId = transactionId;
        this.responseCode = responseCode;
        this.approvalRefNo = approvalRefNo;
        this.transactionStatus = transactionStatus;
        this.transactionRefId = transactionRefId;
        this.amount = amount;
    }

    /** Reads the UPI app's "response" text; the amount is the one that was asked for. */
    public static TransactionDetails fromResponse(String response, String amount) {
        String transactionId = null;
        String responseCode = null;
        String approvalRefNo = null;
        String status = null;
        String transactionRefId = null;
        for (String pair : response.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = pair.substring(0, equals).trim();
            String value = Uri.decode(pair.substring(equals + 1));
            if (key.equalsIgnoreCase("txnId")) {
                transactionId = value;
            } else if (key.equalsIgnoreCase("responseCode")) {
                responseCode = value;
            } else if (key.equalsIgnoreCase("ApprovalRefNo")) {
                approvalRefNo = value;
            } else if (key.equalsIgnoreCase("Status")) {
                status = value;
            } else if (key.equalsIgnoreCase("txnRef")) {
                transactionRefId = value;
            }
        }
        TransactionStatus transactionStatus;
        if ("SUCCESS".equalsIgnoreCase(status)) {
            transactionStatus = TransactionStatus.SUCCESS;
        } else if ("SUBMITTED".equalsIgnoreCase(status) || "PENDING".equalsIgnoreCase(status)) {
            transactionStatus = TransactionStatus.SUBMITTED;
        } else {
            transactionStatus = TransactionStatus.FAILURE;
        }
        return new TransactionDetails(transactionId, responseCode, approvalRefNo, transactionStatus,
                transactionRefId, amount);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    @Override
    public String toString() {
        return "TransactionDetails{transactionId=" + transactionId
                + ", responseCode=" + responseCode
                + ", approvalRefNo=" + approvalRefNo
                + ", transactionStatus=" + transactionStatus
                + ", transactionRefId=" + transactionRefId
                + ", amount=" + amount + "}";
    }
}
