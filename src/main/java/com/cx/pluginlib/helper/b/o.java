package com.cx.pluginlib.helper.b;

import android.util.Log;

/**
 * Log helper: a for errors, b for debug messages.
 */
public class o {

    public static void a(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.d(tag, msg);
    }
}
