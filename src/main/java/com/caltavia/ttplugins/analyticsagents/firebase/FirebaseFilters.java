/*
 * Holds shared, mutable static state for Firebase event filtering: event-name and country-code
 * sets, enable flags that start true, a pending-event list and an analytics reference. The class
 * has no methods; it only groups fields that other classes read and write.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import com.caltavia.ttplugins.analytics.TTPAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public abstract class FirebaseFilters {
    /**
     * Starts null, like pendingEvents, until something assigns it.
     */
    public static TTPAnalytics analytics;
    public static boolean appsFlyerEnabled = true;
    /**
     * The sets are final references, but their contents can still be changed; they use raw types,
     * so elements are not checked as String at compile time.
     */
    public static final HashSet debugEventNames = new HashSet<>(Arrays.asList(new String[]{"handleCachingCalled", "openAdsWillNotShow", "openAdsOnResume", "openAdsOnStart", "cacheAdCalled", "adShowFailed", "openAdsLoadAd", "openAdsReachedTimeout", "firebaseRemoteConfigRequest", "firebaseReceivedConfigLocal", "firebaseReceivedConfigFirebase", "firebaseRemoteConfigTiming", "firebaseReceivedConfigEmpty", "firebaseReceivedConfigDiff", "ttpDebugFailedToInitTracking", "ttpDebugAFLogEventFailed", "serverAttributionNotFound", "ttpDebugUnityServicesFailed", "purchaseReported", "firebaseRemoteConfig_debug", "firebaseRemoteConfigTimings", "interstitialAdTiming", "rvAdTiming", "signalsSetInSession"}));
    public static boolean firebaseEnabled = true;
    public static ArrayList pendingEvents;
    /**
     * Every code here (US, MK and IL) also appears in allowedCountries.
     */
    public static final HashSet restrictedCountries = new HashSet<>(Arrays.asList(new String[]{"US", "MK", "IL"}));
    public static final HashSet allowedCountries = new HashSet<>(Arrays.asList(new String[]{"US", "MK", "IL", "GB", "DE", "FR", "CA", "AU", "BR", "JP", "SA", "MX", "RU", "KR", "IT", "ES", "PL"}));
    public static boolean analyticsEnabled = true;
    public static final HashSet standardEventNames = new HashSet<>(Arrays.asList(new String[]{"adLoadedResponseInfo", "adRequest", "adIsReady", "gameAdLocation", "adDisplayTime", "PopUpManagerBuildConfig", "abTest", "firebaseRemoteConfigError", "firebaseTimeoutReached", "rateUsPopup", "rateUsButton", "missionFailed", "missionStarted", "missionAbandoned", "miniLevelStarted", "miniLevelCompleted", "miniLevelFailed", "rvOffer", "shopEntered", "tutorialStep", "loadingTime", "gamePopup", "virtualCurrencyTransaction", "virtualCurrencyDelta"}));
    /**
     * All three names here also appear in standardEventNames.
     */
    public static final HashSet adEventNames = new HashSet<>(Arrays.asList(new String[]{"adRequest", "adIsReady", "gameAdLocation"}));
}
