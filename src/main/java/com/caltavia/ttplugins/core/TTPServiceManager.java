/*
 * Boots the plugin core on an Activity and then acts as the registry through which everything else
 * finds its services. setup builds the configuration and core objects and stores each in a
 * ServiceMap keyed by interface class. setupExternalServices then loads each optional module by
 * reflection from the names in ClassPaths, handing every constructor the same map and global
 * configuration. A module whose class is not packaged is left out of the map, so most getters here
 * may return null. Once everything is registered, setup logs an initialization event, notifies
 * setup listeners on separate threads and signals the startup object.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.caltavia.ttplugins.core.clikinfo.ClikInfoUnityBridge;
import com.caltavia.ttplugins.core.clikinfo.ClikOffer;
import com.caltavia.ttplugins.core.clikinfo.TTPClikInfoService;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.common.testmode.TTPConfigurationTestMode;
import com.caltavia.ttplugins.core.cpe.TTPCpeEventManager;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;
import com.caltavia.ttplugins.core.interfaces.CrashTool;
import com.caltavia.ttplugins.core.interfaces.CrossDevicePersistency;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.Facebook;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.NativeCampaign;
import com.caltavia.ttplugins.core.interfaces.OpenAds;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.PushNotifications;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.rateus.TTPRateUs;
import com.caltavia.ttplugins.core.revenueTracker.TTPRevenueTracker;
import com.caltavia.ttplugins.core.stopwatch.Stopwatch;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TTPService, so once setup puts it in the map, getPackageInfo lists it with its
 * version.
 */
public class TTPServiceManager implements TTPService {

    private static final String TAG = "TTPServiceManager";
    /**
     * Created anew on every setup call. The service getters read it, so they throw a
     * NullPointerException if called before setup.
     */
    private ServiceMap mServiceMap;
    /**
     * The "global" configuration section. It is never null after setup: an empty object replaces a
     * missing section, and "store" is filled in when absent. The same object is passed to every
     * module built by reflection.
     */
    private JSONObject mConfig;
    /**
     * Created in setup, so addSetupListener must not be called before setup. Listeners added after
     * setup has returned are not notified by it.
     */
    private List<TTPSetupListener> mSetupListeners;
    /**
     * Chosen by the testMode flag in setup; getConfiguration reads sections from it.
     */
    private TTPConfiguration mTtpConfiguration;
    /**
     * Created in setup from the app info; ShowInAppReview delegates to it.
     */
    private TTPRateUs mTTPRateUs;
    /**
     * Reported by getTTPVersion and sent under TT_VERSION_KEY in the initialization analytics
     * event.
     */
    private static final String TT_VERSION_VAL = "6.3.1.0";
    public static final String TT_VERSION_KEY = "ttPluginsVersion";

