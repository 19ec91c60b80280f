/*
 * Reports a used push notification by sending Unity a JSON message. The message holds the title,
 * or Unknown Title when it is null, and the data map as a nested object.
 */
package com.caltavia.ttplugins.pushnotifications

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

internal class PushNotificationsDelegate(public val unityMessenger: TTPUnityMessenger)
{

    fun onPushNotificationUsed(title: String?, data: Map<String, String?>) {
        Log.d("TTPPushNotificationsDelegate", "onPushNotificationUsed:" + (title ?: "Unknown Title"))
        val json = JSONObject()
        json.put("title", title ?: "Unknown Title")
        json.put("data", JSONObject(data))
        unityMessenger.unitySendMessage("OnPushNotificationUsed", json.toString())
    }

}
