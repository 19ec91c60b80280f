/*
 * Implements the push-notification interface. It detects that the app was opened from an FCM
 * notification, hands the stored payload to Unity and logs an analytics entry event. It serves the
 * FCM token from the messaging service's cache or from a fresh Firebase fetch. Construction pulls
 * its services from the service map and registers a lifecycle listener bound to this instance. On
 * start, the launch extras are checked first. If they hold no new notification, a repeating timer
 * task starts. The last message id is remembered so the same notification is not processed twice
 * in a row.
 */
package com.caltavia.ttplugins.pushnotifications

import android.os.Bundle
import android.util.Log
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.PushNotifications
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject
import java.util.Timer

internal class TTPPushNotificationsImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject) :
    PushNotifications {

    private val pushNotificationsDelegate: PushNotificationsDelegate
    private var appInfo: TTPAppInfo
    private var analytics: Analytics? = null

    /**
     * Starts empty, so any present id other than the empty string counts as new.
     */
    private var lastDeliveredMessageId: String

    private var checkTimer: Timer? = null
    /**
     * Both starting and stopping the timer reset this counter to zero.
     */
    @JvmField var checkCount = 0
    @JvmField val maxChecks = 3

    init {
        analytics = serviceMap.getService(Analytics::class.java)
        val unityMessenger = serviceMap.getService(TTPUnityMessenger::class.java)
        this.pushNotificationsDelegate = PushNotificationsDelegate(unityMessenger)
        lastDeliveredMessageId = ""
        this.appInfo = serviceMap.getService(TTPAppInfo::class.java)
        
        // Register lifecycle listener for timer management
        val lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        lifeCycleMgr.register(PushLifeCycleListener(this))
    }

    private fun handlePushNotificationUsed(title: String?, data: Map<String, String>) {
        Log.d("TTPPushNotifications", "handlePushNotificationUsed: title=$title")
        pushNotificationsDelegate.onPushNotificationUsed(title, data)
        // The delegate still sends a missing title as Unknown Title, but it is recorded as an
        // error here.
        if (title == null) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Push_Notifications_No_Title)
        }
        sendStartFromPushEvent()
    }

    private fun sendStartFromPushEvent() {
        Log.d("TTPPushNotifications", "sendStartFromPushEvent")
        this.analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "ttpPushNotificationEntry", null, false, true)
    }

    private fun startNotificationCheckTimer() {
        Log.d("TTPPushNotifications", "startNotificationCheckTimer: Starting periodic intent check")
        
        // Stop existing timer if any
        stopNotificationCheckTimer()
        
        checkCount = 0
        checkTimer = Timer()
        // The task receives this instance, first runs after 1000 ms and then every 1000 ms until
        // the timer is cancelled.
        checkTimer?.schedule(NotificationCheckTask(this), 1000, 1000) // Check every 1 second
    }

    fun stopNotificationCheckTimer() {
        checkTimer?.cancel()
        checkTimer = null
        checkCount = 0
        Log.d("TTPPushNotifications", "stopNotificationCheckTimer: Timer stopped")
    }

    /**
     * Runs the same check as on start, but against the extras of the current activity's intent.
     * Returns true only if a new notification was processed.
     */
    fun tryProcessNotificationFromActivityIntent(): Boolean {
        Log.d("TTPPushNotifications", "tryProcessNotificationFromActivityIntent:")
        val activity = appInfo.activity
        val intent = activity.intent
        val extras = intent?.extras
        
        val processed = tryProcessNotificationFromBundle(extras)
        if (!processed) {
            Log.d("TTPPushNotifications", "tryProcessNotificationFromActivityIntent: No extras found in activity intent.")
        }
        return processed
    }

    private fun tryProcessNotificationFromBundle(extras: Bundle?): Boolean {
        if (extras == null) {
            Log.d("TTPPushNotifications", "tryProcessNotificationFromBundle: No bundle provided.")
            return false
        }

        // Example: extras with google.message_id m1, when m1 was the last delivered id, take the
        // else branch and return false.
        if (extras.containsKey("google.message_id") && extras.getString("google.message_id") != lastDeliveredMessageId) {
            lastDeliveredMessageId = extras.getString("google.message_id") ?: ""
            val title = TTPMessagingService.cachedToken
            val context = appInfo.activity
            // The payload comes from preferences the messaging service wrote under this id, and it
            // is removed as it is read.
            val payload = PushNotificationsHelper.getAndRemovePayload(lastDeliveredMessageId, context)
            handlePushNotificationUsed(payload.title, payload.data)
            Log.d("TTPPushNotifications", "tryProcessNotificationFromBundle: Processed notification with messageId=$lastDeliveredMessageId")
            return true
        } else {
            Log.d("TTPPushNotifications", "tryProcessNotificationFromBundle: No new push notification or already processed.")
        }
        
        return false
    }

    override fun addTokenListener(tokenListener: PushNotifications.TokenListener) {
        Log.d("TTPPushNotifications", "addTokenListener: ")
        val tmpToken = TTPMessagingService.cachedToken
        // The listener is kept for future token refreshes and also gets a cached token at once.
        // With no cached token, the adapter passes on only a non-empty fetched token.
        TTPMessagingService.tokenListeners.add(tokenListener)

        if (TTPMessagingService.cachedToken.isNotEmpty()) {
            Log.d("TTPMessagingService", "addTokenListener: delivering cached token")
            tokenListener.onFCMTokenReceived(TTPMessagingService.cachedToken)
            return
        }

        Log.d("TTPMessagingService", "addTokenListener: no cached token, fetching from Firebase API")
        PushNotificationsHelper.fetchToken(TokenCallbackAdapter(tokenListener))
    }

    override fun fetchFCMToken(callback: PushNotifications.FCMTokenCallback) {
        Log.d("TTPPushNotifications", "fetchFCMToken: ")
        val token = TTPMessagingService.cachedToken
        
        // If token is already cached, return it immediately via callback
        if (token.isNotEmpty()) {
            Log.d("TTPPushNotifications", "fetchFCMToken: returning cached token")
            callback.onFCMTokenReady(token)
            return
        }

        // Otherwise, fetch the token from Firebase API asynchronously
        Log.d("TTPPushNotifications", "fetchFCMToken: cached token is empty, fetching from Firebase API")
        PushNotificationsHelper.fetchToken(callback)
    }

    override fun processOnStart(extras: Bundle?) {
        Log.d("TTPPushNotifications", "processOnStart: bundle=$extras")
        
        val processed = tryProcessNotificationFromBundle(extras)
        
        // The periodic check starts only when the launch bundle had nothing new.
        if (!processed) {
            startNotificationCheckTimer()
        }
    }

    companion object {
        private const val TAG = "TTPPushNotifications"
    }
}
