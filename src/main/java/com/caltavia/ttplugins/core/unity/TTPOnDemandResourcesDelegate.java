/*
 * Forwards on-demand resource outcomes to Unity. Each callback logs the bundle name and then, if a
 * messenger was supplied, sends a hand-built JSON object under a fixed Unity method name; with no
 * messenger it only logs an error.
 */
package com.caltavia.ttplugins.core.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

public class TTPOnDemandResourcesDelegate {
    private static final String TAG = "TTPOnDemandResourcesDelegate";

    private TTPUnityMessenger mUnityMessenger;

    public TTPOnDemandResourcesDelegate(TTPUnityMessenger unityMessenger) { mUnityMessenger = unityMessenger;}

    public void onInstalled(String bundleName) {
        Log.v(TAG, "onInstalled:: " + bundleName);
        if (mUnityMessenger != null) {
            mUnityMessenger.unitySendMessage("OnODRInstalled", "{\"bundleName\":\"" + bundleName + "\"}");
        } else {
            Log.e(TAG, "onInstalled:: mUnityMessenger null");
        }
    }

    public void onFailed(String bundleName, int errorCode) {
        Log.v(TAG, "onFailed:: " + bundleName + ", " + errorCode);
        if (mUnityMessenger != null) {
            // For example, bundle "level2" with error code 3 sends {"bundleName":"level2",
            // "errorCode":3}, with the code as a bare JSON number.
            mUnityMessenger.unitySendMessage("OnODRFailed", "{\"bundleName\":\"" + bundleName + "\", \"errorCode\":" + errorCode + "}");
        } else {
            Log.e(TAG, "onFailed:: mUnityMessenger null");
        }
    }
}
