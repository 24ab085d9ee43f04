/*
 * Gives the device id, the device's ANDROID_ID, through one shared instance. It needs
 * PluginApplication.mAppContext to be set first.
 */
package com.cx.comm.utils;

import android.provider.Settings;

import com.cx.puse.PluginApplication;

/**
 * Device information.
 */
public class i {

    private static final i instance = new i();

    public static i a() {
        return instance;
    }

    /**
     * The device id: the device's ANDROID_ID.
     */
    public String c() {
        return Settings.Secure.getString(PluginApplication.mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
