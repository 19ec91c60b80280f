/*
 * Callback pair: a rewarded ad was used up, or a load finished.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

interface AdSpendListener {
    fun onAdSpent()

    fun onAdLoadFinished(isLoaded: Boolean)
}
