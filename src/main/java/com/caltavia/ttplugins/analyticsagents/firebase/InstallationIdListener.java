/*
 * Handles completion of the Firebase Installation ID request. On success it stores the ID on the
 * agent, sends it to Unity when a messenger is attached, and logs a firebaseInstallation event; on
 * failure it records an error code instead.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.caltavia.ttplugins.analyticsagents.firebase.unity.UnityMessengerHolder;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstallationIdListener implements OnCompleteListener<String> {
    public final FirebaseAgent agent;

    public InstallationIdListener(FirebaseAgent firebaseAgent) {
        this.agent = firebaseAgent;
    }

    @Override
    public final void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            // The ID is stored before it is sent anywhere.
            Log.d("FirebaseAgent", "Installation ID: " + task.getResult());
            this.agent.firebaseInstallationId = task.getResult();
            UnityMessengerHolder unityMessengerHolder = this.agent.unityMessenger;
            // The Unity payload reads the stored field while the event below reads
            // task.getResult() again; both carry the same value.
            String firebaseInstallationId = this.agent.firebaseInstallationId;
            if (unityMessengerHolder.unityMessenger != null) {
                JSONObject unityPayload = new JSONObject();
                try {
                    unityPayload.put("installationId", firebaseInstallationId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                unityMessengerHolder.unityMessenger.unitySendMessage("OnReceivedInstallationId", unityPayload.toString());
            }
            JSONObject eventParams = new JSONObject();
            try {
                eventParams.put("installationId", task.getResult());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Logged with both timed-event flags false, so it is a plain one-off event.
            this.agent.logEvent("firebaseInstallation", eventParams, false, false);
            return;
        }
        Log.d("FirebaseAgent", "Unable to get Installation ID");
        // No event is logged on failure; only the error center records it.
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Firebase_Error_Installation_Id);
    }
}
