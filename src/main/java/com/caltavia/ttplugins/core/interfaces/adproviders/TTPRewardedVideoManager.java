package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

import javax.annotation.Nonnull;

/**
 * Manages rewarded video ad caching, loading, and availability checks.
 */
public interface TTPRewardedVideoManager {

    /**
     * Configures the rewarded video ad mode.
     *
     * @param mode the rewarded video mode
     */
    void setConfiguration(@Nonnull TTPRvMode mode);

    /**
     * Checks if a rewarded video ad is ready to be shown.
     *
     * @return true if the ad is loaded and ready
     */
    boolean isLoaded();

    /**
     * Starts the rewarded video ad caching process.
     */
    void startCaching();

    /**
     * Shows the rewarded video ad to the user.
     *
     * @param callback callback for reward earned events
     */
    void show(@Nonnull TTPEarnedRewardListener callback);

    /**
     * Returns the rewarded ad being shown, for attribution after show.
     */
    TTPAd getShownRewardedAd();
}
