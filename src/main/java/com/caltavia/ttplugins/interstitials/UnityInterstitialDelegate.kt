package com.caltavia.ttplugins.interstitials

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

internal class UnityInterstitialDelegate(private val messenger: TTPUnityMessenger) {
    /**
     * The value is sent to Unity as {"revenue": value}.
     */
    fun onRevenueReceived(ecpm: Double) {
        Log.d("TTPUnityInterstitialDelegate", "onRevenueReceived: $ecpm")
        val json = JSONObject()
        try {
            json.put("revenue", ecpm)
        } catch (ignored: JSONException) {
        }
        val message = json.toString()
        messenger.unitySendMessage("OnInterstitialRevenueReceived", message)
    }
}
