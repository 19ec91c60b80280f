/*
 * Turns interstitial events into Unity messages, each sent through the messenger as a method name
 * plus a payload that is either a JSON string or empty.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

internal class UnityInterstitialDelegate(private val messenger: TTPUnityMessenger) {
    fun onRevenueReceived(ecpm: Double) {
        Log.d("TTPUnityInterstitialDelegate", "onRevenueReceived: $ecpm")
        val json = JSONObject()
        try {
            // JSONObject.put rejects NaN and infinite values with JSONException; the error is
            // swallowed, and Unity then receives the empty object {}.
            json.put("revenue", ecpm)
        } catch (ignored: JSONException) {
        }
        val message = json.toString()
        messenger.unitySendMessage("OnInterstitialRevenueReceived", message)
    }

    fun showAd() {
        Log.d("TTPUnityInterstitialDelegate", "showAd")
        // Showing and hiding both go out as OnInterstitialLoaded, with loaded set to true or
        // false.
        sendLoaded(true)
    }

    fun hideAd() {
        Log.d("TTPUnityInterstitialDelegate", "hideAd")
        sendLoaded(false)
    }

    fun onShown() {
        Log.d("TTPUnityInterstitialDelegate", "onShown")
        messenger.unitySendMessage("OnInterstitialShown", "")
    }

    fun onClosed(ilrdData: JSONObject?) {
        Log.d("TTPUnityInterstitialDelegate", "onClosed: $ilrdData")
        // A null ILRD object is sent as an empty string rather than as JSON.
        messenger.unitySendMessage("OnInterstitialClosed", ilrdData?.toString() ?: "")
    }

    /**
     * A failed show is reported as a close without ILRD data, so Unity, which was told the show
     * started, always gets its OnInterstitialClosed.
     */
    fun onShowFailed() {
        Log.d("TTPUnityInterstitialDelegate", "onShowFailed")
        onClosed(null)
    }

    private fun sendLoaded(loaded: Boolean) {
        val json = JSONObject()
        try {
            json.put("loaded", loaded)
        } catch (ignored: JSONException) {
        }
        messenger.unitySendMessage("OnInterstitialLoaded", json.toString())
    }
}
