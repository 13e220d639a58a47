package com.jaltato.zuanbaocar.log;

import android.util.Log;

/**
 * The app's log: i for information, d for the requests' debug trace, print for plain traces.
 */
public class LogUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void print(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
