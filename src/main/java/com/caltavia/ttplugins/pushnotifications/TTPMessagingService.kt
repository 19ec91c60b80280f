/*
 * Intercepts incoming FCM intents and saves each message's title and string extras under its
 * message id before the Firebase base class handles them. The push module reads them back when the
 * app opens from the notification. The latest registration token is kept in a process-wide
 * companion field and pushed to every registered listener. The start-command and message callbacks
 * only log and defer to the base class.
 */
package com.caltavia.ttplugins.pushnotifications

import android.content.Context
import android.content.Intent
import android.util.Log
import com.caltavia.ttplugins.core.interfaces.PushNotifications
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

internal class TTPMessagingService : FirebaseMessagingService() {

    companion object {
        // Last FCM token received
        var cachedToken:String = ""

        /**
         * Listeners are only added, never removed here, and each is called on every token refresh.
         */
        val tokenListeners = ArrayList<PushNotifications.TokenListener>()
    }

    override fun getStartCommandIntent(intent: Intent?): Intent {
        Log.d("TTPMessagingService", "getStartCommandIntent:" + intent?.action + " - " + intent?.extras)
        return super.getStartCommandIntent(intent)
    }

    override fun handleIntent(intent: Intent?) {
        Log.d("TTPMessagingService", "handleIntent:" + intent?.action + " - " + intent?.extras)
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null && bundle.containsKey("google.message_id")) {
                val messageId = bundle.getString("google.message_id")

                // Store title and data for later retrieval
                val prefs = applicationContext.getSharedPreferences("TTPPushNotificationsData", Context.MODE_PRIVATE)
                val title = bundle.getString("gcm.notification.title")
                // Nothing is stored without a message id, since it forms the keys, e.g. title_abc
                // and data_abc for id abc.
                if (messageId != null) {
                    var editor = prefs.edit()
                    if (title != null) {
                        editor.putString("title_$messageId", title)
                        Log.d("TTPMessagingService", "handleIntent::stored title for messageId=$messageId, title=$title")
                    }
                    // Collect and store the string extras
                    val dataMap = mutableMapOf<String, String>()
                    for (key in bundle.keySet()) {
                        // getString yields null for non-string extras, so only string values are
                        // kept. The data entry is written even when the map is empty, as {}.
                        val value = bundle.getString(key)
                        if (value != null) dataMap[key] = value
                    }
                    editor.putString("data_$messageId", JSONObject(dataMap).toString())
                    editor.apply()
                    Log.d("TTPMessagingService", "handleIntent::stored data for messageId=$messageId, keys=${dataMap.keys}")
                }
            }
        }
        // The base class runs only after the values are queued for saving.
        super.handleIntent(intent)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("TTPMessagingService", "onMessageReceived:" + remoteMessage.notification?.title + " - " + remoteMessage.notification?.body)
        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        Log.d("TTPMessagingService", "onNewToken:\n$token")
        cachedToken = token
        for (listener in tokenListeners) {
            listener.onFCMTokenReceived(token)
        }
        super.onNewToken(token)
    }
}
