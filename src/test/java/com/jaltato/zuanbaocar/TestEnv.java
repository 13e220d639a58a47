package com.jaltato.zuanbaocar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jaltato.zuanbaocar.stub.FakeServer;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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

    /** The view under {@code root} that shows {@code text}, or null. */
    public static View find(View root, String text) {
        return first(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the view under {@code root} that shows {@code text}. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of type {@code type} under {@code root}, or null. */
    public static <T extends View> T first(View root, Class<T> type) {
        return type.cast(first(root, type::isInstance));
    }

    private static View first(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
