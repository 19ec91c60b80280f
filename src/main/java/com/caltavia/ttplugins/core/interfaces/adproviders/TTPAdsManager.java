/*
 * Describes what one ad platform integration supplies: its mediation provider, consent forwarding,
 * platform and default network names, caching policy, an app-open ad, and factories that wrap a
 * listener the caller passes in as a banner, rewarded or interstitial manager.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdsManager {

    TTPMediationProvider getMediationProvider();

    TTPForwardConsent getForwardConsent();

    boolean canCacheWithoutInternet();

    String getAdPlatform();

    TTPAppOpenAd getAppOpenAd(boolean isPreloading);

    String getDefaultNetworkName();

    TTPBannerManager createBannerManager(TTPBannerAdsListener bannerListener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener rewardedAdsListener);

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener interstitialListener);

    boolean shouldCacheOnShow();
}
