package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/**
 * Lifecycle delegate for a single [TTPDynamicInterstitialAdUnit].
 *
 * Receives the Max lifecycle events that the unit forwards upward.
 */
internal interface TTPDynamicInterstitialAdUnitDelegate {

    /** Ad was cached. [unit.loadedRevenue] holds the revenue (USD). */
    fun onUnitLoaded(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)

    /** Caching failed. [unitId] identifies which unit failed. */
    fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnit, unitId: String, error: MaxError)

    /** Ad was displayed successfully. */
    fun onUnitDisplayed(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)

    /** Ad display failed. */
    fun onUnitFailedToDisplay(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd, error: MaxError)

    /** Ad was clicked. */
    fun onUnitClicked(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)

    /** Ad was dismissed / hidden. */
    fun onUnitHidden(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)

    /** Revenue was paid (impression confirmed). */
    fun onUnitRevenuePaid(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)
}
