/*
 * Forwards open-ad callbacks to Unity, each as a named message through the messenger. Payloads are
 * empty strings except for the two close events.
 */
package com.caltavia.ttplugins.openads.unity

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.openads.OpenAdsListener
import org.json.JSONException
import org.json.JSONObject

internal class UnityOpenAdsDelegate(private val unityMessenger: TTPUnityMessenger): OpenAdsListener {
    override fun onShown() {
        Log.d("TTPUnityOpenAdsDelegate", "onShown")
        unityMessenger.unitySendMessage("OnOpenAdShown", "")
    }

    override fun onClosed(data: JSONObject?) {
        Log.d("TTPUnityOpenAdsDelegate", "onClosed")
        // A null data object is sent as an empty string rather than the text null.
        unityMessenger.unitySendMessage("OnOpenAdClosed", data?.toString() ?: "")
    }

    override fun showLoadingScreen() {
        Log.d("TTPUnityOpenAdsDelegate", "showLoadingScreen")
        unityMessenger.unitySendMessage("ShowLoadingScreen", "")
    }

    override fun closeLoadingScreen(result: Boolean) {
        Log.d("TTPUnityOpenAdsDelegate", "closeLoadingScreen result: YES")
        // The message body is the serialized object, {"result":true}.
        val data = JSONObject()
        try {
            data.put("result", true)
        } catch (e: JSONException) {
            // No specific exception handling required
        }
        unityMessenger.unitySendMessage("CloseLoadingScreen", data.toString())
    }

}
