/*
 * Hooks push notifications into the app lifecycle: on each start it logs the bundle, lets the base
 * listener handle it, then passes the bundle to processOnStart.
 */
package com.caltavia.ttplugins.pushnotifications;

import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class PushLifeCycleListener extends AppLifeCycleOptionalListener {

    public final TTPPushNotificationsImpl impl;

    public PushLifeCycleListener(TTPPushNotificationsImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onStart(Bundle bundle) {
        Log.d("TTPPushNotifications", "onStart: bundle=" + bundle);
        super.onStart(bundle);
        this.impl.processOnStart(bundle);
    }
}
