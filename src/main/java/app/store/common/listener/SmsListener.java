package app.store.common.listener;

/**
 * Receives the outcome of the SMS retriever: the OTP read from the SMS, or the timeout.
 */
public interface SmsListener {

    void onOtpReceived(String otp);

    void onOtpTimeout();
}
