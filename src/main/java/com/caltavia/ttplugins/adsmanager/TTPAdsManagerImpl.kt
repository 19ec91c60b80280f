/*
 * Acts as the ads service for MAX mediation and hands out the objects that do the ad work. The
 * constructor builds one mediation provider and one forward-consent handler from the service map,
 * and the getters return those same two objects every time. The banner, rewarded and interstitial
 * managers are created fresh on each call and share the stored service map with the listener the
 * caller passes in. The remaining overrides return fixed answers: platform "max", no app-open ad,
 * caching allowed offline but not on show, and version "none".
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.adsmanager.adtypeimpls.banner.TTPBannerManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPInterstitialManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import org.json.JSONObject

class TTPAdsManagerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
    TTPAdsManager, TTPService {
    /**
     * These two have no initializer, so the init block must assign them; they are not replaced
     * afterwards.
     */
    private var mMediationProvider: TTPMediationProvider
    private var mForwardConsent: TTPForwardConsent
    /**
     * Kept so that every create call passes the same map to the new manager.
     */
    private var mServiceMap: TTPServiceManager.ServiceMap = serviceMap
    override fun getMediationProvider(): TTPMediationProvider {
        return mMediationProvider
    }

    override fun getForwardConsent(): TTPForwardConsent {
        return mForwardConsent
    }

    override fun canCacheWithoutInternet(): Boolean {
        return true
    }

    override fun getAdPlatform(): String {
        return "max"
    }

    /**
     * Returns null whatever the value of isPreloading.
     */
    override fun getAppOpenAd(isPreloading: Boolean): TTPAppOpenAd? {
        return null
    }

    override fun getDefaultNetworkName(): String {
        return DEFAULT_NETWORK
    }

    override fun getServiceVersion(): String {
        return "none"
    }

    /**
     * Nothing is cached here, so two calls produce two separate managers.
     */
    override fun createBannerManager(bannerListener: TTPBannerAdsListener): TTPBannerManager {
        return TTPBannerManagerImpl(mServiceMap, bannerListener)
    }

    override fun createRewardedVideoManager(rewardedAdsListener: TTPRewardedAdsListener): TTPRewardedVideoManager {
        return TTPRewardedVideoManagerImpl(mServiceMap, rewardedAdsListener)
    }

    override fun createInterstitialManager(interstitialListener: TTPInterstitialAdListener): TTPInterstitialManager {
        return TTPInterstitialManagerImpl(mServiceMap, interstitialListener)
    }

    override fun shouldCacheOnShow(): Boolean {
        return false
    }

    init {
        mMediationProvider = TTPMediationProviderImpl(serviceMap)
        mForwardConsent = TTPForwardConsentImpl(serviceMap)
    }
    companion object {
        /**
         * TTPAdmobBaseAd uses this as the starting mAdNetwork and as the fallback when a MaxAd has
         * no network name.
         */
        const val DEFAULT_NETWORK: String = "max-unknown"
    }
}
