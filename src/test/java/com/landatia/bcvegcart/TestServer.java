package com.landatia.bcvegcart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ApiConstants;
import app.models.SavedAddress;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;
import shopserver.SmsGateway;

/**
 * The shop server stand-in for the tests: started once per test JVM, in-process, on the free port
 * that the build reserved and hands over as "bcvegcart.port", which the app's ApiConstants reads.
 * Also the helpers the tests share: requests to it, registering and signing in a member, and
 * reading screens and dialogs.
 */
public final class TestServer {
    private static ShopServer server;
    private static RequestQueue queue;

    private TestServer() {
    }

    /**
     * The server; called before each test that talks to it. It also cancels what the previous
     * test's application left in flight, so that no late answer reaches this test's screens.
     */
    public static synchronized ShopServer get() {
        RequestQueue current = BaseApplication.getInstance().getRequestQueue();
        if (queue != null && queue != current) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        queue = current;
        if (server == null) {
            try {
                server = ShopServer.start(Integer.parseInt(System.getProperty("bcvegcart.port", "8089")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper (where Volley delivers) until the condition holds, for 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    // ------------------------------------------------------------ requests and sign-in, as the app makes them

    /**
     * POSTs the form (keys and values in turn) to the server as the app's Volley requests do;
     * answers the JSON, which must not be an error answer.
     */
    public static JsonObject post(String path, String... keysAndValues) {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return post(path, form);
    }

    private static JsonObject post(String path, Map<String, String> form) {
        get();
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(ApiConstants.BASE_URL + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                assertFalse(answer.toString(), answer.get("error").getAsBoolean());
                return answer;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers a new member as NewLoginActivity does: login, then verify_otp with the
     * OTP of the SMS, in warehouse 1's area 11 (Benz Circle) unless more fields (keys and values in
     * turn, e.g. "whid", "whcyid", "clati", "clongi") say otherwise; answers verify_otp's "data".
     */
    public static JsonObject register(String mobile, String name, String address, String refcode, String... moreFields) {
        post("login", "email", mobile, "lang", "en");
        Map<String, String> form = new LinkedHashMap<>();
        form.put("mobile", mobile);
        form.put("otp", SmsGateway.lastOtp(mobile));
        form.put("islogin", "1");
        form.put("name", name);
        form.put("address", address);
        form.put("whid", "1");
        form.put("whcyid", "11");
        form.put("refcode", refcode);
        form.put("lang", "en");
        for (int i = 0; i < moreFields.length; i += 2) {
            form.put(moreFields[i], moreFields[i + 1]);
        }
        return post("verify_otp", form).getAsJsonObject("data");
    }

    /** The User that NewLoginActivity makes of verify_otp's data. */
    public static User userOf(JsonObject data) {
        User user = new User();
        user.setId(data.get("uid").getAsString());
        user.setName(data.get("uname").getAsString());
        user.setType(data.get("utype").getAsString());
        user.setMobile(data.get("umob").getAsString());
        List<SavedAddress> addresses = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("address")) {
            JsonObject a = e.getAsJsonObject();
            SavedAddress sa = new SavedAddress();
            sa.setId(a.get("addid").getAsString());
            sa.setAddress(a.get("address").getAsString());
            sa.setLatitude(a.get("addlati").getAsString());
            sa.setLongitude(a.get("addlongi").getAsString());
            sa.setCity(a.get("addcity").getAsString());
            addresses.add(sa);
        }
        user.setAddresses(addresses);
        user.setReferralCode(data.get("procode").getAsString());
        user.setImage(data.get("img").getAsString());
        return user;
    }

    /** Stores the user as NewLoginActivity stores a sign-in: "user" (Gson JSON) and "isuserlogin". */
    public static void signIn(User user) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", new Gson().toJson(user)).putBoolean("isuserlogin", true).commit();
    }

    // ------------------------------------------------------------ screens

    /** The text of the TextView with this id in the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lays the list out on a 1080 x 1920 screen and answers the item view at the position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The latest dialog shown, as a SweetAlertDialog. */
    public static SweetAlertDialog latestDialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the latest dialog is a SweetAlertDialog of this type on show; answers it. */
    public static SweetAlertDialog awaitDialog(int type) {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && latestDialog().getAlertType() == type
                && latestDialog().isShowing());
        return latestDialog();
    }
}
