package com.cx.comm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cx.puse.PluginApplication;

/**
 * The app's own identity, as reports send it. Channel and destination group are meta-data of the
 * app's manifest.
 */
public class c {

    /** Meta-data name of a channel, in this app's manifest and in those of the apps it reports. */
    public static final String CHANNEL = "coop_chan";
    private static final String DEST_GROUP = "dest_grp";

    /** The package name. */
    public static String a(Context context) {
        return context.getPackageName();
    }

    /** The version name. */
    public static String b(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    /** The channel, or null when none. */
    public static String b() {
        Context context = PluginApplication.mAppContext;
        return meta(context, context.getPackageName(), CHANNEL);
    }

    /** The destination group, or null when none. */
    public static String e(Context context) {
        return meta(context, context.getPackageName(), DEST_GROUP);
    }

    /** The meta-data value that the installed package pkg declares under name, or null. */
    public static String meta(Context context, String pkg, String name) {
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData;
            Object value = data == null ? null : data.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
}
