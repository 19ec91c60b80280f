/*
 * Defines event name strings grouped by area into nested classes and gathers them into one set,
 * allEvents, built when the class is first initialised. The nested constants are plain literals;
 * allEvents is the only computed member, and it is filled from the hand-written list below, so
 * membership follows that list rather than which constants exist. Values mix camelCase, snake_case
 * and spaced title case, and set lookups compare them exactly, case included.
 */
package com.caltavia.ttplugins.core.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TTPEvents {
    /**
     * Arrays.asList wraps the listed values and the HashSet copies them, collapsing any duplicate
     * strings; REMOTE_CONFIG_TIMING and REMOTE_CONFIG_TIMINGS stay separate because their values
     * differ by a trailing s. Each referenced field is a compile-time constant, so its value is
     * inlined and no nested class needs initialising first. A new constant must be added both to
     * its nested class and to this list, or contains returns false for it.
     */
    public final static Set<String> allEvents = new HashSet<String>(Arrays.asList(
      AdEvents.AD_SHOW,
      AdEvents.AD_REQUEST,
      AdEvents.AD_CLOSED,
      AdEvents.AD_IS_READY,
      AdEvents.AD_DISPLAY_TIME,
      AdEvents.GAME_AD_LOCATION,
      AdEvents.AD_LOADED_RESPONSE_INFO,
      AdEvents.FORWARD_CONSENT_MODE,
      AdEvents.UI_INTERACTION,
      AdEvents.AD_SHOW_FAILED,
      AdEvents.AD_IMPRESSION,
      AdEvents.DEBUG_CURRENT_AD_SHOW,
      AdEvents.FLOOR_KEY_MISMATCHED,

      AppsFlyer.ATTRIBUTION,
      AppsFlyer.DEBUG_FAILED_INIT_TRACKING,
      AppsFlyer.DEBUG_LOG_EVENT_FAILED,
      AppsFlyer.MMP_SERVER_ATTRIBUTION_NOT_FOUND,

      Banners.AD_REQUEST,
      Banners.DEBUG_VIEW_NULL,

      Billing.TRANSACTION,
      Billing.RECEIPT_STATUS,
      Billing.REPORT_VALID_PURCHASE,

      CrossPromotion.AD_REQUEST,
      CrossPromotion.AD_IMPRESSION,
      CrossPromotion.AD_IS_READY,
      CrossPromotion.AD_CLICK,

      Firebase.RECEIVED_CONFIG_EMPTY,
      Firebase.INSTALLATION,
      Firebase.REMOTE_CONFIG_TIMING,
      Firebase.TIMEOUT_REACHED,
      Firebase.RECEIVED_CONFIG_DIFF,
      Firebase.RECEIVED_CONFIG_LOCAL,
      Firebase.RECEIVED_CONFIG_FIREBASE,
      Firebase.REMOTE_CONFIG_REQUEST,
      Firebase.REMOTE_CONFIG_ERROR,
      Firebase.FIREBASE_CUSTOM_AD_IMPRESSION,
      Firebase.FIREBASE_CONSENT_TCFS_STRING,
      Firebase.REMOTE_CONFIG_TIMINGS ,
      Firebase.SIGNALS_SET_IN_SESSION ,

      General.AB_TEST ,
      General.TTP_INITIALIZED,
      General.ON_STOP,
      General.APPLICATION_INSTALLED,
      General.GAME_STARTED,
      General.FIREBASE_REMOTE_CONFIG,
      General.FIREBASE_REMOTE_CONFIG_CLOK,
      General.FIREBASE_REMOTE_CONFIG_DEBUG,
      General.USER_AD_REVENUE,
      General.PUSH_NOTIFICATION_ENTRY,
      General.SESSION_STARTED_INITIAL,
      General.SESSION_STARTED_2ND_TRY ,

      Interstitial.FAKE_IMPRESSION,
      Interstitial.AD_REQUEST,
      Interstitial.AD_IS_READY,
      Interstitial.AD_IMPRESSION,
      Interstitial.AD_CLICK,
      Interstitial.AD_TIMING,

      PopupMgr.BUILD_CONFIG,
      PrivacySettings.AGE_GATE,
      PrivacySettings.CONSENT_URL_IS_NULL,
      PrivacySettings.DISPLAY_CONSENT_FORM,
      PrivacySettings.SET_CONSENT,
      PrivacySettings.UMP_CONSENT,
      PrivacySettings.UMP_CONSENT_LOAD_FORM_ERROR,
      Promotion.PAGE_USAGE,
      Promotion.AD_UNIT_CLICK,
      Promotion.AD_UNIT_VIEW,
      RewardedAd.AD_IS_READY,
      RewardedAd.VIEW,
      RewardedAd.REWARD_ACHIEVED,
      RewardedAd.COMPLETE_VIEW,
      RewardedAd.AD_TIMING,

      OpenAds.ON_START,
      OpenAds.ON_RESUME,
      OpenAds.LOAD_AD,
      OpenAds.REACHED_TIMEOUT,
      OpenAds.HANDLE_CACHING_CALLED,
      OpenAds.CACHE_AD_CALLED,
      OpenAds.WILL_NOT_SHOW,
      OpenAds.AD_IMPRESSION,

      Unity.TUTORIAL_STEP ,
      Unity.LOADING_TIME ,
      Unity.GAME_POPUP ,
      Unity.SAVE_STATE ,
      Unity.SAVE_STATE_ERROR ,
      Unity.FORCE_UPDATE_RESPONSE ,
      Unity.FORCE_UPDATE_POPUP ,
      Unity.GAME_SESSION_STARTED ,
      Unity.VIRTUAL_CURRENCY_TRANSACTION ,
      Unity.VIRTUAL_CURRENCY_DELTA ,
      Unity.MAIN_SCREEN,
      Unity.EXCLUDE_FROM_AB_TEST ,
      Unity.LEVEL_UP ,
      Unity.MISSION_STARTED ,
      Unity.MISSION_COMPLETED ,
      Unity.MISSION_ABANDONED ,
      Unity.MISSION_FAILED ,
      Unity.MINI_LEVEL_STARTED ,
      Unity.MINI_LEVEL_COMPLETED ,
      Unity.MINI_LEVEL_FAILED ,
      Unity.BLENDED_OBJECT_ON_SCREEN ,
      Unity.BLENDED_OBJECT_OFF_SCREEN ,
      Unity.SUBSCRIPTION_STARTED ,
      Unity.RATE_US_BUTTON ,
      Unity.RATE_US_POPUP ,
      Unity.UNITY_SERVICES_FAILED,
      Unity.SHOP_ENTERED,
      Unity.RV_AVAILABLE,
      Unity.IAP_TRANSACTION,
      Unity.USER_RESTORED_FROM_GAME
    ));

    /**
     * General names in mixed styles, such as ApplicationInstalled with a leading capital and
     * session_started_2nd_try in snake_case.
     */
    public static class General {
        public static final String TTP_INITIALIZED = "ttplugins_initialized";
        public static final String ON_STOP = "onStop";
        public static final String APPLICATION_INSTALLED = "ApplicationInstalled";
        public static final String GAME_STARTED = "game_started";
        public static final String AB_TEST = "abTest";
        public static final String FIREBASE_REMOTE_CONFIG = "firebaseRemoteConfig";
        /**
         * Shares the firebaseRemoteConfig prefix, so a startsWith test on it also matches the
         * _debug name and the Firebase group's Timing, Request, Error and Timings names.
         */
        public static final String FIREBASE_REMOTE_CONFIG_CLOK = "firebaseRemoteConfig_clok";
        public static final String FIREBASE_REMOTE_CONFIG_DEBUG = "firebaseRemoteConfig_debug";
        public static final String USER_AD_REVENUE = "user_ad_revenue";
        public static final String PUSH_NOTIFICATION_ENTRY = "ttpPushNotificationEntry";
        public static final String SESSION_STARTED_INITIAL = "session_started_initial";
        public static final String SESSION_STARTED_2ND_TRY = "session_started_2nd_try";
    }

    /**
     * Most values start with firebase; the impression, consent string and signals names do not.
     */
    public static class Firebase {
        public static final String RECEIVED_CONFIG_EMPTY = "firebaseReceivedConfigEmpty";
        public static final String INSTALLATION = "firebaseInstallation";
        public static final String REMOTE_CONFIG_TIMING = "firebaseRemoteConfigTiming";
        public static final String TIMEOUT_REACHED = "firebaseTimeoutReached";
        public static final String RECEIVED_CONFIG_DIFF = "firebaseReceivedConfigDiff";
        public static final String RECEIVED_CONFIG_LOCAL = "firebaseReceivedConfigLocal";
        public static final String RECEIVED_CONFIG_FIREBASE = "firebaseReceivedConfigFirebase";
        public static final String REMOTE_CONFIG_REQUEST = "firebaseRemoteConfigRequest";
        public static final String REMOTE_CONFIG_ERROR = "firebaseRemoteConfigError";
        /**
         * The value custom_ad_impression is distinct from AdEvents.AD_IMPRESSION, ad_impression,
         * so the two never collide in allEvents.
         */
        public static final String FIREBASE_CUSTOM_AD_IMPRESSION = "custom_ad_impression";
        public static final String REMOTE_CONFIG_TIMINGS = "firebaseRemoteConfigTimings" ;
        public static final String SIGNALS_SET_IN_SESSION = "signalsSetInSession";

        public static final String FIREBASE_CONSENT_TCFS_STRING = "ttpConsentTcfString";


    }

    /**
     * CamelCase names apart from ad_impression; AD_REQUEST here, adRequest, is a different string
     * from the spaced request names in the Banners, CrossPromotion and Interstitial groups.
     */
    public static class AdEvents {
        public static final String AD_SHOW = "adShow";
        public static final String AD_REQUEST = "adRequest";
        public static final String AD_CLOSED = "adClosed";
        public static final String AD_IS_READY = "adIsReady";
        public static final String AD_DISPLAY_TIME = "adDisplayTime";
        public static final String GAME_AD_LOCATION = "gameAdLocation";
        public static final String AD_LOADED_RESPONSE_INFO = "adLoadedResponseInfo";
        public static final String FORWARD_CONSENT_MODE = "forwardConsentMode";
        public static final String UI_INTERACTION = "uiInteraction";
        public static final String AD_SHOW_FAILED = "adShowFailed";
        public static final String AD_IMPRESSION = "ad_impression";
        public static final String DEBUG_CURRENT_AD_SHOW = "debugCurrentAdShow";
        public static final String FLOOR_KEY_MISMATCHED = "floorKeyMismatched";
    }

    /**
     * Two values carry a ttpDebug prefix, and MMP_SERVER_ATTRIBUTION_NOT_FOUND has no appsFlyer
     * prefix at all.
     */
    public static class AppsFlyer {
        public static final String ATTRIBUTION = "appsFlyerAttribution";
        public static final String DEBUG_FAILED_INIT_TRACKING = "ttpDebugFailedToInitTracking";

        public static final String DEBUG_LOG_EVENT_FAILED = "ttpDebugAFLogEventFailed";
        public static final String MMP_SERVER_ATTRIBUTION_NOT_FOUND = "serverAttributionNotFound";

    }

    public static class Billing {
        public static final String TRANSACTION = "transaction";
        public static final String PURCHASE_REPORTED = "purchaseReported";
        public static final String RECEIPT_STATUS = "receiptStatus";
        public static final String REPORT_VALID_PURCHASE = "reportValidPurchase";
    }

    /**
     * The request value is spaced title case while the null-view name is camelCase.
     */
    public static class Banners {
        public static final String AD_REQUEST = "Banner Ad Request";
        public static final String DEBUG_VIEW_NULL = "debugViewNull";
    }

    /**
     * All values are camelCase, but RV_AVAILABLE holds rvOffer and UNITY_SERVICES_FAILED holds a
     * ttpDebug-prefixed value, so field names are no guide to the string sent.
     */
    public static class Unity {
        public static final String GAME_SESSION_STARTED = "gameSessionStarted";
        public static final String VIRTUAL_CURRENCY_TRANSACTION = "virtualCurrencyTransaction";
        public static final String VIRTUAL_CURRENCY_DELTA = "virtualCurrencyDelta";
        public static final String TUTORIAL_STEP = "tutorialStep";
        public static final String LOADING_TIME = "loadingTime";
        public static final String GAME_POPUP = "gamePopup";
        public static final String SAVE_STATE = "saveState";
        public static final String SAVE_STATE_ERROR = "saveStateError";
        public static final String FORCE_UPDATE_RESPONSE = "forceUpdateResponse";
        public static final String FORCE_UPDATE_POPUP = "forceUpdatePopup";
        public static final String MAIN_SCREEN = "mainScreen";
        public static final String EXCLUDE_FROM_AB_TEST = "excludeFromABTest";
        public static final String LEVEL_UP = "levelUp";
        public static final String MISSION_STARTED = "missionStarted";
        public static final String MISSION_COMPLETED = "missionCompleted";
        public static final String MISSION_ABANDONED = "missionAbandoned";
        public static final String MISSION_FAILED = "missionFailed";
        public static final String MINI_LEVEL_STARTED = "miniLevelStarted";
        public static final String MINI_LEVEL_COMPLETED = "miniLevelCompleted";
        public static final String MINI_LEVEL_FAILED = "miniLevelFailed";
        public static final String BLENDED_OBJECT_ON_SCREEN = "blendedObjectOnScreen";
        public static final String BLENDED_OBJECT_OFF_SCREEN = "blendedObjectOffScreen";
        public static final String SUBSCRIPTION_STARTED = "subscriptionStarted";
        public static final String RATE_US_BUTTON = "rateUsButton";
        public static final String RATE_US_POPUP = "rateUsPopup";
        public static final String USER_RESTORED_FROM_GAME = "userRestoredFromGame";
        public static final String UNITY_SERVICES_FAILED = "ttpDebugUnityServicesFailed";
        public static final String SHOP_ENTERED = "shopEntered";
        public static final String RV_AVAILABLE = "rvOffer";
        public static final String IAP_TRANSACTION = "iapTransaction";
    }

    public static class CrossPromotion {//CP
        /**
         * Spaced title-case values that each begin with Cross Promotion, which keeps them apart
         * from the Interstitial and Rewarded names built the same way.
         */
        public static final String AD_REQUEST = "Cross Promotion Ad Request";
        public static final String AD_IMPRESSION = "Cross Promotion Ad Impression";
        public static final String AD_IS_READY = "Cross Promotion Ad Is Ready";
        public static final String AD_CLICK = "Cross Promotion Ad Click";
    }

    public static class Interstitial {//I
        /**
         * Four spaced names beginning Interstitial Ad; the timing and fake-impression names switch
         * to camelCase.
         */
        public static final String AD_REQUEST = "Interstitial Ad Request";
        public static final String AD_IS_READY = "Interstitial Ad Is Ready";
        public static final String AD_IMPRESSION = "Interstitial Ad Impression";
        public static final String AD_CLICK = "Interstitial Ad Click";
        public static final String AD_TIMING = "interstitialAdTiming";
        public static final String FAKE_IMPRESSION = "fakeImpression";
    }

    public static class RewardedAd {//RV
        /**
         * Every spaced value says Rewarded Ads, plural, while AD_TIMING uses the short rvAdTiming.
         */
        public static final String AD_IS_READY = "Rewarded Ads Ad Is Ready";
        public static final String VIEW = "Rewarded Ads View";
        public static final String REWARD_ACHIEVED = "Rewarded Ads Reward Achieved";
        public static final String COMPLETE_VIEW = "Rewarded Ads Complete View";
        public static final String AD_TIMING = "rvAdTiming";
    }

    /**
     * Mostly openAds-prefixed camelCase; HANDLE_CACHING_CALLED and CACHE_AD_CALLED omit the
     * prefix, and AD_IMPRESSION is spaced title case.
     */
    public static class OpenAds {
        public static final String ON_START = "openAdsOnStart";
        public static final String ON_RESUME = "openAdsOnResume";
        public static final String LOAD_AD = "openAdsLoadAd";
        public static final String REACHED_TIMEOUT = "openAdsReachedTimeout";
        public static final String HANDLE_CACHING_CALLED = "handleCachingCalled";
        public static final String CACHE_AD_CALLED = "cacheAdCalled";
        public static final String WILL_NOT_SHOW = "openAdsWillNotShow";
        public static final String AD_IMPRESSION = "OpenAds Ad Impression";
    }

    public static class Promotion {//CP
        public static final String AD_UNIT_CLICK = "Promotion Page Ad Unit Click";
        public static final String AD_UNIT_VIEW = "Promotion Page Ad Unit View";
        /**
         * The value contains spaces and a slash, all of which are part of the exact string stored
         * in allEvents.
         */
        public static final String PAGE_USAGE = "TT Stand Usage / Duration";
    }

    /**
     * UMP_CONSENT and UMP_CONSENT_LOAD_FORM_ERROR hold values unlike their field names, so search
     * by value when tracing where an event is logged.
     */
    public static class PrivacySettings {
        public static final String AGE_GATE = "ageGate";
        public static final String CONSENT_URL_IS_NULL = "consentUrlIsNull";
        public static final String DISPLAY_CONSENT_FORM = "displayConsentForm";
        public static final String UMP_CONSENT = "ttpUmpConsentForm";
        public static final String UMP_CONSENT_LOAD_FORM_ERROR = "clDumpLoadConsentFormFailure";
        public static final String SET_CONSENT = "setConsent";
    }

    /**
     * Single-member group whose value, PopUpManagerBuildConfig, capitalises Up unlike the class
     * name.
     */
    public static class PopupMgr {
        public static final String BUILD_CONFIG = "PopUpManagerBuildConfig";
    }

}
