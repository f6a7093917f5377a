/*
 * Robolectric tests of UserOrdersActivity, plus order fixtures shared by the other order screens'
 * tests. The fixtures create a new user through TestServer's login and OTP requests, place and pay
 * orders with the same HTTP requests the app sends, and read orders back from the server's list or
 * its full dump. signIn stores what a signed-in user has, so screens built afterwards load that
 * user's orders. The tests check the list's rows and routing by status, pull to refresh, and
 * leaving and returning while a load is pending. They also check that an update answer signs the
 * user out.
 */
package com.landatia.bcvegcart.activity;

import static com.landatia.bcvegcart.TestServer.latestDialog;
import static com.landatia.bcvegcart.TestServer.post;
import static com.landatia.bcvegcart.TestServer.register;
import static com.landatia.bcvegcart.TestServer.text;
import static com.landatia.bcvegcart.TestServer.userOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.models.AuthUser;
import app.models.Order;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.TestServer;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserOrdersActivityTest {

    // ------------------------------------------------------------ order fixtures (also used by the
    // other order screens' tests): a new user registered and orders placed on the server over HTTP
    // with the app's own requests (login and verify_otp, the cart's place_order, payment_status), then the user signed in
    // the way NewLoginActivity stores it.

    private static final AtomicInteger NEXT = new AtomicInteger();

    /** Registers a new user (warehouse 1, area 11) through login + verify_otp and answers the stored User. */
    static User registerUser() {
        // The mobile is "6" plus nine zero-padded digits from (millis × 10 + counter) mod 10^9.
        // For example, millis ending in 000000123 with counter 1 gives 1231, so "6000001231". The
        // counter keeps two calls in the same millisecond apart.
        String mobile = String.format("6%09d", (System.currentTimeMillis() * 10 + NEXT.incrementAndGet()) % 1_000_000_000L);
        return userOf(register(mobile, "Order Tester", "12 Test Street", ""));
    }

    /** Places a cart order (place_order as CartActivity sends it) of qty x Tomato at 40 (kg); answers the order id. */
    static String placeOrder(User user, int qty, String deliveryCharge, String discount) {
        // The line total is 40 per unit with two decimals: qty 3 gives "120.00", which is also
        // sent as the order total.
        String total = String.format("%.2f", 40.0 * qty);
        String items = "[{\"id\":\"1001\",\"qty\":\"" + qty + "\",\"vegweight\":\"kg\",\"sprice\":\"40\",\"tprice\":\"" + total
                + "\",\"iname\":\"Tomato\",\"image\":\"products/tomato.png\",\"itype\":\"1\",\"seller\":\"1\"}]";
        // The fields are sent as the cart sends them, with the user's first address, warehouse 1
        // and city 11. delivery and discount go in checkdeli and discount.
        JsonObject r = post("place_order", "isnew", "0", "address", user.getAddresses().get(0).getId(), "newlati", "0",
                "delverytime", "", "delverydate", "", "userid", user.getId(), "mobile", user.getMobile(),
                "checkdeli", deliveryCharge, "selectedcity", "11", "whid", "1", "total", total, "token", "t",
                "items", items, "discount", discount, "lang", "en", "couponCode", "0", "cashbackdisc", "0");
        // The whole response is the assertion message, so a refused order shows why.
        assertTrue(r.toString(), !r.get("error").getAsBoolean());
        // The server lists orders newest first, so element 0 is the order just placed.
        return serverOrders(user).get(0).getAsJsonObject().get("oid").getAsString();
    }

    /** Pays the order by UPI the way PaymentActivity reports it (payment_status): its status becomes "1". */
    static void payOrder(User user, String orderId) {
        // nanoTime makes each transaction id different, even for repeated payments of the same
        // order.
        JsonObject r = post("payment_status", "token", "t", "orderid", orderId, "userid", user.getId(),
                "tranid", "T" + orderId + "x" + System.nanoTime(), "apprno", "0", "status", "SUCCESS", "lang", "en", "paytypel", "2");
        assertTrue(r.toString(), !r.get("error").getAsBoolean());
    }

    /** The user's orders as the server lists them (orders), newest first. */
    static com.google.gson.JsonArray serverOrders(User user) {
        return post("orders", "userid", user.getId(), "mobile", user.getMobile(), "token", "t", "lang", "en")
                .getAsJsonArray("data");
    }

    /** The stored order (with "more": reason, tranid) from the server's dump. */
    static JsonObject storedOrder(String orderId) {
        // A linear search of the dump's orders by "oid". It throws AssertionError rather than
        // answer null when the order is absent.
        for (JsonElement o : TestServer.get().dump().getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("oid").getAsString().equals(orderId)) return o.getAsJsonObject();
        }
        throw new AssertionError("no order " + orderId);
    }

    /**
     * Stores what NewLoginActivity stores for a signed-in user (TestServer.signIn) with its warehouse
     * and area, plus an FCM token.
     */
    static void signIn(User user) {
        TestServer.signIn(user);
        AuthUser warehouse = new AuthUser();
        warehouse.setId("1");
        warehouse.setName("Vijayawada");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() stores warehouse 1, area 11 and the token synchronously, before the next
        // activity reads them.
        prefs.edit().putString("warehouse", new Gson().toJson(warehouse)).putString("cityname", "Benz Circle")
                .putString("cityid", "11").putString("ftoken", "t").commit();
    }

    static UserOrdersActivity openOrders(int expectedRows) {
        UserOrdersActivity activity = Robolectric.buildActivity(UserOrdersActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The wait ends only when the adapter has exactly expectedRows, so results that are not
        // yet up to date are not read.
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expectedRows);
        // Measuring and laying the list out on a 1000×5000 area creates its view holders. Without
        // it, findViewHolderForAdapterPosition answers null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return activity;
    }

    static View row(UserOrdersActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the order row in the list and answers the screen it starts (with the order handed over). */
    static Intent tapOrder(UserOrdersActivity activity, int position) {
        // The tap starts the order's screen, and the started intent is taken from the activity's
        // queue.
        row(activity, position).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    // ------------------------------------------------------------ tests

    @Test
    public void listsTheUsersOrdersRefreshesAndOpensAnOrderByItsStatus() throws Exception {
        User user = registerUser();
        String first = placeOrder(user, 2, "20", "0");
        String second = placeOrder(user, 3, "20", "0");
        // Paying the first order turns its status to "1", while the second stays open with "0".
        payOrder(user, first);
        signIn(user);

        UserOrdersActivity activity = openOrders(2);
        // newest first: the second order (open, status "0"), then the paid first one (status "1")
        View top = row(activity, 0);
        // Each row shows the stored dummyoid, the stored date, and the price with a ₹ sign.
        assertEquals(storedOrder(second).get("dummyoid").getAsString(), text(top, R.id.order_number));
        assertEquals(storedOrder(second).get("date").getAsString(), text(top, R.id.order_date));
        assertEquals("₹" + storedOrder(second).get("price").getAsString(), text(top, R.id.order_total));
        assertEquals("Order confirmed", text(top, R.id.order_status));
        assertEquals(storedOrder(first).get("dummyoid").getAsString(), text(row(activity, 1), R.id.order_number));

        // An open order (status "0") opens UserOrderItems, and a paid one opens
        // UserShopOrderItems. Both carry the order as JSON in "order".
        Intent open = tapOrder(activity, 0);
        assertEquals(UserOrderItems.class.getName(), open.getComponent().getClassName());
        assertEquals(second, new Gson().fromJson(open.getStringExtra("order"), Order.class).getOrderId());
        Intent paid = tapOrder(activity, 1);
        assertEquals(UserShopOrderItems.class.getName(), paid.getComponent().getClassName());
        assertEquals(first, new Gson().fromJson(paid.getStringExtra("order"), Order.class).getOrderId());

        // pull to refresh loads the list again
        placeOrder(user, 1, "20", "0");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshView);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, since no swipe gesture is performed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The third order placed before the refresh must appear, so the list is reloaded from the
        // server.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void leavingWhileTheOrdersLoadEndsTheLoadAndReturningLoadsThemWithoutAToken() throws Exception {
        User user = registerUser();
        placeOrder(user, 1, "20", "0");
        signIn(user);
        // With the FCM token removed, the load must still work when the screen is resumed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("ftoken").commit();
        ActivityController<UserOrdersActivity> screen;
        synchronized (TestServer.get()) { // the server answers only after the screen was left
            screen = Robolectric.buildActivity(UserOrdersActivity.class).setup();
            // A loading dialog shows while the request is pending. Pausing must close it.
            assertTrue(latestDialog().isShowing());
            screen.pause();
            assertFalse(latestDialog().isShowing());
        }
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        // The wait gives the server's late answer time to arrive. After idling, the adapter is
        // still null, so an answer after leaving is not applied.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.getAdapter());

        // Resuming loads the orders again. The wait ends with the single order listed, and no
        // progress dialog may still be showing.
        screen.resume();
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        UserOrderItemsTest.assertNoLoadingShown();
    }

    @Test
    public void anUpdateAnswerSignsOutAndOpensTheLink() {
        User user = registerUser();
        signIn(user);
        // Version 2.46 is above the app's version, so the orders request is answered with an
        // update.
        TestServer.get().setMinVersion("2.46");
        try {
            UserOrdersActivity activity = Robolectric.buildActivity(UserOrdersActivity.class).setup().get();
            TestServer.idleUntil(() -> latestDialog() != null && latestDialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
            // Confirming must clear the login flag and warehouse, open an http link with
            // ACTION_VIEW, and finish the screen.
            latestDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            assertEquals(false, prefs.getBoolean("isuserlogin", true));
            assertEquals(false, prefs.contains("warehouse"));
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertTrue(link.getDataString().startsWith("http"));
            assertTrue(activity.isFinishing());
        } finally {
            // The minimum version is put back in finally, so the next tests get normal answers.
            TestServer.get().setMinVersion("2.45");
        }
    }
}
