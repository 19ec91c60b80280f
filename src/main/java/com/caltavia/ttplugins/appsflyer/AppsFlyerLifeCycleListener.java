/*
 * Forwards app lifecycle callbacks to the AppsFlyer implementation: resume passes the session
 * state straight through, and stop is relayed with no arguments.
 */
package com.caltavia.ttplugins.appsflyer;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class AppsFlyerLifeCycleListener extends AppLifeCycleOptionalListener {
    public final TTPAppsFlyerImpl impl;

    public AppsFlyerLifeCycleListener(TTPAppsFlyerImpl impl) {
        this.impl = impl;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState status) {
        this.impl.onResume(status);
    }

    @Override
    public final void onStop() {
        this.impl.onStop();
    }
}
