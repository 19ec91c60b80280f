/*
 * Fetches the FCM registration token asynchronously and reports it through a callback. It also
 * reads back the title and data that the messaging service stored per message id in private shared
 * preferences. A read deletes the stored entries, so each payload is handed out once.
 */
package com.caltavia.ttplugins.pushnotifications

import android.app.Activity
import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.core.interfaces.PushNotifications
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONException
import org.json.JSONObject

internal object PushNotificationsHelper {
    fun fetchToken(callback: PushNotifications.FCMTokenCallback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
            onTokenTaskComplete(callback, task)
        }
    }

    private fun onTokenTaskComplete(
        callback: PushNotifications.FCMTokenCallback,
        task: Task<String>
    ) {
        if (task.isSuccessful) {
            val token = task.result
            Log.d("TTPMessagingService", "fetchFCMToken: token retrieved successfully from API")
            callback.onFCMTokenReady(token)
        } else {
            Log.w("TTPMessagingService", "Fetching FCM registration token failed", task.exception)
            // Failure is reported as an empty token instead of an exception, so callers must treat
            // empty as no token.
            callback.onFCMTokenReady("")
        }
    }

    fun getAndRemovePayload(messageId: String, context: Activity): NotificationPayload {
        val prefs =
            context.getSharedPreferences("TTPPushNotificationsData", Context.MODE_PRIVATE)
        val title = prefs.getString("title_$messageId", null)
        val dataJson = prefs.getString("data_$messageId", null)
        // Both keys are removed even when absent. For id m1, a second call finds neither title_m1
        // nor data_m1 and yields a null title and an empty map.
        prefs.edit().remove("title_$messageId").remove("data_$messageId").apply()

        Log.d("TTPMessagingService", "getAndRemove: title=$title for messageId=$messageId")

        val data = parseData(dataJson, messageId)

        return NotificationPayload(title, data)
    }

    private fun parseData(dataJson: String?, messageId: String): Map<String, String> {
        if (dataJson == null) {
            return emptyMap()
        }

        try {
            val dataMap = mutableMapOf<String, String>()
            val jsonObject = JSONObject(dataJson)
            val iterator: MutableIterator<*> = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next() as String
                // getString turns non-string JSON values into text, so every entry comes back as a
                // string.
                dataMap[key] = jsonObject.getString(key)
            }
            Log.d("TTPMessagingService", "parseData: data keys=${dataMap.keys} for messageId=$messageId")
            return dataMap
        } catch (e: JSONException) {
            // Malformed JSON is logged and treated like missing data rather than thrown.
            Log.e("TTPMessagingService", "parseData: failed to parse data for messageId=$messageId", e)
            return emptyMap()
        }
    }
}
