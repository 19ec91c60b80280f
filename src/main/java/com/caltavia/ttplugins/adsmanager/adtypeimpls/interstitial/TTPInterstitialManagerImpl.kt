/*
 * Keeps at most one interstitial ad at a time: it builds the ad that matches the current
 * TTPInterMode, loads it, retries failed loads with a growing delay, and starts a new load after a
 * non-dynamic ad is dismissed. When an Amazon slot ID is configured, startCaching first requests
 * an Amazon full-screen ad. Only after that callback fires, with success or failure, does
 * readyToCache let cacheNextAd run. The response or error is stored in amazonExtras and handed to
 * each ad built afterwards. interMode starts as Disabled, so setConfiguration must be called with
 * an enabled mode before startCaching does anything, and a connectivity listener restarts caching
 * when the device comes back online.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import org.json.JSONObject

internal class TTPInterstitialManagerImpl : TTPInterstitialManager {
    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        /**
         * Key looked up in additionalConfig; a missing or empty value skips the Amazon request and
         * lets caching start at once.
         */
        private const val AMAZON_INTERSTITIAL_SLOT_ID_KEY = "amazonInterstitialSlotId"
    }

    private val globalConfig: JSONObject?
    private val additionalConfig: JSONObject
    private val privacySettings: PrivacySettings?
    private val appInfo: TTPAppInfo
    private val interstitialListener: TTPInterstitialAdListener
    /**
     * Non-null while an ad is loading, loaded or showing; cacheNextAd will not start another load
     * while it is set, so it is cleared on load failure, on dismissal (except in Dynamic mode) and
     * on Disabled.
     */
    private var interstitialAd: TTPBaseInterstitialAd? = null
    private var interMode: TTPInterMode = TTPInterMode.Disabled
    private var coordinator: TTPFloorAdjustedCoordinator? = null
    private var collector: TTPAdHistoryCollector? = null
    private val serviceMap: TTPServiceManager.ServiceMap
    /**
     * Counts consecutive failed loads to size the retry delay; reset to 0 when a load succeeds.
     */
    private var cachingRetryAttempt: Int = 0
    private var cachingTimer: Timer? = null
    /**
     * Last connectivity status seen; the listener compares against it so caching restarts only on
     * an offline-to-online change.
     */
    private var connected = false
    /**
     * Set by the Amazon callback and passed unchanged to every ad created afterwards, retries
     * included, until a later Amazon callback replaces it.
     */
    private var amazonExtras: Pair<String, Any>? = null
    /**
     * Stays false until the Amazon request has settled or been skipped, so reconnects and retry
     * timers cannot start a load before amazonExtras is known.
     */
    private var readyToCache = false

    /**
     * May return an ad that is still loading, or null when none exists.
     */
    override fun getShownInterstitial(): TTPAd? {
        return interstitialAd
    }

    constructor(
        serviceMap: TTPServiceManager.ServiceMap,
        interstitialListener: TTPInterstitialAdListener
    ) {
        this.serviceMap = serviceMap
        this.globalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("global")
        this.additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        this.privacySettings = serviceMap.getService(PrivacySettings::class.java)
        this.appInfo = serviceMap.getService(TTPAppInfo::class.java)
        this.interstitialListener = interstitialListener

        val connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        connected = connectivityManager.isConnectedToTheInternet()
        // Only a change from offline to online acts: any pending retry timer is cancelled and a
        // load is tried at once. connected is updated after the check on every call, so repeated
        // online events do nothing.
        connectivityManager.addListener { connectedStatus ->
            if (connectedStatus && !connected) {
                Log.d(TAG, "reachabilityChangedInter connectedStatus=$connectedStatus connected=$connected")
                cancelCachingTimer()
                if (!isDisabled()) {
                    cacheNextAd()
                }
            }
            connected = connectedStatus
        }
    }

    override fun isLoaded(): Boolean {
        return interstitialAd?.isLoaded() ?: false
    }

    /**
     * PreloadCaching is replaced with SingleCaching under the same key. Any non-floor-adjusted
     * mode drops the coordinator, and Disabled also tears down the current ad and the retry timer.
     * Changing the mode does not replace an ad that already exists; the new mode applies from the
     * next ad created.
     */
    override fun setConfiguration(mode: TTPInterMode) {
        this.interMode = mode
        if (mode is TTPInterMode.PreloadCaching) {
            Log.d(TAG, "preloadCaching not supported for Max, will use singleCaching")
            this.interMode = TTPInterMode.SingleCaching(mode.key)
        }

        val algorithmPath: String
        val adUnitIds: JSONObject
        if (mode is TTPInterMode.FloorAdjusted) {
            algorithmPath = mode.algorithmPath
            adUnitIds = mode.adUnitIds
        } else {
            // Only the coordinator is cleared; collector keeps its value from an earlier
            // floor-adjusted configuration.
            coordinator = null
            if (isDisabled()) {
                Log.d(TAG, "disable: interstitial ads disabled")
                interstitialAd?.disable()
                interstitialAd = null
                cancelCachingTimer()
            }
            return
        }
        val config = TTPFloorAdjustedConfiguration(algorithmPath, adUnitIds, TTPAdType.INTERSTITIALS)
        // An existing coordinator is given the new configuration instead of being rebuilt; the
        // collector is fetched only when the coordinator is first created.
        if (coordinator != null) {
            coordinator!!.updateConfig(config)
        } else {
            coordinator = serviceMap.getService(TTPAdProvider::class.java).makeIterator(config)
            collector = serviceMap.getService(TTPAdProvider::class.java).getCollector()
        }
    }

    private fun isDisabled(): Boolean {
        return this.interMode is TTPInterMode.Disabled
    }

    /**
     * Does nothing when no ad exists; the completion block runs after the ad is dismissed.
     */
    override fun show() {
        interstitialAd?.show {
            handleDismissAd()
        }
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        val amazonSlotId: String = additionalConfig.optString(AMAZON_INTERSTITIAL_SLOT_ID_KEY, "")
        if (isDisabled()) {
            Log.d(TAG, "interstitial will not start caching,the key is empty")
            return
        }
        // With a slot ID, caching waits for the Amazon callback; without one, it is unblocked and
        // started here.
        if (amazonSlotId.isNotEmpty()) {
            loadAmazonAd(amazonKey = amazonSlotId)
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            readyToCache = true
            if (!isDisabled()) {
                cacheNextAd()
            }
        }
    }

    /**
     * The guards run in this order: not ready, an ad already exists, mode disabled. If
     * createInterstitialAd returns null, nothing loads and no retry is scheduled.
     */
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")
        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }

        if (interstitialAd != null) {
            Log.d(TAG, "cacheNextAd: interstitialAd already cached or caching")
            return
        }

        if (isDisabled()) {
            Log.d(TAG, "cacheNextAd: interstitial ads are disabled, not caching")
            return
        }

        this.interstitialAd = createInterstitialAd()
        // If the mode became Disabled during the load, the result is ignored. A failure clears the
        // ad so the delayed retry can create a new one.
        interstitialAd?.loadAd { loadSuccess ->
            if (isDisabled()) {
                Log.d(TAG, "cacheNextAd: interstitial ads are disabled, not processing load result")
                return@loadAd
            }

            if (loadSuccess) {
                cachingRetryAttempt = 0
            } else {
                interstitialAd = null
                cacheNextAdWithDelay()
            }
        }
    }

    /**
     * Both outcomes store the result and unblock caching, so a failed Amazon request still lets
     * the ad load proceed.
     */
    private fun loadAmazonAd(amazonKey: String) {
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        val context: Context = appInfo.activity.applicationContext
        TTPAmazonFullScreenAdLoader(
            context,
            amazonKey,
            globalConfig,
            getConsentData()
        ).loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$adError")
                amazonExtras = Pair("amazon_ad_response", adError)
                readyToCache = true
                if (!isDisabled()) {
                    cacheNextAd()
                }
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                readyToCache = true
                if (!isDisabled()) {
                    cacheNextAd()
                }
            }
        })
    }

    /**
     * Without PrivacySettings, the consent data is built from an empty map.
     */
    private fun getConsentData(): TTPConsentData {
        val privacyMap = privacySettings?.getPrivacyMap() ?: HashMap()
        return TTPConsentData(privacyMap)
    }

    private fun cacheNextAdWithDelay() {
        // The counter is incremented before use: attempt 1 waits 2 s, attempt 2 waits 4 s, attempt
        // 3 waits 8 s, and attempt 6 and later all wait 64 s.
        val cachingDelay = 2.0.pow(minOf(6, ++cachingRetryAttempt)).toLong() // The delay doubles on each retry, capped at 64 seconds
        Log.d(TAG, "cacheAdWithDelay: cachingRetryAttempt=$cachingRetryAttempt, cachingDelay=${cachingDelay}s")
        // Cancelling first keeps at most one retry pending.
        cancelCachingTimer()
        cachingTimer = Timer()
        // TimerTask runs on the Timer's own background thread, so the retry is posted to the main thread.
        cachingTimer!!.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    if (!isDisabled()) {
                        cacheNextAd()
                    }
                }
            }
        }, cachingDelay * 1000)
    }

    /**
     * purge drops the cancelled task from the timer's queue, and nulling the field marks that no
     * retry is pending.
     */
    private fun cancelCachingTimer() {
        cachingTimer?.let {
            it.cancel()
            it.purge()
            cachingTimer = null
        }
    }

    /**
     * In Dynamic mode the shown ad object is kept, and no new load is started from here.
     */
    private fun handleDismissAd() {
        if (interMode !is TTPInterMode.Dynamic) {
            interstitialAd = null
            if (!isDisabled()) {
                cacheNextAd()
            }
        }
    }

    /**
     * Maps the mode to an ad implementation and returns null for Disabled or any unhandled mode.
     * The waterfall list is copied into a new ArrayList for the ad, and FloorAdjusted needs the
     * coordinator and collector set up by setConfiguration.
     */
    private fun createInterstitialAd(): TTPBaseInterstitialAd? {
        return if (interMode is TTPInterMode.Waterfall) {
            val interstitialWaterfall = interMode as TTPInterMode.Waterfall
            Log.d(TAG, "createInterstitialAd::interstitialWaterfall count=${interstitialWaterfall.waterfallArray.size}")
            TTPWaterfallInterstitialAdImpl(serviceMap, ArrayList(interstitialWaterfall.waterfallArray), interstitialListener, amazonExtras)
        } else if (interMode is TTPInterMode.FloorAdjusted) {
            val adUnitIds = (interMode as TTPInterMode.FloorAdjusted).adUnitIds
            Log.d(TAG, "createInterstitialAd::floorAdjusted count=${adUnitIds.length()}")
            if (collector != null && coordinator != null) {
                TTPFloorAdjustedInterstitialAdImpl(serviceMap, collector!!, coordinator!!, interstitialListener, amazonExtras)
            } else {
                Log.w(TAG, "createInterstitialAd::floorAdjusted collector or coordinator is null")
                null
            }
        } else if (interMode is TTPInterMode.Dynamic) {
            val mode = interMode as TTPInterMode.Dynamic
            createDynamicInterstitialAd(mode)
        } else if (interMode is TTPInterMode.SingleCaching) {
            val cachingKey = (interMode as TTPInterMode.SingleCaching).key
            Log.d(TAG, "createInterstitialAd::key=$cachingKey")
            TTPInterstitialAdImpl(serviceMap, cachingKey, interstitialListener, amazonExtras)
        } else {
            null
        }
    }

    /**
     * Builds a fresh coordinator each time it is called, with an empty eCPM map. It returns null
     * when the provider has no interstitial ad unit config or cannot make a coordinator.
     */
    private fun createDynamicInterstitialAd(mode: TTPInterMode.Dynamic): TTPBaseInterstitialAd? {
        val adProvider = serviceMap.getService(TTPAdProvider::class.java)
        val adUnitConfig = adProvider.getInterAdUnitConfig()
        if (adUnitConfig == null) {
            Log.w(TAG, "createDynamicInterstitialAd: adUnitConfig is null")
            return null
        }

        val config = TTPFloorAdjustedConfiguration(
            algorithmPath = mode.algorithmPath,
            adUnitsEcpmMap = JSONObject(), // No floor-adjusted units in dynamic mode
            adType = TTPAdType.INTERSTITIALS
        )

        val coordinator = adProvider.makeDynamicCoordinator(config)
        if (coordinator == null) {
            Log.w(TAG, "createDynamicInterstitialAd: coordinator is null")
            return null
        }

        Log.d(TAG, "createDynamicInterstitialAd: noFloor=${adUnitConfig.noFloorAdUnit} floorUnits=${adUnitConfig.floorAdUnits.size}")

        return TTPDynamicInterstitialAd(
            serviceMap = serviceMap,
            interstitialListener = interstitialListener,
            amazonExtras = amazonExtras,
            adUnitConfig = adUnitConfig,
            coordinator = coordinator,
            collector = adProvider.getCollector()
        )
    }
}
