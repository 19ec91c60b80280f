package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * Interstitial events by unit id; unlike the rewarded and app open listeners, show failures carry
 * an error.
 */
public interface TTPInterstitialEventsListener {
    void onAdLoaded(String unitID);

    void onAdFailedToLoad(String unitID, String error);

    void onAdShown(String unitID);

    void onAdClicked(String unitID);

    void onAdClosed(String unitID);

    void onAdFailedToShow(String unitID, String error);

    void onILRD(JSONObject ilrdData);

    /**
     * Tells the caller to stop offering this ad type.
     */
    void disableAd();

    /**
     * Called when ad revenue has been received.
     *
     * @param revenue the ad revenue value
     */
    void onAdRevenueReceived(double revenue);
}
