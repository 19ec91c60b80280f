// Stand-in support for the AppLovin MAX ad classes (not an SDK class): the pretend ad network
// behind MaxInterstitialAd, MaxRewardedAd and MaxAdView. A load fills on the main looper unless a
// test has asked an ad unit to fail with failAdUnit(); every load request is recorded in order.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MaxStandIn {
    /** Ad unit ids in the order loads were requested. */
    public static final List<String> loadRequests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> failures = new HashMap<>();
    public static volatile double revenue = 0.01;
    /** Revenue of one ad unit's ads where a test sets it (else revenue). */
    public static final Map<String, Double> revenueByAdUnit = Collections.synchronizedMap(new HashMap<>());
    /** Ad unit ids in the order their ads were displayed. */
    public static final List<String> shows = Collections.synchronizedList(new ArrayList<>());
    public static volatile int rewardAmount = 1;
    /** By ad unit id, the local extra parameters of its last fullscreen load. */
    public static final Map<String, Map<String, Object>> localExtras = new ConcurrentHashMap<>();
    public static volatile String rewardLabel = "coins";

    private MaxStandIn() {
    }

    /** Makes every later load of this ad unit fail with the message (null clears it). */
    public static synchronized void failAdUnit(String adUnitId, String message) {
        if (message == null) {
            failures.remove(adUnitId);
        } else {
            failures.put(adUnitId, message);
        }
    }

    public static synchronized void reset() {
        failures.clear();
        loadRequests.clear();
        revenueByAdUnit.clear();
        shows.clear();
        MaxRewardedAd.clearInstances();
        revenue = 0.01;
        rewardAmount = 1;
        rewardLabel = "coins";
        localExtras.clear();
    }

    static synchronized String failureFor(String adUnitId) {
        return failures.get(adUnitId);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static Ad newAd(String adUnitId, MaxAdFormat format) {
        return new Ad(adUnitId, format, "AppLovin", revenueByAdUnit.getOrDefault(adUnitId, revenue));
    }

    static MaxError error(String message) {
        return new MaxError() {
            @Override
            public int getCode() {
                return 204;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return "MaxError{code=204, message=" + message + "}";
            }
        };
    }

    static MaxReward reward() {
        final int amount = rewardAmount;
        final String label = rewardLabel;
        return new MaxReward() {
            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    static final class Ad implements MaxAd, MaxAdWaterfallInfo {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String network;
        private final double adRevenue;

        Ad(String adUnitId, MaxAdFormat format, String network, double adRevenue) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.network = network;
            this.adRevenue = adRevenue;
        }

        @Override public String getAdUnitId() { return adUnitId; }
        @Override public String getNetworkName() { return network; }
        @Override public String getNetworkPlacement() { return adUnitId + "-placement"; }
        @Override public String getPlacement() { return null; }
        @Override public String getCreativeId() { return "creative-1"; }
        @Override public double getRevenue() { return adRevenue; }
        @Override public String getRevenuePrecision() { return "exact"; }
        @Override public MaxAdWaterfallInfo getWaterfall() { return this; }

        @Override
        public List<MaxNetworkResponseInfo> getNetworkResponses() {
            MaxNetworkResponseInfo response = new MaxNetworkResponseInfo() {
                @Override
                public MaxMediatedNetworkInfo getMediatedNetwork() {
                    return () -> "com.applovin.mediation.adapters." + network + "MediationAdapter";
                }

                @Override
                public long getLatencyMillis() {
                    return 10;
                }
            };
            return Collections.singletonList(response);
        }

        @Override
        public String toString() {
            return "MaxAd{adUnitId=" + adUnitId + ", format=" + format.getLabel() + ", network=" + network
                    + ", revenue=" + adRevenue + "}";
        }
    }
}
