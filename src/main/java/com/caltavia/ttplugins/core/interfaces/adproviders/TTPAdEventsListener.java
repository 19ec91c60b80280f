package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * Unit-id based lifecycle callbacks; revenue arrives separately as a plain double.
 */
public interface TTPAdEventsListener {
    void onAdLoaded(String unitID);

    void onAdFailedToLoad(String unitID, String error);

    void onAdShown(String unitID);

    void onAdClicked(String unitID);

    void onAdClosed(String unitID);

    void onAdFailedToShow(String unitID);

    void onILRD(JSONObject ilrdData);

    /**
     * Called when ad revenue has been received.
     *
     * @param revenue the ad revenue value
     */
    void onAdRevenueReceived(double revenue);
}
