// Stands in for the SMS provider of the app's shop server (neither is part of this repository):
// every SMS the shop server stand-in sends is printed and kept, the last one per mobile number,
// where a test in the same JVM can read it.
package shopserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsGateway {

    public static final String OTP_PREFIX = "<#> Your OTP code is: ";

    private static final Map<String, String> LAST = new ConcurrentHashMap<>();
    private static final Pattern OTP = Pattern.compile(Pattern.quote(OTP_PREFIX) + "(\\d+)");

    private SmsGateway() {
    }

    /** Sends (prints) the text to the mobile number and keeps it as that number's last SMS. */
    public static void send(String mobile, String text) {
        LAST.put(mobile, text);
        System.out.println("SMS to " + mobile + ": " + text);
    }

    /** The last SMS sent to the mobile number, or null. */
    public static String lastSms(String mobile) {
        return LAST.get(mobile);
    }

    /** The OTP in the last SMS sent to the mobile number, or null. */
    public static String lastOtp(String mobile) {
        String sms = LAST.get(mobile);
        if (sms == null) {
            return null;
        }
        Matcher m = OTP.matcher(sms);
        return m.find() ? m.group(1) : null;
    }

    public static void clear() {
        LAST.clear();
    }
}
