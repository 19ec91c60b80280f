package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;

/**
 * Common interface for interstitial ad providers.
 * <p>
 * Implementations handle loading, caching, and displaying interstitial ads
 * from their respective SDKs.
 */
public interface TTPInterstitialsProvider {

    /**
     * Sets the interstitial load configuration mode on the provider.
     *
     * @param lm the load mode to apply
     */
    void setConfiguration(TTPInterMode lm);

    /**
     * Returns true if an interstitial ad is currently loaded and ready to be shown.
     */
    boolean loaded();

    /**
     * Shows the loaded interstitial ad for the given ad unit placement.
     *
     * @param unitId the ad unit ID or placement identifier
     */
    void show(String unitId);

    /**
     * Shows the loaded interstitial ad for the given ad unit placement with a specific RV backfill mode.
     *
     * @param unitId           the ad unit ID or placement identifier
     * @param backfillSettings the backfill mode for this show call
     */
    void show(String unitId, TTPInterstitialRvMode backfillSettings);

    /**
     * Starts caching an interstitial ad from the underlying SDK.
     */
    void startCaching();

    /**
     * Sets the event listener for interstitial lifecycle callbacks.
     *
     * @param listener the event listener implementation
     */
    void setListener(TTPInterstitialEventsListener listener);
}
