package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * Rewarded events; show and show-failure callbacks also carry the placement.
 */
public interface TTPRewardedVideoEventsListener {
    void onAdLoaded(String unitID);

    void onAdFailedToLoad(String unitID, String error);

    void onAdShown(String unitID, String placement);

    void onAdClicked(String unitID);

    /**
     * rewardData is passed as a String, and any format is up to the sender.
     */
    void onAdClosed(String unitID, String rewardData);

    void onAdFailedToShow(String unitID, String placement, String errorDescription);

    void disableAd();

    void onILRD(JSONObject ilrdData);

    /**
     * Called when ad revenue has been received.
     *
     * @param revenue the ad revenue value
     */
    void onAdRevenueReceived(double revenue);
}