    /**
     * Builds an optional module by name. The class must declare a constructor taking (ServiceMap,
     * JSONObject); it is made accessible so it need not be public, and it is called with the
     * current mServiceMap and mConfig. Returns null when the class is absent, the constructor is
     * missing or blocked, or instantiation fails, including when the constructor itself throws
     * (InvocationTargetException). Only IllegalArgumentException is rethrown. The cast to E is
     * unchecked, so a class of the wrong type fails with ClassCastException at the caller's
     * assignment rather than here.
     */
    private <E> E getInstanceForClassName(String className) {
        Class loadedClass;
        // The start breadcrumb is written for every attempt, but the finished breadcrumb only
        // after a successful construction. An unmatched start therefore marks the module that
        // failed or hung.
        TTPBreadCrumbs.writeBreadCrumb("TTPModuleInit: start: " + className);
        try {
            loadedClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // An absent class is the normal case for a module that is not packaged, so it is
            // logged at info level rather than error.
            Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
            return null;
        }
        Constructor<Object> constructor;
        try {
            // If this constructor is not accessible it will throw an exception (SecurityException / NoSuchMethodException)
            constructor = loadedClass.getDeclaredConstructor(ServiceMap.class, JSONObject.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }

        Object theObject;
        try {
            theObject = constructor.newInstance(mServiceMap, mConfig);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }
        TTPBreadCrumbs.writeBreadCrumb("TTPModuleInitFinished: " + className);
        return (E) theObject;
    }

    /**
     * Static, so it can be read without an instance. Returns the same constant that is reported in
     * the initialization event.
     */
    public static String getTTPVersion() {
        return TT_VERSION_VAL;
    }

    /**
     * Reports total memory in decimal gigabytes, rounded to the nearest whole number. A totalMem
     * of 3,800,000,000 bytes gives 3.8 and rounds to 4; 5,400,000,000 gives 5.4 and rounds to 5.
     */
    private int getTotalDeviceRamInGB(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return (int) Math.round((double) memoryInfo.totalMem / 1000000000);
    }

    /**
     * Each listener gets its own new thread, so callbacks run concurrently, off the caller's
     * thread and in no fixed order. They receive the fully populated map because setup calls this
     * only after all services are registered.
     */
    private void notifyFinishedSetup() {
        for (final TTPSetupListener listener : mSetupListeners) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupComplete(mServiceMap);
                }
            }).start();
        }
    }

    /**
     * Registers on the Application rather than the Activity, so the callbacks receive lifecycle
     * events for every activity of the app from now on. Nothing here unregisters them, so each
     * setup call adds another registration.
     */
    private void setActivityCallbacks(Activity activity, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger unityMessenger) {
        Log.d(TAG, "setActivityCallbacks::");
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new TTPActivityLifecycleCallbacks(activity, appLifeCycleMgr, unityMessenger));

    }

    /**
     * Loads every optional module in a fixed order and registers each one that loads under one or
     * more interface keys. Each constructor receives the shared map, so a module sees only the
     * entries put before it, including the core services from setup. Moving a block changes what
     * is present in the map when that module is constructed.
     */
    private void setupExternalServices() {

        CrashTool crashTool = getInstanceForClassName(ClassPaths.CRASH_TOOL);
        if (crashTool != null) {
            mServiceMap.put(CrashTool.class, crashTool);
        }

        Analytics analytics = getInstanceForClassName(ClassPaths.ANALYTICS);
        if (analytics != null) {
            mServiceMap.put(Analytics.class, analytics);
            // The same analytics instance also serves as the RemoteFetcher, so both keys return
            // one object.
            mServiceMap.put(RemoteFetcher.class, analytics);
        }
        PushNotifications pushNotifications = getInstanceForClassName(ClassPaths.PUSH_NOTIFICATIONS);
        if (pushNotifications != null) {
            mServiceMap.put(PushNotifications.class, pushNotifications);
            // retrieve the service app info
            TTPAppInfo appInfo = mServiceMap.getService(TTPAppInfo.class);
            if (appInfo != null) {
                // Get the push notifications intent
                Intent intent = appInfo.getActivity().getIntent();
                Bundle extras = intent.getExtras();
                pushNotifications.processOnStart(extras);
            }
        }


        PrivacySettings privacySettings = getInstanceForClassName(ClassPaths.PRIVACY_SETTINGS);
        if (privacySettings != null) {
            mServiceMap.put(PrivacySettings.class, privacySettings);
            // The privacy settings object also serves as the TTIDProvider.
            mServiceMap.put(TTIDProvider.class, privacySettings);
        }

        RemoteConfig remoteConfig = getInstanceForClassName(ClassPaths.REMOTE_CONFIG);

        // Without a remote config module, the core delegate is still given a remote config update,
        // with null in place of values.
        if(remoteConfig != null) {
            mServiceMap.put(RemoteConfig.class, remoteConfig);
        } else {
            // no remote config module: report an empty update to unity
            TTPUnityCoreDelegate unityCoreDelegate = mServiceMap.getService(TTPUnityCoreDelegate.class);
            if (unityCoreDelegate != null) {
                unityCoreDelegate.onRemoteConfigUpdate(null);
            }
        }


        ECPMService ecpmService = getInstanceForClassName(ClassPaths.ECPM_SERVICE);
        if (ecpmService != null) {
            mServiceMap.put(ECPMService.class, ecpmService);
        }
        TTPAdsManager adsManager = getInstanceForClassName(ClassPaths.AD_MANAGER);
        if (adsManager != null) {
            mServiceMap.put(TTPAdsManager.class, adsManager);
        }

        Adjust adjust = getInstanceForClassName(ClassPaths.ADJUST);
        if (adjust != null) {
            mServiceMap.put(Adjust.class, adjust);
            // One Adjust instance fills the AppsFlyer key as well. The standalone AppsFlyer module
            // is tried only when Adjust fails to load, and it never replaces it.
            mServiceMap.put(AppsFlyer.class, adjust);
        } else {
            // try loading appsflyer only
            AppsFlyer appsFlyer = getInstanceForClassName(ClassPaths.APPSFLYER);
            if (appsFlyer != null) {
                mServiceMap.put(AppsFlyer.class, appsFlyer);
            }
        }

        Billing billing = getInstanceForClassName(ClassPaths.BILLING);
        if (billing != null) {
            mServiceMap.put(Billing.class, billing);
        }

        PopupMgr popupMgr = getInstanceForClassName(ClassPaths.POPUP_MGR);
        if (popupMgr != null) {
            mServiceMap.put(PopupMgr.class, popupMgr);
        }

        Elephant elephant = getInstanceForClassName(ClassPaths.ELEPHANT);
        if (elephant != null) {
            mServiceMap.put(Elephant.class, elephant);
        }

        TTPAdProvider adProvider = getInstanceForClassName(ClassPaths.AD_PROVIDER);
        if (adProvider != null) {
            mServiceMap.put(TTPAdProvider.class, adProvider);
        }

        Banners banners = getInstanceForClassName(ClassPaths.BANNERS);
        if (banners != null) {
            // Also registered under the bridge interface, which is the key getBanners looks up.
            mServiceMap.put(BannersUnityBridge.class, banners);
            mServiceMap.put(Banners.class, banners);

        }

        RewardedAds rewardedAds = getInstanceForClassName(ClassPaths.REWARDED_ADS);
        if (rewardedAds != null) {
            mServiceMap.put(RewardedAds.class, rewardedAds);
            // The rewarded ads object also registers as the interstitial backfill listener.
            mServiceMap.put(TTPInterBackfillAdListener.class, rewardedAds);

        }

        Interstitials interAds = getInstanceForClassName(ClassPaths.INTERSTITIALS);
        if (interAds != null) {
            mServiceMap.put(Interstitials.class, interAds);
        }

        // Linked only when both loaded. If either is absent, rewarded ads are left without an
        // interstitial service.
        if (interAds != null && rewardedAds != null) {
            rewardedAds.setInterstitialService(interAds);
        }

        OpenAds happyHourAds = getInstanceForClassName(ClassPaths.OPEN_ADS);
        if (happyHourAds != null) {
            mServiceMap.put(OpenAds.class, happyHourAds);
        }

        Stand promotion = getInstanceForClassName(ClassPaths.PROMOTION);
        if (promotion != null) {
            mServiceMap.put(Stand.class, promotion);
        }

        CrossPromotion crossPromotion = getInstanceForClassName(ClassPaths.CROSS_PROMOTION);
        if (crossPromotion != null) {
            mServiceMap.put(CrossPromotion.class, crossPromotion);
        }

        NativeCampaign nativeCampaign = getInstanceForClassName(ClassPaths.NATIVE_CAMPAIGN);
        if (nativeCampaign != null) {
            mServiceMap.put(NativeCampaign.class, nativeCampaign);
        }

        GooglePlayGames googlePlayGames = getInstanceForClassName(ClassPaths.GOOGLE_PLAY_GAMES);
        if (googlePlayGames != null) {
            mServiceMap.put(GooglePlayGames.class, googlePlayGames);
        }

        Social social = getInstanceForClassName(ClassPaths.SOCIAL);
        if (social != null) {
            mServiceMap.put(Social.class, social);
        }
        CrossDevicePersistency crossDevicePersistency = getInstanceForClassName(ClassPaths.CROSS_DEVICE_PERSISTENCY);
        if (crossDevicePersistency != null) {
            mServiceMap.put(CrossDevicePersistency.class, crossDevicePersistency);
        }
        Facebook facebook = getInstanceForClassName(ClassPaths.FACEBOOK);
        if (facebook != null) {
            mServiceMap.put(Facebook.class, facebook);
        }

    }

    /**
     * Requires setup to have run, since mTTPRateUs is created there.
     */
    public void ShowInAppReview() {
        mTTPRateUs.CheckAndShowRateUs();
    }

    /**
     * Appends to the list built in setup; see mSetupListeners for the ordering rule.
     */
    public void addSetupListener(TTPSetupListener listener) {
        mSetupListeners.add(listener);
    }

    /**
     * Reads the activity held by TTPAppInfo, which setup always registers. Before setup,
     * mServiceMap is null and this throws.
     */
    public Activity getActivity() {
        TTPAppInfo appInfo = mServiceMap.getService(TTPAppInfo.class);
        return appInfo.getActivity();
    }

    public Adjust getAdjust() {
        return mServiceMap.getService(Adjust.class);
    }

    public Analytics getAnalytics() {
        return mServiceMap.getService(Analytics.class);
    }

    public TTPAppLifeCycleMgr getAppLifeCycleMgr() {
        return mServiceMap.getService(TTPAppLifeCycleMgr.class);
    }

    public AppsFlyer getAppsFlyer() {
        return mServiceMap.getService(AppsFlyer.class);
    }

    /**
     * Looks up the BannersUnityBridge key, which setupExternalServices fills with the same object
     * it stores under Banners.
     */
    public BannersUnityBridge getBanners() {
        return mServiceMap.getService(BannersUnityBridge.class);
    }

    public Billing getBilling() {
        return mServiceMap.getService(Billing.class);
    }

    /**
     * Returns the same entry as getCrossDevicePersistency.
     */
    public CrossDevicePersistency getCDP() {
        return mServiceMap.getService(CrossDevicePersistency.class);
    }

    public ClikInfoUnityBridge getClikInfoService() {
        return mServiceMap.getService(ClikInfoUnityBridge.class);
    }

    /**
     * Returns whatever the configuration object holds for the named section, which may be null;
     * setup guards against this for "global" and "additionalConfig".
     */
    public JSONObject getConfiguration(String module) {
        return mTtpConfiguration.getConfiguration(module);
    }

    public TTPConnectivityManager getConnectivityManager() {
        return mServiceMap.getService(TTPConnectivityManager.class);
    }

    public CrashTool getCrashTool() {
        return mServiceMap.getService(CrashTool.class);
    }

    public CrossDevicePersistency getCrossDevicePersistency() {
        return mServiceMap.getService(CrossDevicePersistency.class);
    }

    public CrossPromotion getCrossPromotion() {
        return mServiceMap.getService(CrossPromotion.class);
    }

    /**
     * This method retrieves all the logged events from a log file
     */
    public String getEventsFromLogFile(String fileName, String analyticsPrefix) {
        return TTPEventsFileHandler.getInstance().getEventsFromLogFile(fileName, analyticsPrefix);
    }

    /**
     * Returns the "global" section with setup's defaults applied. This is the same mutable object
     * passed to each module, not a copy.
     */
    public JSONObject getGlobalConfiguration() {
        return mConfig;
    }

    public Interstitials getInterstitials() {
        return mServiceMap.getService(Interstitials.class);
    }

    public NativeCampaign getNativeCampaign() {
        return mServiceMap.getService(NativeCampaign.class);
    }

    public TTPOnDemandResources getOnDemandResources() {
        return mServiceMap.getService(TTPOnDemandResources.class);
    }

    public OpenAds getOpenAds() {
        return mServiceMap.getService(OpenAds.class);
    }

    /**
     * Lists one line per map value that implements TTPService, for example "Service -
     * TTPServiceManager, Version - " followed by getServiceVersion(). Values that are not
     * TTPService are skipped. An object stored under two keys, such as analytics, is listed twice.
     * Order follows HashMap iteration, which is unspecified.
     */
    public String getPackageInfo() {


        StringBuilder sb = new StringBuilder();
        // concat values to a general function

        for (Object obj : mServiceMap.services()) {
            if (!(obj instanceof TTPService)) { // is instance of TT Plugin Service
                continue;
            }
            TTPService service = (TTPService) obj;

            sb.append("Service -  ");
            sb.append(obj.getClass().getSimpleName());
            sb.append(", Version - ");
            sb.append(service.getServiceVersion());
            sb.append("\n");
        }
        return sb.toString();

    }

    public PopupMgr getPopUpMgr() {
        return mServiceMap.getService(PopupMgr.class);
    }

    public PrivacySettings getPrivacySettings() {
        return mServiceMap.getService(PrivacySettings.class);
    }

    public Stand getPromotion() {
        return mServiceMap.getService(Stand.class);
    }

    public PushNotifications getPushNotificationsService() {
        return mServiceMap.getService(PushNotifications.class);
    }

    public RemoteConfig getRemoteConfig() {
        return mServiceMap.getService(RemoteConfig.class);
    }

    /**
     * The cast holds because setup stores a TTPRevenueTracker under RevenueTracker. Storing a
     * different implementation under that key would make this throw ClassCastException.
     */
    public TTPRevenueTracker getRevenueTracker() {
        return (TTPRevenueTracker) mServiceMap.getService(RevenueTracker.class);
    }

    public RewardedAds getRewardedAds() {
        return mServiceMap.getService(RewardedAds.class);
    }

    /**
     * General lookup by class; returns null for a class that was never registered.
     */
    public Object getService(Class<?> className) {
        return mServiceMap.getService(className);
    }

    /**
     * Parses its own literal, separate from TT_VERSION_VAL, so the two values can differ.
     */
    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.3.1.0.2");
    }

    public TTPSessionMgr getSessionMgr() {
        return mServiceMap.getService(TTPSessionMgr.class);
    }

    public Social getSocial() {
        return mServiceMap.getService(Social.class);
    }

    /**
     * Returns the same entry as getPromotion.
     */
    public Stand getStand() {
        return mServiceMap.getService(Stand.class);
    }

    /**
     * Reads the map entry, which setup sets to the same object as mTtpConfiguration.
     */
    public TTPConfiguration getTtpConfiguration() {
        return mServiceMap.getService(TTPConfiguration.class);
    }

    public TTPUnityMessenger getUnityMessenger() {
        return mServiceMap.getService(TTPUnityMessenger.class);
    }

    /**
     * Defers to the lifecycle manager; returns false when none is registered.
     */
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed::");
        TTPAppLifeCycleMgr appLifeCycleMgr = mServiceMap.getService(TTPAppLifeCycleMgr.class);
        if (appLifeCycleMgr != null) {
            return appLifeCycleMgr.onBackPressed();
        }
        return false;
    }

    /**
     * The mission id must be a decimal integer string: "12" sets level 12, while "abc" or null
     * fails to parse and is only logged. Every exception, including one thrown by setLevel, is
     * caught, so callers never see a failure.
     */
    public void setMissionCompletedId(String missionId) {
        try {
            int levelToSet = Integer.parseInt(missionId);
            CpeEventManager cpeEventManager = mServiceMap.getService(CpeEventManager.class);
            if (cpeEventManager != null) {
                cpeEventManager.setLevel(levelToSet);
            }
        } catch (Exception e) {
            Log.e(TAG, "setMissionCompletedId::error setting mission completed id");
        }
    }

    /**
     * Order matters throughout. The messenger is loaded first because the core delegate and
     * on-demand resources take it. Configuration is set up before any module because
     * getInstanceForClassName passes mConfig. Core services are put in the map before
     * setupExternalServices so that modules can find them. Calling setup again replaces the map
     * and listener list and registers another set of activity callbacks.
     */
    public void setup(Activity activity, boolean testMode) {
        TTPBreadCrumbs.writeBreadCrumb("TTPInit");
        // Start time for the time_from_setup value logged at the end.
        long setupStart = System.currentTimeMillis();
        TTPUtils.initAdvertisingId(activity);
        TTPErrorCenter.Companion.sharedInstance().setContext(activity.getApplicationContext());
        mSetupListeners = new ArrayList<>();
        mServiceMap = new ServiceMap();

        // get the unity messenger so we can send events to unity
        TTPUnityMessenger unityMessenger = getInstanceForClassName(ClassPaths.UNITY_MESSENGER);
        if(unityMessenger != null) {
            mServiceMap.put(TTPUnityMessenger.class, unityMessenger);
        } else {
            Log.e(TAG,"setup::TTPlugins missed TTPUnityMessenger implementation");
        }




        // Init service info
        TTPAppInfo appInfo = new TTPAppInfo(activity);
        Log.i(TAG, "setup:: Build ID - " + appInfo.getTTPBuildId() + " , Unity version - " + appInfo.getTTPUnityVersion());
        // Starts three named timers at the same moment, each measuring from setup onward.
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetup");
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstRv");
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstInter");

        // if testMode is true we create a test mode configuration object
        if (testMode) {
            Log.w(TAG, "WARNING: TTPlugins are set to TEST MODE. Local configurations may not apply.");
            mTtpConfiguration = new TTPConfigurationTestMode(appInfo);
        } else {
            mTtpConfiguration = new TTPConfiguration(appInfo);
        }

        // Must run after mTtpConfiguration is assigned, because getConfiguration reads from it.
        mConfig = getConfiguration("global");
        if (mConfig == null) {
            Log.w(TAG, "global config missing! TT Plugins will get default values for missing params.");
            mConfig = new JSONObject();
        }
        //setup (or update stored) store parameter
        if (!mConfig.has("store")) {
            try {
                mConfig.put("store", "google");
            } catch (JSONException exception) {
            }
        }

        // Defaults to true when the key is absent or not coercible to a boolean. It only affects
        // the connector factory built below.
        boolean workWithHttps = mConfig.optBoolean("workWithHttps", true);


        // Enable Strict mode. Will be enabled only when working with strictMode = true
        boolean enableStrictMode = mConfig.optBoolean("strictMode", false);

        // The thread policy applies to the calling thread and the VM policy to the whole process.
        // Both only log violations.
        if (enableStrictMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }

        // enable - disable cat logs
        JSONObject additionalConfig = getConfiguration("additionalConfig");
        // A missing additionalConfig section is replaced by an empty object, so defaults apply.
        if (additionalConfig == null) {
            additionalConfig = new JSONObject();
        }
        // Debug mode is off unless additionalConfig.debug is true. The same additionalConfig
        // object is later handed to TTPUserIDsManager.
        boolean debug = additionalConfig.optBoolean("debug", false);
        TTPUtils.setAppIsDebugMode(debug);

        // Init persistency and services
        TTPLocalStorage localStorage = new TTPLocalStorage(appInfo.getActivity());
        TTPHttpConnectorFactory httpConnectorFactory = new TTPHttpConnectorFactory(workWithHttps);
        TTPStartup startup = new TTPStartup();
        // Create the session Manager without lifecycle manager
        TTPSessionMgr sessionMgr = new TTPSessionMgr(mConfig, localStorage);

        // Init the unity manager
        TTPUnityCoreDelegate unityCoreDelegate = new TTPUnityCoreDelegate(unityMessenger);

        // add core services to service manager
        // Configuration
        mServiceMap.put(TTPConfiguration.class, mTtpConfiguration);
        // this instance
        mServiceMap.put(TTPServiceManager.class, this);
        // startup
        mServiceMap.put(TTPStartup.class, startup);
        // App info
        mServiceMap.put(TTPAppInfo.class, appInfo);
        // Local storage
        mServiceMap.put(TTPLocalStorage.class, localStorage);
        // Life cycle manager
        TTPAppLifeCycleMgr appLifeCycleMgr = new TTPAppLifeCycleMgr(sessionMgr);
        // The core delegate is registered with the lifecycle manager before the activity callbacks
        // are hooked up.
        appLifeCycleMgr.register(unityCoreDelegate);
        setActivityCallbacks(activity, appLifeCycleMgr, unityMessenger);
        mServiceMap.put(TTPAppLifeCycleMgr.class, appLifeCycleMgr);
        // Session manager
        mServiceMap.put(TTPSessionMgr.class, sessionMgr);
        // Http connector factory
        mServiceMap.put(TTPHttpConnectorFactory.class, httpConnectorFactory);

        // Several core services take the map itself. Because it is the same map object, entries
        // put after them are still visible to them later.
        mServiceMap.put(TTPGameTimeManager.class, new TTPGameTimeManager(mServiceMap));

        mServiceMap.put(TTPFileUtils.class, new TTPFileUtils());

        mServiceMap.put(TTPOnDemandResources.class, new TTPOnDemandResources(appInfo.getActivity(), unityMessenger));

        //Unity manager
        mServiceMap.put(TTPUnityCoreDelegate.class, unityCoreDelegate);

        // Connectivity manager
        mServiceMap.put(TTPConnectivityManager.class, new TTPConnectivityManager(appInfo.getActivity(), mServiceMap));

        // Geo service
        mServiceMap.put(GeoService.class, new TTPGeoService(mServiceMap));

        //Revenue tracker
        mServiceMap.put(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));

        //Cpe tracker
        mServiceMap.put(CpeEventManager.class, new TTPCpeEventManager(mServiceMap));

        //Attribution
        mServiceMap.put(TTPAttribution.class, new TTPAttribution(mServiceMap, mTtpConfiguration));

        // Health events manager
        mServiceMap.put(TTPIHealthEventsManager.class, new TTPHealthEventsManager(mServiceMap, mTtpConfiguration));

        //ClikInfo Service
        TTPClikInfoService clikInfoService = new TTPClikInfoService(mServiceMap);
        // One clik info instance serves both the bridge key and the offer key.
        mServiceMap.put(ClikInfoUnityBridge.class, clikInfoService);
        mServiceMap.put(ClikOffer.class, clikInfoService);

        TTPEventsFileHandler eventsFileHandler = TTPEventsFileHandler.getInstance();
        // Initialised with the map after the core services are already in it.
        eventsFileHandler.init(mServiceMap);

        // setup rate us object
        mTTPRateUs = new TTPRateUs(appInfo);

        // setup all the external services
        setupExternalServices();

        // debug button showing the user ids
        new TTPUserIDsManager(appInfo.getActivity(), mServiceMap, additionalConfig);

        // Null when the analytics module is not packaged; in that case no initialization event is
        // logged.
        Analytics analytics = getAnalytics();
        // Log created event
        if (analytics != null) {
            long setupEnd = System.currentTimeMillis();
            JSONObject parameters;
            try {
                parameters = new JSONObject();
                // Milliseconds from entering setup to this point, including every module load.
                parameters.put("time_from_setup", setupEnd - setupStart);
                parameters.put("appVersion", appInfo.getAppVer() != null ? appInfo.getAppVer() : "N/A");
                parameters.put(TT_VERSION_KEY, getTTPVersion());
                parameters.put("ttpSessionId", sessionMgr.getSessionId());
                parameters.put("progress_id", TTPUtils.getTTClientId(localStorage));
                parameters.put("buildId", appInfo.getTTPBuildId());
                // getActivity reads TTPAppInfo from the map, where it was registered above.
                parameters.put("deviceRamSizeInGB", getTotalDeviceRamInGB(getActivity()));
                // The two target flags are OR-ed so the event goes to both targets in one call.
                analytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA | Analytics.ANALYTICS_TARGET_FIREBASE, "ttplugins_initialized", parameters, false, true);
                Map<String, String> userProperties = new HashMap<>();
                userProperties.put("progress_id", TTPUtils.getTTClientId(localStorage));
                analytics.setUserProperties(userProperties);
            } catch (JSONException e) {
                Log.e(TAG, "failed to create ttplugins_initialized event. exception -" + e.toString());
            }
        }

        // Listeners and the startup object are told only after all services are registered and the
        // initialization event is handled.
        TTPBreadCrumbs.writeBreadCrumb("TTPInitFinished");
        // notify on setup finished
        notifyFinishedSetup();
        // notify startup that the service manager is initiated
        startup.serviceManagerInitiated();
    }

    /**
     * parameters must be JSON object text. A parse failure or any failure while writing is
     * swallowed, so the event is silently dropped.
     */
    public void writeEventToEventsFileHandler(String eventName, String fileName, String parameters) {
        try {
            TTPEventsFileHandler eventsFileHandler = TTPEventsFileHandler.getInstance();
            JSONObject jsonObject = new JSONObject(parameters);
            eventsFileHandler.writeEvent(eventName, fileName, jsonObject);
        } catch (Exception e) {
            //ignore
        }

    }

    /**
     * Fully qualified names loaded by getInstanceForClassName. A name that does not match a
     * packaged class leaves that module out, with only a log line to show it.
     */
    private class ClassPaths {
        final static String UNITY_MESSENGER = "com.caltavia.ttplugins.unity.TTPUnityMessengerImpl";

        final static String ANALYTICS = "com.caltavia.ttplugins.analytics.TTPAnalytics";
        final static String AD_PROVIDER = "com.caltavia.ttplugins.adproviders.TTPAdProviderImpl";
        final static String ADJUST = "com.caltavia.ttplugins.adjust.TTPAdjustImpl";
        final static String APPSFLYER = "com.caltavia.ttplugins.appsflyer.TTPAppsFlyerImpl";
        final static String AD_MANAGER = "com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl";
        final static String BANNERS = "com.caltavia.ttplugins.banners.TTPBannerImpl";
        final static String BILLING = "com.caltavia.ttplugins.billing.TTPBilling";
        final static String POPUP_MGR = "com.caltavia.ttplugins.popupmgr.TTPPopupsMgrImpl";
        final static String ECPM_SERVICE = "com.caltavia.ttplugins.ecpm.TTPEcpmService";
        final static String ELEPHANT = "com.caltavia.ttplugins.elephant.TTPElephantImpl";
        final static String INTERSTITIALS = "com.caltavia.ttplugins.interstitials.TTPInterstitialImpl";
        final static String REMOTE_CONFIG = "com.caltavia.ttplugins.remoteconfig.TTPRemoteConfig";
        final static String REWARDED_ADS = "com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl";
        final static String CROSS_PROMOTION = "com.caltavia.ttplugins.crosspromotion.TTPCrossPromotionImpl";
        final static String NATIVE_CAMPAIGN = "com.caltavia.ttplugins.nativecampaign.NativeCampaignImpl";
        final static String OPEN_ADS = "com.caltavia.ttplugins.openads.TTPOpenAdsImpl";
        final static String CRASH_TOOL = "com.caltavia.ttplugins.crashtool.TTPCrashToolImpl";
        final static String PROMOTION = "com.caltavia.ttplugins.promotion.PromotionPageImpl";
        final static String PUSH_NOTIFICATIONS = "com.caltavia.ttplugins.pushnotifications.TTPPushNotificationsImpl";
        final static String PRIVACY_SETTINGS = "com.caltavia.ttplugins.privacysettings.TTPPrivacySettings";
        final static String GOOGLE_PLAY_GAMES = "com.caltavia.ttplugins.gpg.TTPGoogleSignInService";
        final static String SOCIAL = "com.caltavia.ttplugins.social.TTPSocial";
        final static String CROSS_DEVICE_PERSISTENCY = "com.caltavia.ttplugins.crossdevicepersistency.TTPCrossDevicePersistencyImpl";
        final static String FACEBOOK = "com.caltavia.ttplugins.facebook.TTPFacebookImpl";

    }


    /**
     * Registry keyed by interface class. One object can sit under several keys, and a second put
     * for the same key replaces the first.
     */
    public static class ServiceMap {

        private HashMap<Class<?>, Object> mServiceMap;

        ServiceMap() {
            mServiceMap = new HashMap<>();

        }

        /**
         * Uses the given HashMap itself, so later changes made through either reference are
         * shared.
         */
        public ServiceMap(HashMap<Class<?>, Object> serviceMap) {
            mServiceMap = serviceMap;
        }

        /**
         * Returns null for a key that was never put. Keys are matched by exact Class, not by
         * subtype.
         */
        public <E> E getService(Class<E> className) {
            try {
                return (E) mServiceMap.get(className);
            } catch (Exception e) {
                Log.e(TAG + ".ServiceMap", "getService::returned object was not of correct type " + className);
                return null;
            }
        }

        /**
         * Package-private, so only code in this package registers services.
         */
        void put(Class<?> className, Object obj) {
            mServiceMap.put(className, obj);
        }

        /**
         * A live view of the HashMap's values, not a copy. An object stored under several keys
         * appears once per key.
         */
        public Collection<Object> services(){
            return mServiceMap.values();
        }
    }
}
