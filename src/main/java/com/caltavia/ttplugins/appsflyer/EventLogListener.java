/*
 * Per-event callback for AppsFlyer event logging: success logs the event name kept from
 * construction, while an error records an event-failure code and logs neither the code nor the
 * message.
 */
package com.caltavia.ttplugins.appsflyer;

import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;

public final class EventLogListener implements AppsFlyerRequestListener {
    public final String eventName;

    public EventLogListener(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public final void onSuccess() {
        Log.d(TTPAppsFlyerImpl.TAG, "logEvent: " + this.eventName + "  success");
    }

    @Override
    public final void onError(int code, String message) {
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Event_Failed);
    }
}
