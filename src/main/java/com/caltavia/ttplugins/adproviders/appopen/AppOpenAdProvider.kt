/*
 * Runs app-open ads on top of TTPAdsManager, keeping a single current ad that each loadAd call
 * replaces. loadAd asks the manager for an ad, wires a fresh AppOpenAdEventListener with a new
 * request id, then starts loading on the app activity; loaded() and show() delegate to that ad.
 * The preload count decides whether the manager hands out a multiple-ads instance and whether the
 * request event is sent here. Callbacks reach the app only after setListener.
 */
package com.caltavia.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log

import com.caltavia.ttplugins.adproviders.AdImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager

import java.util.UUID

import org.json.JSONObject

internal class AppOpenAdProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    adProvider: TTPAdProviderImpl
) : TTPAppOpenProvider {

    val adType = TTPAdType.APP_OPEN

    val adProvider: TTPAdProviderImpl = adProvider

    /**
     * Null means preloading is off; setPreloadNumberOfAds stores any nonzero count here.
     */
    var preloadNumOfAds: Int? = null

    val adEventHelper: AdImpressionHandler = AdImpressionHandler(
        serviceMap,
        adType
    )
    var appOpenAd: TTPAppOpenAd? = null
    var listener: TTPAppOpenListener? = null
        private set

    /**
     * Throws during construction if no TTPAppInfo service is registered.
     */
    val activity: Activity = serviceMap.getService(TTPAppInfo::class.java)!!.activity

    val adsManager: TTPAdsManager =
        serviceMap.getService(TTPAdsManager::class.java)

    override fun getAdNetwork(): String {
        return appOpenAd?.adNetwork ?: adsManager.defaultNetworkName
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return adEventHelper.buildFirebaseImpressionParams(appOpenAd, null)
    }

    override fun getAdShowEventParameters(): JSONObject {
        return adEventHelper.buildAdShowParams(appOpenAd)
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        listener = appOpenListener
    }

    override fun shouldWaitForMediationInit(): Boolean {
        return preloadNumOfAds != null
    }

    override fun loadAd(key: String, forTestingPurposes: Boolean, debugMode: Boolean) {
        Log.d("AdmobAppOpenProvider", "loadAd::key=" + key)
        val uniqueAdRequestId = UUID.randomUUID().toString()
        val isMultipleAds = preloadNumOfAds != null
        // The request event is sent here only when preloading is off or the manager returned no
        // ad; for example, with a count of 3 and an ad returned, the ad gets setPreloadNumOfAds(3)
        // and no event is sent.
        appOpenAd = adsManager.getAppOpenAd(isMultipleAds)
        preloadNumOfAds?.let {
            val ad = appOpenAd
            if (ad != null) {
                ad.setPreloadNumOfAds(it)
            } else {
                adProvider.sendAdRequestEvent(adType, null,uniqueAdRequestId,null,null)
            }
        } ?: kotlin.run {
            adProvider.sendAdRequestEvent(adType, null,uniqueAdRequestId,null,null)
        }

        val appOpenAdEventListener = AppOpenAdEventListener(
            uniqueAdRequestId,
            this
        )

        // If the manager returned null, nothing is loaded and loaded() stays false.
        appOpenAd?.setAdListener(appOpenAdEventListener)
        appOpenAd?.loadAd(activity, key)
    }

    override fun loaded(): Boolean {
        return appOpenAd?.isLoaded ?: false

    }

    override fun show() {
        appOpenAd?.show(activity)
    }

    // 0 turns preloading off
    override fun setPreloadNumberOfAds(numberOfAdsToPreload: Int) {
        if (numberOfAdsToPreload == 0) {
            preloadNumOfAds = null
        }else{
            this.preloadNumOfAds = numberOfAdsToPreload
        }

    }

}
