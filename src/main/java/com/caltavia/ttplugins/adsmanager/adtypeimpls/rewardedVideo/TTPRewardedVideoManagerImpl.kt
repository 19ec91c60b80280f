/*
 * Manages the rewarded-video lifecycle: it holds one rewarded ad object built from the current
 * mode, caches it, shows it and switches mode when the configuration changes. startCaching can
 * first run a single Amazon bid request, whose response or error is stored and passed to every ad
 * created afterwards, then calls cacheNextAd. setConfiguration applies a new mode at once when no
 * ad is held or when disabling, and otherwise stores it in pendingMode. The ad objects report back
 * through onAdLoadFinished and onAdSpent, which decide when that pending mode replaces the current
 * ad.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

import org.json.JSONObject

class TTPRewardedVideoManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val rewardedAdsListener: TTPRewardedAdsListener
) : TTPRewardedVideoManager, AdSpendListener {
    private val appInfo: TTPAppInfo =
        serviceMap.getService(TTPAppInfo::class.java)
    private val privacySettings: PrivacySettings? =
        serviceMap.getService(PrivacySettings::class.java)
    /**
     * Starts as Disabled, so startCaching and cacheNextAd do nothing until setConfiguration
     * supplies another mode.
     */
    private var rvMode: TTPRvMode = TTPRvMode.Disabled("")

    /**
     * Mode waiting to replace rvMode while an ad is held; cleared when state is cleared, on a
     * same-mode request, or while rvMode is Disabled.
     */
    private var pendingMode: TTPRvMode? = null

    private var additionalConfig: JSONObject? =
        serviceMap.getService(TTPConfiguration::class.java).getConfiguration(
            "additionalConfig"
        )
    private var globalConfig: JSONObject? =
        serviceMap.getService(TTPConfiguration::class.java).getConfiguration(
            "global"
        )
    /**
     * Set by show to the displayed ad and cleared by the show completion callback or
     * clearCurrentRewardedState; while non-null, mode changes are deferred.
     */
    private var showingRewardedVideo: TTPBaseRewardedAd? = null

    /**
     * Ad currently caching or cached; while non-null it blocks cacheNextAd from building another
     * and makes mode changes wait.
     */
    private var rewardedAd: TTPBaseRewardedAd? = null

    /**
     * Amazon response or error under the key amazon_ad_response, handed to each ad built by
     * createRewardedAd; stays null until the Amazon callback arrives.
     */
    private var amazonExtras: Pair<String, Any>? = null
    /**
     * Set on the first Amazon request and never reset, so later startCaching calls go straight to
     * cacheNextAd.
     */
    private var skipAmazonLoading: Boolean = false
    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedVideo
    }

    private fun loadAmazonAd(amazonKey: String) {
        if (skipAmazonLoading) {
            Log.d(TAG, "loadAmazonAd::skipping amazon ad loading because it was already loaded once")
            cacheNextAd()
            return
        } else {
            skipAmazonLoading = true
        }

        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        val amazonAdLoader =
            TTPAmazonFullScreenAdLoader(
                appInfo.getActivity().getApplicationContext(),
                amazonKey,
                globalConfig,
                getConsentData()
            )
        // Both outcomes store the result and continue to cacheNextAd, so a failed Amazon request
        // does not stop normal caching.
        amazonAdLoader.loadAd(object : DTBAdCallback {
            override fun onFailure(error: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$error")
                amazonExtras = Pair("amazon_ad_response", error)
                cacheNextAd()
            }

            override fun onSuccess(response: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", response)
                cacheNextAd()
            }

        })

    }

    private fun getConsentData(): TTPConsentData {
        // Missing privacy settings yield consent data built from an empty map rather than failing.
        val privacyMap = privacySettings?.getPrivacyMap() ?: hashMapOf()
        return TTPConsentData(privacyMap)
    }

    override fun isLoaded(): Boolean {
        return rewardedAd?.isLoaded() ?: false
    }

    /**
     * Called by the ad object after a load attempt. A successful load keeps the pending mode until
     * the ad is spent, so a ready ad is not thrown away; a failed load switches at once.
     */
    override fun onAdLoadFinished(isLoaded: Boolean) {
        if (isDisabled()) {
            pendingMode = null
            return
        }
        if (pendingMode == null) {
            return
        }

        if (isLoaded) {
            Log.d(TAG, "onAdLoadFinished:: load succeeded, pending mode will be applied after current ad is spent")
            return
        }

        Log.d(TAG, "onAdLoadFinished:: load failed, applying pending mode immediately")
        applyPendingMode()
    }

    /**
     * Applies a pending mode once the held ad is used; with no pending mode nothing changes and
     * the current ad object is kept.
     */
    override fun onAdSpent() {
        Log.d(TAG, "onAdSpent::")
        if (isDisabled()) {
            pendingMode = null
            return
        }
        applyPendingMode()
    }

    /**
     * Maps the current mode to an ad implementation; Disabled and any mode not listed give null,
     * leaving nothing to cache.
     */
    private fun createRewardedAd(): TTPBaseRewardedAd? {
        return when (val mode = rvMode) {
            is TTPRvMode.Waterfall -> {
                Log.d(TAG, "createRewardedAd:: using Waterfall mode with count=${mode.waterfallArray.size}")
                // Passes a copy of the waterfall list, so the ad does not share the mode's list.
                TTPWaterfallRewardedAdImpl(
                    serviceMap, ArrayList(mode.waterfallArray), rewardedAdsListener,
                    amazonExtras, this
                )
            }

            is TTPRvMode.SingleCaching -> {
                Log.d(TAG, "createRewardedAd:: using SingleCaching mode with key=${mode.key}")
                TTPRewardedAdImpl(
                    serviceMap,
                    mode.key,
                    rewardedAdsListener,
                    amazonExtras,
                    this
                )
            }

            is TTPRvMode.FloorAdjusted -> {
                Log.d(TAG, "createRewardedAd:: using FloorAdjusted mode")
                createFloorAdjustedRewardedAd(mode)
            }

            is TTPRvMode.Dynamic -> {
                createDynamicRewardedAd(mode)
            }

            else -> {
                Log.e(TAG, "createRewardedAd:: Unsupported rvMode: $mode, defaulting to SingleCaching")
                null
            }
        }
    }

    /**
     * Creates a floor-adjusted rewarded ad instance using the FloorAdjusted configuration mode.
     *
     * @param mode the FloorAdjusted mode configuration
     * @return instance of TTPFloorAdjustedRewardedAdImpl configured with the iterator
     */
    private fun createFloorAdjustedRewardedAd(mode: TTPRvMode.FloorAdjusted): TTPBaseRewardedAd {
        val adProvider = serviceMap.getService(TTPAdProvider::class.java)

        // Create floor-adjusted configuration using the mode's parameters
        val config = TTPFloorAdjustedConfiguration(
            algorithmPath = mode.algorithmPath,
            adUnitsEcpmMap = mode.adUnitIds,
            adType = TTPAdType.REWARDED_ADS
        )

        // Create iterator
        val floorAdjustedIterator = adProvider.makeIterator(config)
        val collector = adProvider.getCollector()

        // Return ad implementation with the iterator
        return TTPFloorAdjustedRewardedAdImpl(
            serviceMap,
            rewardedAdsListener,
            amazonExtras,
            this,
            collector,
            floorAdjustedIterator
        )
    }

    /**
     * Returns null with a warning when the provider has no rewarded ad unit config or cannot make
     * a coordinator. The coordinator is built with an empty ad-unit JSON, and the ad gets an empty
     * eCPM map.
     */
    private fun createDynamicRewardedAd(mode: TTPRvMode.Dynamic): TTPBaseRewardedAd? {
        val adProvider = serviceMap.getService(TTPAdProvider::class.java)
        val adUnitConfig = adProvider.getRvAdUnitConfig() ?: return null.also {
            Log.w(TAG, "createDynamicRewardedAd: adUnitConfig is null")
        }

        val coordinator = adProvider.makeDynamicCoordinator(
            TTPFloorAdjustedConfiguration(
                algorithmPath = mode.algorithmPath,
                adUnitsEcpmMap = org.json.JSONObject(),
                adType = TTPAdType.REWARDED_ADS
            )
        ) ?: return null.also {
            Log.w(TAG, "createDynamicRewardedAd: coordinator is null")
        }

        val ecpmMap = emptyMap<String, Double>()
        Log.d(
            TAG,
            "createDynamicRewardedAd: noFloor=${adUnitConfig.noFloorAdUnit} " +
                "floorUnits=${adUnitConfig.floorAdUnits.size}"
        )

        return TTPDynamicRewardedAd(
            serviceMap,
            rewardedAdsListener,
            amazonExtras,
            this,
            adUnitConfig,
            ecpmMap,
            coordinator,
            adProvider.getCollector()
        )
    }

    /**
     * Builds and starts caching an ad only when none is held and the mode is not Disabled;
     * repeated calls while an ad exists do nothing.
     */
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd::")
        if (rewardedAd != null) {
            Log.d(TAG, "cacheNextAd::rewardedAd cached or caching in progress")
            return
        }

        if (isDisabled()) {
            Log.d(TAG, "cacheNextAd::rewarded video is disabled, not caching")
            return
        }

        Log.d(TAG, "cacheNextAd::creating and caching rewardedAd")
        rewardedAd = createRewardedAd()
        rewardedAd?.startCaching()
    }

    private fun isDisabled(): Boolean {
        return rvMode is TTPRvMode.Disabled
    }

    private fun shouldDeferConfigurationChange(): Boolean {
        return showingRewardedVideo != null || rewardedAd != null
    }

    /**
     * Swaps in the pending mode, disables the old ad and caches a new one; does nothing without a
     * pending mode.
     */
    private fun applyPendingMode() {
        val nextMode = pendingMode ?: return
        rvMode = nextMode
        Log.d(TAG, "Applied pendingMode -> rvMode=$rvMode")
        clearCurrentRewardedState()
        cacheNextAd()
    }

    override fun setConfiguration(mode: TTPRvMode) {
        var newMode = mode
        // PreloadCaching becomes SingleCaching with the same key.
        if (newMode is TTPRvMode.PreloadCaching) {
            Log.d(
                TAG,
                "setConfiguration configuration = preloadCaching will use singleCaching since this feature is not supported for max"
            )
            newMode = TTPRvMode.SingleCaching(newMode.key)
        }

        // Compared with the mode's equals; repeating the current mode also drops any pending
        // change.
        if (newMode == rvMode) {
            Log.d(
                TAG,
                "setConfiguration: newMode is the same as rvMode, no update needed"
            )
            pendingMode = null
            return
        }

        // Example: with a Waterfall ad cached, SingleCaching(k) goes into pendingMode, but
        // Disabled applies at once and disables the held ad. An immediate switch clears state
        // without caching; the next startCaching builds the new ad.
        if (!shouldDeferConfigurationChange() || newMode is TTPRvMode.Disabled) {
            rvMode = newMode
            clearCurrentRewardedState()
            Log.d(TAG, "setConfiguration applied immediately: $rvMode")
            return
        }

        pendingMode = newMode
        Log.d(TAG, "setConfiguration deferred: pendingMode=$pendingMode")
    }

    /**
     * If no ad is held, showingRewardedVideo becomes null and nothing is shown; otherwise the
     * completion callback passed to the ad resets it.
     */
    override fun show(listener: TTPEarnedRewardListener) {
        showingRewardedVideo = rewardedAd
        rewardedAd?.show(
            listener
        ) {
            showingRewardedVideo = null
        }
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        // A missing additionalConfig or slot key yields an empty string, which skips Amazon.
        val amazonSlotId = additionalConfig?.optString(
            AMAZON_REWARDED_VIDEO_SLOT_ID_KEY,
            ""
        ) ?: ""

        if (isDisabled()) {
            Log.d(TAG, "rewarded video will not start caching, the mode is disabled")
            return
        }

        if (amazonSlotId.isNotEmpty()) {
            loadAmazonAd(amazonSlotId)
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            cacheNextAd()
        }
    }

    /**
     * Also clears pendingMode, so a cleared state never carries an old pending change.
     */
    private fun clearCurrentRewardedState() {
        pendingMode = null
        rewardedAd?.disable()
        rewardedAd = null
        showingRewardedVideo = null
    }

    companion object {
        private const val TAG = "TTPRewardedVideoManagerImpl"
        private const val AMAZON_REWARDED_VIDEO_SLOT_ID_KEY = "amazonRewardedVideoSlotId"
    }
}
