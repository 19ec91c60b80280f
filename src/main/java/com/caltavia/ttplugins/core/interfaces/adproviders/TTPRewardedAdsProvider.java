package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

/**
 * Common interface for rewarded video ad providers.
 * <p>
 * Implementations handle loading, caching, and displaying rewarded ads
 * from their respective SDKs.
 */
public interface TTPRewardedAdsProvider {

    /**
     * Sets the rewarded load configuration mode on the provider.
     *
     * @param lm the load mode to apply
     */
    void setConfiguration(TTPRvMode lm);

    /**
     * Returns true if a rewarded ad is currently loaded and ready to be shown.
     */
    boolean loaded();

    /**
     * Shows the loaded rewarded ad for the given ad unit placement.
     *
     * @param unitId the ad unit ID or placement identifier
     */
    void show(String unitId);

    /**
     * Starts caching a rewarded ad from the underlying SDK.
     */
    void startCaching();

    /**
     * Sets the reward callback listener for user-earned-reward events.
     *
     * @param listener the reward callback implementation
     */
    void setRewardListener(TTPEarnedRewardListener listener);

    /**
     * Sets the event listener for rewarded video lifecycle callbacks.
     *
     * @param listener the event listener implementation
     */
    void setListener(TTPRewardedVideoEventsListener listener);
}
