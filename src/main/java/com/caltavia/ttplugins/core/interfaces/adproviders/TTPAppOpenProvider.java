package com.caltavia.ttplugins.core.interfaces.adproviders;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Unit-level app open source. Boxed Boolean flags may be null, so implementations should not unbox
 * them unchecked.
 */
public interface TTPAppOpenProvider {
    /**
     * triggerLoadEvents and isViewRefreshed are passed as boxed Booleans rather than primitives.
     */
    void loadAd(String unitId, Boolean triggerLoadEvents, Boolean isViewRefreshed);

    void show();

    boolean loaded();

    void setListener(TTPAppOpenListener listener);

    /**
     * Sets how many app open ads the provider preloads.
     */
    void setPreloadNumberOfAds(int numOfAds);

    /**
     * Returns the ad network identifier.
     */
    String getAdNetwork();

    /**
     * Returns true if the ad provider requires mediation initialization before loading.
     */
    boolean shouldWaitForMediationInit();

    /**
     * Returns the ad show event parameters, or null.
     */
    @Nullable
    JSONObject getAdShowEventParameters();

    /**
     * Builds the Firebase ad impression event JSON.
     */
    JSONObject createFirebaseAdImpressionEvent();
}
