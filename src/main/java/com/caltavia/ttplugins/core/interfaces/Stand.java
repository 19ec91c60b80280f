/*
 * Shows a stand by placement, in the current or another Activity, and reports its load, show,
 * failure and close events to added listeners; FailReason says why a show failed, for example
 * POPUPS_MGR_DECLINED.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.app.Activity;

public interface Stand {
    public abstract boolean showStand(String placement);
    public abstract boolean isStandReady();
    public abstract void showStandFromAnotherActivity(Activity activity, String placement);

    public static interface Listener {
        public static enum FailReason {
            NETWORK_UNAVAILABLE, NOT_READY, ALREADY_SHOWN,
            PROMOTION_PATH_UNKNOWN, POPUPS_MGR_DECLINED;
        }
        public void onLoaded();
        public void onFailLoading(String error);
        public void onWillShow();
        public void onDidFailShow(Stand.Listener.FailReason reason);
        public void onDidClose();
    }

    public void addListener(Stand.Listener listener);
}
