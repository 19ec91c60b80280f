/*
 * Runs one polling step each time its timer fires. It increments the checkCount it shares with the
 * push notifications implementation and asks that implementation to process a notification from
 * the activity intent. The timer stops once a notification is found or maxChecks is reached.
 */
package com.caltavia.ttplugins.pushnotifications;

import android.util.Log;

import java.util.TimerTask;

public final class NotificationCheckTask extends TimerTask {

    public final TTPPushNotificationsImpl impl;

    /**
     * Timer task that repeatedly checks the activity intent for a notification.
     */
    public NotificationCheckTask(TTPPushNotificationsImpl impl) {
        this.impl = impl;
    }

    @Override
    public void run() {
        this.impl.checkCount = this.impl.checkCount + 1;
        Log.d("TTPPushNotifications", "startNotificationCheckTimer::Timer check #" + this.impl.checkCount + '/' + this.impl.maxChecks);
        // The intent is checked before the count is compared, so the last allowed run still looks;
        // with maxChecks 5, the fifth run checks and then stops the timer.
        if (this.impl.tryProcessNotificationFromActivityIntent() || this.impl.checkCount >= this.impl.maxChecks) {
            Log.d("TTPPushNotifications", "startNotificationCheckTimer: Notification found or max checks reached, stopping timer");
            this.impl.stopNotificationCheckTimer();
        }
    }
}
