/*
 * Relays core plugin events to Unity as string messages. Connectivity results go out as "true" or
 * "false", popup events carry an empty payload, and remote config updates send the JSON text, or
 * an empty string when the config is null. As an app lifecycle listener, it also announces a new
 * session on resume when TTPSessionMgr judges the state to be new. The messenger is fixed at
 * construction, and only the resume path checks it for null, so the other methods need a non-null
 * messenger.
 */
package com.caltavia.ttplugins.core.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

public class TTPUnityCoreDelegate extends AppLifeCycleOptionalListener {
    private static final String TAG = "TTPUnityCoreDelegate";

    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityCoreDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    public void onConnectivityStatusChanged(boolean isConnected) {
        Log.d(TAG, "onConnectivityStatusChanged: isConnected = " + isConnected);
        mUnityMessenger.unitySendMessage("OnConnectivityStatusChanged", Boolean.toString(isConnected));
    }

    public void onInternetConnectionCheckFinished(boolean isConnected) {
        // This local shadows the class TAG, so this one method logs under a connectivity tag.
        String TAG = "TTPConnectivityManager";
        Log.d(TAG, "onInternetConnectionCheckFinished: isConnected = " + isConnected);
        mUnityMessenger.unitySendMessage("OnInternetConnectionCheckFinished", Boolean.toString(isConnected));
    }

    public void onPopupShown() {
        Log.d(TAG, "onPopupShown");
        mUnityMessenger.unitySendMessage("OnPopupShown", "");
    }

    public void onPopupClosed() {
        Log.d(TAG, "onPopupClosed");
        mUnityMessenger.unitySendMessage("OnPopupClosed", "");
    }

    public void onRemoteConfigUpdate(JSONObject remoteConfigs) {
        Log.d(TAG, "onRemoteConfigUpdate");
        mUnityMessenger.unitySendMessage("OnRemoteConfigUpdate", remoteConfigs != null ? remoteConfigs.toString() : "");
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        if (TTPSessionMgr.isNewSession(sessionState)) {
            if (mUnityMessenger != null) {
                mUnityMessenger.unitySendMessage("OnNewTTPSession", "");
            }
        }
    }
}
