package com.caltavia.ttplugins.core.common;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.CrashTool;

/**
 * Static facade over a single crash reporting tool; every call is a no-op until initCrashTool sets
 * it.
 */
public class TTPBreadCrumbs {
    private static CrashTool crashTool;

    /**
     * Custom-key names for crash reports. These are public and non-final, so any code can reassign
     * them.
     */
    public static String CONSENT_STATE = "consentState";         // Consent state
    public static String CONSENT_NEEDED = "consentNeeded";       // Whether consent is needed
    public static String BANNERS_STATE = "bannersState";         // Banners state
    public static String TTP_SESSION = "ttpSession";             // Representing the ttp session id
    public static String JURISDICTION = "Jurisdiction";          // Representing user jurisdiction
    public static String IN_FOREGROUND = "inForeground";         // Representing user currently in foreground or not
    public static String IS_CONNECTED = "isConnected";           // Connectivity state
    public static String RV_CACHED = "rvCached";                 // RV caching state
    public static String INTER_CACHED = "interCached";           // Inter caching state
    public static String IS_NEW_USER = "isNewUser";              // Is new user
    public static String TIMES_IN_BG = "timesInBackground";      // How many bg occurrences

    private TTPBreadCrumbs() { }

    public static void initCrashTool(CrashTool tool) {
        // A later call replaces the tool, and passing null turns reporting off again.
        crashTool = tool;
    }

    public static void reportNonFatalException(Throwable t) {
        if(crashTool != null) {
            crashTool.sendNonFatalException(t);
        }
    }

    public static void setCustomKey(String key, Object value) {
        if(crashTool != null) {
            // This logs at error level so the key calls show up in logcat; the key and value
            // themselves are not logged.
            Log.e("TTPBreadCrumbs", "setCustomKey: ");
            crashTool.setCustomKey(key, value);
        }
    }

    public static void writeBreadCrumb(String breadCrumb) {
        if(crashTool != null) {
            Log.e("TTPBreadCrumbs", "writeBreadCrumb: " + breadCrumb);
            crashTool.addBreadCrumb(breadCrumb);
        }
    }
}
