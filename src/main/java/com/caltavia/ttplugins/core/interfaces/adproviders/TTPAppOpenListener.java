/*
 * Callbacks for the app-open ad lifecycle, keyed by unit ID: load success or failure, shown,
 * closed, show failure, click, and raw ILRD JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPAppOpenListener {
    void onAdLoaded(String unitID);

    void onAdFailedToLoad(String unitID, String error);

    void onAdShown(String unitID);

    void onAdClosed(String unitID);

    void onAdFailedToShow(String unitID);

    void onAdClicked(String unitID);

    void onILRD(JSONObject ilrdData);
}
