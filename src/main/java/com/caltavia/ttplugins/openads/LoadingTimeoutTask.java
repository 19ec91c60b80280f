/*
 * Timer task that ends the open ads loading screen with the reason "timeout" once its delay runs
 * out, logging an openAdsReachedTimeout event to Firebase first whenever an analytics service is
 * set.
 */
package com.caltavia.ttplugins.openads;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import java.util.TimerTask;

public final class LoadingTimeoutTask extends TimerTask {
    public final TTPOpenAdsImpl mOpenAds;

    public LoadingTimeoutTask(TTPOpenAdsImpl openAds) {
        this.mOpenAds = openAds;
    }

    /*
     * TimerTask
     */
    @Override
    public final void run() {
        Analytics analytics = this.mOpenAds.mAnalytics;
        if (analytics != null)
            analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "openAdsReachedTimeout", null, false);

        this.mOpenAds.stopShowingLoadingScreen("timeout");
    }
}
