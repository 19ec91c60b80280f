package com.caltavia.ttplugins.core;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.play.core.splitcompat.SplitCompatApplication;

/**
 * Application object that installs MultiDex, for apps that exceed the limit of methods.
 */

public class TTPApplication extends SplitCompatApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before other application
        // code loads classes from secondary dex files.
        MultiDex.install(this);
    }
}
