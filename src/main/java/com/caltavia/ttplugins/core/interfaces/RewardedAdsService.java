/*
 * Shows one rewarded ad and reports whether one is ready or playing.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface RewardedAdsService {
    boolean showAd();
    boolean isAdPlaying();
    boolean isAdReady();
}
