/*
 * Turns an install attribution change into a JSON message for Unity, sent under the name
 * AppsFlyerInstallationReceived.
 */
package com.caltavia.ttplugins.appsflyer.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.delegates.AttributionUnityMessenger;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityAppsFlyerDelegate implements AttributionUnityMessenger {
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityAppsFlyerDelegate(TTPUnityMessenger unityMessenger) {
        this.mUnityMessenger = unityMessenger;
    }

    @Override
    public void onInstallationChanged(String campaignId, String campaignName, String mediaSource) {
        String TAG = "TTPUnityAppsFlyerDelegate";

        // Log the received parameters
        Log.d(TAG, "onInstallationChanged called with campaignId: " + campaignId + ", campaignName: " + campaignName + ", mediaSource: " + mediaSource);

        try {
            JSONObject eventData = new JSONObject();
            // Each empty value becomes "NA"; for example, an empty campaignId with mediaSource "x"
            // and campaignName "y" sends {"campaignId":"NA","mediaSource":"x","campaignName":"y"}.
            eventData.put("campaignId", campaignId.isEmpty() ? "NA" : campaignId);
            eventData.put("mediaSource", mediaSource.isEmpty() ? "NA" : mediaSource);
            eventData.put("campaignName", campaignName.isEmpty() ? "NA" : campaignName);
            this.mUnityMessenger.unitySendMessage("AppsFlyerInstallationReceived", eventData.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object for OnInstallationChanged", e);
        }
    }
}
