/*
 * Resets the popups manager's per-session counters when the app resumes into a new session, as
 * judged by TTPSessionMgr.isNewSession.
 */
package com.caltavia.ttplugins.popupmgr;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class SessionResumeListener extends AppLifeCycleOptionalListener {
    public final TTPPopupsMgrImpl popupsMgr;

    public SessionResumeListener(TTPPopupsMgrImpl popupsMgr) {
        this.popupsMgr = popupsMgr;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState resumeType) {
        Log.d(TTPPopupsMgrImpl.TAG, "onResume for state:" + resumeType);
        if (TTPSessionMgr.isNewSession(resumeType)) {
            Log.d(TTPPopupsMgrImpl.TAG, "onResume");
            // The show count and last display time are reset before updateParamsForNewSession
            // runs, so that call sees zero and -1.
            popupsMgr.mShowCount = 0;
            popupsMgr.mLastDisaplyTime = -1;
            popupsMgr.updateParamsForNewSession();
        }
    }
}
