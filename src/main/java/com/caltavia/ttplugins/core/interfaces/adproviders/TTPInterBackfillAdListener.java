/*
 * Interstitial backfill callbacks: load and show results, close with ad info JSON, revenue
 * received, and requests to disable interstitials or reset interstitial revenue.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterBackfillAdListener {
    void onAdLoaded();

    void onAdShownBFAD(String unitId);

    void onAdClosed(JSONObject adInfo);

    void onAdFailedToLoad();

    void onAdFailedToShow(String unitId);

    void onInterRevenueReceived(Double adRevenue);

    void disableInters();

    void resetInterRevenue();

}
