package com.cx.puse;

import android.app.Application;
import android.content.Context;

import org.xutils.x;

/**
 * The application that the host creates. Report and download code reach the app through
 * mAppContext, and x.http() needs xUtils initialised.
 */
public class PluginApplication extends Application {

    public static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = this;
        x.Ext.init(this);
    }
}
