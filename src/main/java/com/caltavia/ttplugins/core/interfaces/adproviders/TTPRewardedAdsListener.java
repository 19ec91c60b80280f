/*
 * Extends TTPAdShowListener with the rewarded-ad callbacks. These cover load success and failure,
 * readiness per network, revenue (a plain value or TTPILRDData), ad request tracking, show failure
 * and a debug report of the current ad's units, providers and revenues. Load, failure, ILRD and
 * request callbacks each come as a pair, where the longer form adds timeToFill and timeToRequest.
 * An implementation must handle both forms of each pair.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

public interface TTPRewardedAdsListener extends TTPAdShowListener {

    /**
     * revenue, timeToFill and timeToRequest are boxed Double, so callers may pass null for any of
     * them.
     */
    void onLoaded(TTPAd adInstance, Double revenue, String error, boolean trackEvent);

    void onLoaded(TTPAd adInstance, Double revenue, String error, boolean trackEvent, Double timeToFill, Double timeToRequest);

    void onFailedToLoad(TTPAd adInstance, String errorMessage, String errorCode, boolean networkNotifier, boolean trackEvent);

    void onFailedToLoad(TTPAd adInstance, String errorMessage, String errorCode, boolean networkNotifier, boolean trackEvent, Double timeToFill, Double timeToRequest);

    void onAdRevenueReceived(double value);

    void onAdRevenuePaid(TTPAd adInstance, TTPILRDData ilrdData);

    void onAdIsReady(String adNetworkName);

    void onAdIsNotReady(String error, String adNetworkName);

    void onILRDDataReceived(TTPAd adInstance, TTPILRDData ilrdData, String error);

    void onILRDDataReceived(TTPAd adInstance, TTPILRDData ilrdData, String error, Double timeToFill, Double timeToRequest);

    void disableAd();

    void sendAdRequest(String requestId, String adRequestId);

    void sendAdRequest(String requestId, String adRequestId, Double timeToFill, Double timeToRequest);

    void onDebugCurrentAdShow(List<String> adUnitIds, List<String> adProviders, List<Double> revenues);

    void onShowFailed(TTPAd adInstance, String message, String code);
}
