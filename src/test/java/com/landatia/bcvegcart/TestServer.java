package com.landatia.bcvegcart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * The shop server stand-in for the tests: started once per test JVM, in-process, on the free port
 * that the build reserved and hands over as "bcvegcart.port", which the app's ApiConstants reads.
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
}
