/*
 * Relays rewarded-ad events to Unity as named messages sent through the injected messenger, each
 * carrying a JSON string payload. Ready and not-ready share one message name, and a failed show is
 * reported through the close path.
 */
package com.caltavia.ttplugins.rewardedads.unity

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.rewardedads.RewardedAdCallback
import org.json.JSONException
import org.json.JSONObject

class RewardedAdsUnityDelegate constructor(private val mUnityMessenger: TTPUnityMessenger) :
    RewardedAdCallback {
    companion object {
        private val TAG = "TTPUnityRVDelegate"
    }

    override fun adShown(adUnit: String?, location: String) {
        Log.d(TAG, "adWillShow")
        // The shown event carries no data, so its payload is an empty string.
        mUnityMessenger.unitySendMessage("OnRewardedAdsShown", "")
    }

    override fun adIsReady() {
        Log.d(TAG, "adIsReady:location=" + "default")
        val rootObject = JSONObject()
        try {
            // Unity can tell ready from not ready only by this flag, for example {"loaded":true}
            // here and {"loaded":false} below.
            rootObject.put("loaded", true)
        } catch (e: JSONException) {
        }
        mUnityMessenger.unitySendMessage("OnRewardedAdsReady", rootObject.toString())
    }

    override fun adIsNotReady() {
        Log.d(TAG, "adIsNotReady:location=" + "default")
        val rootObject = JSONObject()
        try {
            rootObject.put("loaded", false)
        } catch (e: JSONException) {
        }
        mUnityMessenger.unitySendMessage("OnRewardedAdsReady", rootObject.toString())
    }

    override fun onShowFailed() {
        try {
            // Unity receives OnRewardedAdsClosed with shouldReward false, not a separate failure
            // message.
            onClosedWithResult(JSONObject("{\"shouldReward\":false}"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onClosedWithResult(ilrdData: JSONObject) {
        Log.d(TAG, "onClosedWithResult result: $ilrdData")
        mUnityMessenger.unitySendMessage("OnRewardedAdsClosed", ilrdData.toString())
    }

    override fun onRevenueReceived(adValue: Double) {
        Log.d(TAG, "onRevenueReceived: $adValue")
        val rootObject = JSONObject()
        try {
            // JSONObject.put throws for NaN or infinite values, and the empty catch then sends {}.
            // A value of 0.02 gives {"revenue":0.02}.
            rootObject.put("revenue", adValue)
        } catch (e: JSONException) {
        }
        mUnityMessenger.unitySendMessage("OnRewardedAdsRevenueReceived", rootObject.toString())
    }

}
