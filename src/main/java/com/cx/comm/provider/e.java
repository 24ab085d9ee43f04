package com.cx.comm.provider;

import android.content.Context;

import com.cx.comm.utils.c;

public class e {

    /**
     * The channel (org) that the installed package pkg declares, or "" when it is not installed or
     * declares none.
     */
    public static String f(Context context, String pkg) {
        String org = c.meta(context, pkg, c.CHANNEL);
        return org == null ? "" : org;
    }
}
