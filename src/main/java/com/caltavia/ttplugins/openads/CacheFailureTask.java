/*
 * Timer task that, when it fires, reports an open-ad load failure to the open ads implementation's
 * caching handler.
 */
package com.caltavia.ttplugins.openads;

import java.util.TimerTask;

public final class CacheFailureTask extends TimerTask {
    public final TTPOpenAdsImpl mOpenAds;

    public CacheFailureTask(TTPOpenAdsImpl openAds) {
        this.mOpenAds = openAds;
    }

    /*
     * TimerTask
     */
    @Override
    public final void run() {
        this.mOpenAds.handleCaching("onAppOpenAdFailedToLoad");
    }
}
