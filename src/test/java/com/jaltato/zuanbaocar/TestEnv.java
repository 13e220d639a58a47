package com.jaltato.zuanbaocar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jaltato.zuanbaocar.stub.FakeServer;

import java.util.function.BooleanSupplier;

/** Test helpers: the app, its server stand-in, and waiting for replies on the main looper. */
public final class TestEnv {
    private TestEnv() {
    }

    public static PhoneApplication app() {
        return (PhoneApplication) RuntimeEnvironment.getApplication();
    }

    /** A running server stand-in that the app's server setting points at. */
    public static FakeServer server() throws Exception {
        FakeServer server = new FakeServer();
        app().spUtils.putString("sp_server_url", server.url());
        return server;
    }

    /** Runs the main looper until {@code done} holds, for 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
