/*
 * Callbacks a remote config manager reports through: the load result, a config ready mid-session,
 * fetch timing with an error flag, and events to send.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.interfaces;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONObject;

public interface FirebaseRemoteConfigManagerListener {
    void configLoaded(Analytics.RemoteConfigError error);
    void midSessionConfigReady(JSONObject config);

    void remoteFetchFinished(double totalTime, Boolean hasError);

    void sendEvent(String eventName, JSONObject eventParams, boolean isRealTime);

}
