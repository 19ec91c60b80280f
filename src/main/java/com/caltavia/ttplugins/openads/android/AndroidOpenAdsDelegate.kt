package com.caltavia.ttplugins.openads.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caltavia.ttplugins.openads.OpenAdsListener
import org.json.JSONObject

/**
 * Forwards open-ad events to the native app as local broadcasts whose action names match the
 * callback names.
 */
internal class AndroidOpenAdsDelegate(context: Activity): OpenAdsListener {
    private val context: Context = context
    /**
     * No broadcast is sent for onShown; it is only logged.
     */
    override fun onShown() {
        Log.d("TTPNativeOpenAdsDelegate", "onShown")
    }

    /**
     * The data argument is not forwarded, so receivers get only the fixed message extra.
     */
    override fun onClosed(data: JSONObject?) {
        Log.d("TTPNativeOpenAdsDelegate", "onClosed")

        // Create an intent to send the message
        val intent = Intent("onClosed").apply {
            putExtra("message", "onClosed")
        }

        // Send the broadcast
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun showLoadingScreen() {
        Log.d("TTPNativeOpenAdsDelegate", "showLoadingScreen")

        // Create an intent to send the message
        val intent = Intent("showLoadingScreen").apply { putExtra("message", "showLoadingScreen") }
        // Send the broadcast
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The result extra is always true, whatever result is passed in.
     */
    override fun closeLoadingScreen(result: Boolean) {
        Log.d("TTPNativeOpenAdsDelegate", "closeLoadingScreen")
        // Create an intent to send the message
        val intent = Intent("closeLoadingScreen").apply { putExtra("result", true) }
        // Send the broadcast
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

}
