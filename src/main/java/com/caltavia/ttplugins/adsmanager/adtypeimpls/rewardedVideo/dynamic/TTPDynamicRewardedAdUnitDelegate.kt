/*
 * Callback contract through which each dynamic rewarded unit reports load, display, click, reward
 * and revenue events to its owner. Every method receives the unit itself, so one delegate can
 * serve several units.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward

/**
 * Delegate interface for dynamic rewarded ad unit lifecycle events.
 */
interface TTPDynamicRewardedAdUnitDelegate {
    fun onUnitLoaded(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    /**
     * Takes the unit key instead of an ad, because a failed load yields no MaxAd.
     */
    fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnit, adUnitId: String, error: MaxError)
    fun onUnitDisplayed(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitHidden(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitClicked(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitFailedToDisplay(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, error: MaxError)
    fun onUnitRewardedUser(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, reward: MaxReward)
    fun onUnitRevenuePaid(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
}
