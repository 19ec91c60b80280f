/*
 * Receives the outcome of an ad load along with the ad instance.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdLoadListener {
    void onLoaded(TTPAd adInstance, Double load_time);
    void onFailedToLoad(TTPAd adInstance, String error);
}
