/*
 * Holds a notification's stored title, which may be null, and its string data.
 */
package com.caltavia.ttplugins.pushnotifications

internal data class NotificationPayload(val title: String?, val data: Map<String, String>)
