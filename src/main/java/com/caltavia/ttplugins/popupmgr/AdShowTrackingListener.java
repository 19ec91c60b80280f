/*
 * Forwards activity pause and resume events to the popups manager's ad-show tracking, but only for
 * a single activity class: the first one that either callback sees.
 */
package com.caltavia.ttplugins.popupmgr;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;

public final class AdShowTrackingListener implements TTPAppLifeCycleMgr.AdShowListener {
    public final TTPPopupsMgrImpl popupsMgr;

    public AdShowTrackingListener(TTPPopupsMgrImpl popupsMgr) {
        this.popupsMgr = popupsMgr;
    }

    @Override
    public final void onPaused(String aClass) {
        Log.d(TTPPopupsMgrImpl.TAG, "AdShow::onPaused:" + aClass);
        // A first pause records its class and then pauses tracking at once.
        if (popupsMgr.mAdShowActivityClassName.isEmpty())
            popupsMgr.mAdShowActivityClassName = aClass;
        if (!popupsMgr.mAdShowActivityClassName.equals(aClass))
            return;

        popupsMgr.pauseTrackingAdShow();
    }

    @Override
    public final void onResume(String aClass) {
        Log.d(TTPPopupsMgrImpl.TAG, "AdShow::onResume:" + aClass);
        // A first resume only records its class and does not resume tracking.
        if (popupsMgr.mAdShowActivityClassName.isEmpty()) {
            popupsMgr.mAdShowActivityClassName = aClass;
            return;
        }
        if (!popupsMgr.mAdShowActivityClassName.equals(aClass))
            return;

        popupsMgr.resumeTrackingAdShow();
    }
}
