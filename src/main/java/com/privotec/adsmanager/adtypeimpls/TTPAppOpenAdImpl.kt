/*
 * Loads and shows an AppLovin MAX app-open ad on top of the interstitial implementation. Each
 * loadAd builds a new ad for the given unit key, reports events through the inherited
 * maxAdListener, and starts the request. isLoaded and show act only on the most recent ad.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import android.content.Context
import com.applovin.mediation.ads.MaxAppOpenAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd

class TTPAppOpenAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPInterstitialAdImpl(serviceMap), TTPAppOpenAd {
    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private var appOpenAd: MaxAppOpenAd? = null
    override fun loadAd(activity: Activity, key: String) {
        appOpenAd = MaxAppOpenAd(key, appInfo.activity as Context)
        appOpenAd?.setListener(maxAdListener)
        appOpenAd?.loadAd()
    }

    override fun isLoaded(): Boolean {
        // Returns false until loadAd has created an ad, and while the latest ad is not ready.
        return appOpenAd?.isReady ?: false
    }

    override fun show(activity: Activity) {
        appOpenAd?.showAd()
    }
}
