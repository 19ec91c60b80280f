/*
 * Wraps a single AppLovin MAX anchored adaptive banner view, with an optional Amazon bid fetched
 * before the first MAX load. loadAd creates the view if none exists. On the first call only, it
 * requests an Amazon bid for a phone or tablet slot and attaches the result to the view, then
 * loads the MAX banner. MAX callbacks update the loaded flag and network data and forward events
 * to the InternalBannerListener set by the owner. destroyBanner drops the view reference at once
 * and removes the view on the UI thread.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds.TTPAmazonBannerLoaderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration

import org.json.JSONObject

class TTPBannerAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
) : TTPAdmobBaseAd(serviceMap) {
    companion object {
        private const val TAG = "TTPBannerAdImpl"
    }

    override val tag: String get() {
        return TAG
    }

    override fun maxAdFormat(): String {
        return MaxAdFormat.BANNER.label
    }

    /**
     * Returns an empty string, not null, before a view is created or after destroyBanner.
     */
    override fun maxAdUnitId(): String {
        return adView?.getAdUnitId() ?: ""
    }

    override fun maxNetworkName(): String? {
        return networkName
    }

    /**
     * Null until createBannerAd succeeds and again after destroyBanner. Calls through it are
     * null-safe, so with no view they do nothing.
     */
    private var adView: MaxAdView? = null
    private var listener: InternalBannerListener? = null
    /**
     * True only between a successful MAX load and the next failure or destroyBanner.
     */
    private var loaded = false
    private var networkName: String? = null
    /**
     * Cleared on the first loadAd and never reset, not even by destroyBanner, so the Amazon bid is
     * requested at most once per instance.
     */
    private var isFirstLoad = true
    private var additionalConfig: JSONObject

    init {
        val ttpConfig = serviceMap.getService(TTPConfiguration::class.java)
        additionalConfig = ttpConfig.getConfiguration("additionalConfig")
    }

    private fun createBannerAd(key: String?) {
        // An existing view is kept even when a different key is passed, so the ad unit stays the
        // first one until destroyBanner.
        if (adView != null) {
            Log.d(TAG, "createBannerAd:: ad is already created, doing nothing")
            return
        }
        if (key.isNullOrEmpty()) {
            Log.d(TAG, "createBannerAd:: key is null or empty, doing nothing")
            return
        }
        Log.d(TAG, "createBannerAd:: key = $key")
        // Height is MAX's adaptive banner height for this activity converted from dp to pixels;
        // width is MATCH_PARENT below.
        val heightPx = AppLovinSdkUtils.dpToPx(
            mAppInfo.getActivity(),
            MaxAdFormat.BANNER.getAdaptiveSize(mAppInfo.getActivity()).getHeight()
        )
        val builderConfig: MaxAdViewConfiguration =
            MaxAdViewConfiguration.builder().setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED).build()
        // Fires per paid impression. It records the network name and waterfall, sends ILRD data
        // tagged with the ad unit ID to the listener, refreshes mAdNetwork and posts Mintegral
        // ROAS data.
        adView = MaxAdView(key, builderConfig).apply {
            setRevenueListener { ad ->
                networkName = ad.getNetworkName()
                ad.setMaxWaterfall()
                val ilrdData = createILRDData(ad)
                ilrdData.setAdUnitId(ad.getAdUnitId())
                listener?.onILRDDataReceived(ilrdData)
                mAdNetwork = extractAdNetwork(ad)
                mintegralROASDataPostback(ad)
            }
        }
        adView?.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                Log.d(TAG, "onAdLoaded:: key = ${adView?.getAdUnitId()}")
                // loaded and mAdNetwork are set before the listener is notified, so isLoaded
                // already reflects the outcome inside the listener callback.
                loaded = true
                mAdNetwork = extractAdNetwork(ad)
                ad.setMaxWaterfall()
                listener?.onAdLoaded(ad.getRevenue())
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Log.d(TAG, "onAdFailedToLoad:: key = ${adView?.getAdUnitId()}")
                loaded = false
                mAdNetwork = "max-unknown"
                listener?.onAdFailedToLoad(error.message)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                Log.d(TAG, "onAdDisplayed:: key = ${adView?.getAdUnitId()}")
                TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=${extractAdNetwork(ad)}")
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            }

            override fun onAdHidden(ad: MaxAd) {
                Log.d(TAG, "onAdHidden:: key = ${adView?.getAdUnitId()}")
                TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=${extractAdNetwork(ad)}")
            }

            override fun onAdClicked(ad: MaxAd) {
                Log.d(TAG, "onAdClicked:: key = ${adView?.getAdUnitId()}")
                TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=${extractAdNetwork(ad)}")
            }

            override fun onAdExpanded(ad: MaxAd) {
            }

            override fun onAdCollapsed(ad: MaxAd) {
            }
        })
        adView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            heightPx
        )
        adView?.setBackgroundColor(Color.BLACK)
    }



    /**
     * Every path through this method ends by invoking callback, either directly or from the Amazon
     * result, so the MAX load in loadAd is never skipped here.
     */
    private fun loadAmazonAd(callback: () -> Unit) {
        if (!isFirstLoad) {
            Log.d(TAG, "loadAmazonAd:: is not first load, doing nothing")
            callback.invoke()
            return
        }
        // Cleared before the slot check, so a missing slot ID also disables Amazon for later
        // loads.
        isFirstLoad = false
        // Tablets use LEADER with amazonLeaderSlotId and other devices use BANNER with
        // amazonBannerSlotId. A missing key yields an empty string.
        val (maxAdFormat, amazonSlotId) = if (AppLovinSdkUtils.isTablet(mAppInfo.getActivity().applicationContext))
            MaxAdFormat.LEADER to additionalConfig.optString("amazonLeaderSlotId", "") else
            MaxAdFormat.BANNER to additionalConfig.optString("amazonBannerSlotId", "")

        if (amazonSlotId.isNullOrEmpty()) {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is null or empty")
            callback.invoke()
            return
        }
        Log.d(TAG, "loadAmazonAd:: amazonSlotId = $amazonSlotId")
        TTPAmazonBannerLoaderImpl().loadAd(
            mAppInfo.getActivity().applicationContext,
            amazonSlotId,
            maxAdFormat,
            getConsentData(),
            object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    // Success and failure are stored on the view under different local-extra keys
                    // before the MAX load starts. If the view is null, the result is dropped.
                    adView?.setLocalExtraParameter("amazon_ad_error", adError)
                    callback.invoke()
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    adView?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    callback.invoke()
                }
            })
    }

    override fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * Active resumes auto-refresh and inactive pauses it. Both do nothing when no view exists.
     */
    fun setBannerActive(isActive: Boolean) {
        Log.d(TAG, "setBannerActive:: isActive = $isActive")
        if (isActive)
            startAutoRefresh()
        else
            stopAutoRefresh()
    }

    fun setListener(listener: InternalBannerListener?) {
        Log.d(TAG, "setListener:: listener of class = ${listener?.javaClass?.simpleName}")
        this.listener = listener
    }

    fun startAutoRefresh() {
        Log.d(TAG, "startAutoRefresh::")
        adView?.startAutoRefresh()
    }

    fun stopAutoRefresh() {
        Log.d(TAG, "stopAutoRefresh::")
        adView?.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView?.stopAutoRefresh()
    }

    /**
     * If the key is null or empty and no view exists, the first call still runs the Amazon step.
     * The final MAX load then does nothing because adView stays null.
     */
    override fun loadAd(key: String?) {
        Log.d(TAG, "loadAd:: key = $key")
        createBannerAd(key)
        loadAmazonAd {
            adView?.loadAd()
        }
    }

    fun getAdView(): View? {
        return adView
    }

    /**
     * Called on both load and revenue, so maxWaterfall follows the most recent ad's waterfall.
     */
    private fun MaxAd.setMaxWaterfall() {
        maxWaterfall = waterfall
    }

    fun getKey(): String? {
        return adView?.getAdUnitId()
    }

    /**
     * adView and loaded are cleared immediately so later calls see no banner. Detaching and
     * destroying the old view are posted to the UI thread through a captured reference.
     */
    fun destroyBanner() {
        if (adView == null)
            Log.d(TAG, "destroyBanner:: no banner to destroy")
        else
            Log.d(TAG, "destroyBanner:: with key = ${adView?.getAdUnitId()}")
        val bannerAdViewTemp = adView
        adView = null
        loaded = false
        mAppInfo.getActivity().runOnUiThread {
            val parent = bannerAdViewTemp?.parent
            if (parent is ViewGroup)
                parent.removeView(bannerAdViewTemp)
            bannerAdViewTemp?.destroy()
        }
    }

    /**
     * Width is the full window width in pixels, read through WindowMetrics on Android R and later
     * and DisplayMetrics before that. Height uses the same dp-to-pixel conversion as
     * createBannerAd; for example, 50 dp at density 2.0 gives 100 px.
     */
    fun getAdaptiveBannerSize(): Size {
        val width: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                mAppInfo.getActivity().windowManager.currentWindowMetrics.bounds.width()
            else DisplayMetrics().apply {
                mAppInfo.getActivity().windowManager.defaultDisplay.getMetrics(this)
            }.widthPixels
        val heightPx = AppLovinSdkUtils.dpToPx(
            mAppInfo.getActivity(),
            MaxAdFormat.BANNER.getAdaptiveSize(mAppInfo.getActivity()).getHeight()
        )
        return Size(width, heightPx)
    }
}
