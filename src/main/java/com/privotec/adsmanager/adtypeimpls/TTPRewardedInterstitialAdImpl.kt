/*
 * Stands in as a rewarded interstitial by reusing the interstitial base construction with the
 * service map, while overriding loading, readiness and showing with empty bodies, so callers
 * polling isLoaded keep seeing false.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

// Placeholder implementation: rewarded interstitials never load and never show.
class TTPRewardedInterstitialAdImpl : TTPInterstitialAdImpl, TTPRewardedAd {
    constructor (serviceMap: TTPServiceManager.ServiceMap) : super(serviceMap){}

    override fun loadAd(key: String) {
    }

    override fun isLoaded(): Boolean {
        return false
    }

    /**
     * The listener is never called, so callers get no shown, closed or reward events from this
     * type.
     */
    override fun show(activity: Activity?, listener: TTPRewardedAdsListener) {
    }
}
