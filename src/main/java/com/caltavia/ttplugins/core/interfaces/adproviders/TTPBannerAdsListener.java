/*
 * Banner callbacks: an ad request notice by network and unit, the load result for an ad instance,
 * and ILRD data.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPBannerAdsListener {
    void sendAdRequestEvent(String adNetwork, String unitId);
    void onAdLoaded(TTPAd adInstance, Double revenueMicros);
    void onAdFailedToLoad(TTPAd adInstance, String error);
    void onILRDData(TTPAd adInstance, TTPILRDData data);
}
