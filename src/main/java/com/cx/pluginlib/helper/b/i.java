package com.cx.pluginlib.helper.b;

import android.util.Log;

/**
 * Log helper: c for information.
 */
public class i {

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }
}
