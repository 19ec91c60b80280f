/*
 * Combines the show and load callbacks for app-open ads, adding show failure and revenue
 * notifications.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAppOpenAdListener extends TTPAdShowListener, TTPAdLoadListener {
    void onShowFailed(String error);
    void onAdRevenuePaid(TTPAd adInstance, TTPILRDData ilrdData);

    void onAdRevenueReceived(double revenue);
}
