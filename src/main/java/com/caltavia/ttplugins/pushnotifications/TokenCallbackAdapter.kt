/*
 * Adapts a token listener to the fetch callback and forwards only non-empty tokens, so a failed
 * fetch never reaches the listener.
 */
package com.caltavia.ttplugins.pushnotifications

import com.caltavia.ttplugins.core.interfaces.PushNotifications

internal class TokenCallbackAdapter(private val listener: PushNotifications.TokenListener):
    PushNotifications.FCMTokenCallback {
    override fun onFCMTokenReady(token: String) {
        if (token.isNotEmpty()) {
            listener.onFCMTokenReceived(token)
        }
    }
}
