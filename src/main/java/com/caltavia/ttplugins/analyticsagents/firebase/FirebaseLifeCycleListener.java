/*
 * Relays app lifecycle callbacks to a Firebase agent: resumes pass the session state on, and stops
 * log an event.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class FirebaseLifeCycleListener extends AppLifeCycleOptionalListener {
    public final FirebaseAgent agent;

    public FirebaseLifeCycleListener(FirebaseAgent firebaseAgent) {
        this.agent = firebaseAgent;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState sessionState) {
        super.onResume(sessionState);
        // The base onResume runs before the agent sees the new session state.
        FirebaseAgent.onSessionStateChanged(this.agent, sessionState);
    }

    @Override
    public final void onStop() {
        // Logged with null params and marked as the end of a timed event.
        this.agent.logEvent("onStop", null, false, true);
    }
}
