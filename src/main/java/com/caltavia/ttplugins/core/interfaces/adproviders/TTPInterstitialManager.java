package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;

import javax.annotation.Nonnull;

/**
 * Manages interstitial ad caching, loading, and availability checks.
 */
public interface TTPInterstitialManager {

    /**
     * Configures the interstitial ad mode.
     *
     * @param mode the interstitial mode
     */
    void setConfiguration(@Nonnull TTPInterMode mode);

    /**
     * Checks if an interstitial ad is ready to be shown.
     *
     * @return true if the ad is loaded and ready
     */
    boolean isLoaded();

    /**
     * Starts the interstitial ad caching process.
     */
    void startCaching();

    /**
     * Returns the interstitial that is being shown, for revenue and event attribution.
     */
    TTPAd getShownInterstitial();

    /**
     * Takes no placement, unlike TTPInterstitialsProvider.show.
     */
    void show();
}
