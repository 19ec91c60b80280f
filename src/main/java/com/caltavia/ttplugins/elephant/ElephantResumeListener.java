/*
 * Forwards app resumes to a TTPElephantImpl. On each new session it starts a background fetch of
 * installed apps, first clearing the once-per-session flag unless the session is the app start.
 */
package com.caltavia.ttplugins.elephant;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class ElephantResumeListener extends AppLifeCycleOptionalListener {
    public final TTPElephantImpl impl;

    public ElephantResumeListener(TTPElephantImpl impl) {
        this.impl = impl;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState sessionState) {
        if (TTPSessionMgr.isNewSession(sessionState)) {
            // At app start the flag is kept, so a fetch already started by onReceivedTTID is not
            // repeated.
            if (sessionState != TTPSessionMgr.SessionState.APP_START) {
                impl.requestedThisSession = false;
            }
            new Thread(new InstalledAppsTask(impl)).start();
            Log.d("TTPElephantImpl", "Elephant onResume");
        }
    }
}
