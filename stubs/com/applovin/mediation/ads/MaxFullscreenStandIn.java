// Stand-in support (not an SDK class): what MaxInterstitialAd and MaxRewardedAd share; a load
// reports through the listener on the main looper, showAd() displays, pays revenue, rewards
// (rewarded only) and hides.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenStandIn {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxStandIn.Ad loadedAd;
    private final Map<String, Object> localExtraParameters = new HashMap<>();

    MaxFullscreenStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /**
     * Ignored in this stub, unlike the MAX SDK, which applies extra parameters to the ad's loads.
     */
    public void setExtraParameter(String key, String value) {
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        MaxStandIn.loadRequests.add(adUnitId);
        MaxStandIn.localExtras.put(adUnitId, new HashMap<>(localExtraParameters));
        final String failure = MaxStandIn.failureFor(adUnitId);
        final MaxStandIn.Ad ad = failure == null ? MaxStandIn.newAd(adUnitId, format) : null;
        MaxStandIn.post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null) {
                listener.onAdLoadFailed(adUnitId, MaxStandIn.error(failure));
            } else {
                loadedAd = ad;
                listener.onAdLoaded(ad);
            }
        });
    }

    public void showAd() {
        final MaxStandIn.Ad ad = loadedAd;
        loadedAd = null;
        // Display, revenue, reward and hide all run in one main-looper task with no screen shown;
        // in the MAX SDK, onAdHidden comes only when the user closes the ad.
        MaxStandIn.post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null) {
                listener.onAdDisplayFailed(MaxStandIn.newAd(adUnitId, format), MaxStandIn.error("ad not ready"));
                return;
            }
            MaxStandIn.shows.add(adUnitId);
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, MaxStandIn.reward());
            }
            listener.onAdHidden(ad);
        });
    }
}
