/*
 * Rewarded unit that loads its key with no floor and no ad-history collector. It reports each load
 * failure to the delegate and then passes startCaching to cacheAdWithDelay to load again. Unlike
 * the floor unit, its startCaching does not check the disabled or killed flags.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Dynamic rewarded ad unit without floor logic.
 * Simple load -> retry on failure loop.
 */
class TTPDynamicRewardedNoFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    key: String,
    amazonExtras: Pair<String, Any>?,
    unitDelegate: TTPDynamicRewardedAdUnitDelegate
) : TTPDynamicRewardedAdUnit(serviceMap, rewardedAdsListener, key, amazonExtras, collector = null, unitDelegate) {

    companion object {
        private const val TAG = "TTPDynamicRewardedNoFloorUnit"
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching key=$unitKey")
        loadAdWithKey(unitKey, false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)
        // Every failure hands startCaching to cacheAdWithDelay, so loading resumes after each
        // failed attempt.
        cacheAdWithDelay { startCaching() }
    }

    override val tag: String get() = TAG
}
