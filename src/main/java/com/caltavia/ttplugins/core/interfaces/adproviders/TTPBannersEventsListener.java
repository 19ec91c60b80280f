/*
 * Banner callbacks without an ad instance: load success, load failure with an error, and ILRD
 * JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPBannersEventsListener {
    void onAdLoaded();

    void onAdFailedToLoad(String error);

    void onILRD(JSONObject ilrdData);
}
