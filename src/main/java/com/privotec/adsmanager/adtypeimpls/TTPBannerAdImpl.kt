/*
 * Wraps an AppLovin MAX banner view, with an Amazon bid run before the first MAX request. The
 * first loadAd creates the view and asks for an Amazon bid for this device type's slot. The bid's
 * response or error is attached to the view, and only then is the MAX request sent. Later loads go
 * straight to MAX. mShouldRequest lets one MAX request out until a load fails. MAX callbacks
 * record the load state, network and waterfall, and pass events on to the registered banner
 * listener. Auto refresh starts off and is switched by notifyShow and notifyHide.
 */
package com.privotec.adsmanager.adtypeimpls

import android.graphics.Color
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.FrameLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonBannerLoaderImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener
import org.json.JSONObject

class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap),
    TTPBannerAd {
    companion object {
        const val TAG = "TTPBannerAdImpl"
    }

    private var mAdView: MaxAdView? = null
    private var mBannerAdsListener: TTPAdListener? = null
    private var mLoaded = false
    /**
     * True while a MAX request may be sent. startRequestingBanners clears it, and only
     * onAdLoadFailed sets it again, so repeated loadAd calls after a success send no new request.
     */
    private var mShouldRequest: Boolean
    /**
     * Source of the Amazon slot ids read in loadAmazonAd under the two keys below.
     */
    private val additionalConfig: JSONObject = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
    private val amazonBannerSlotIdKey = "amazonBannerSlotId"
    private val amazonLeaderSlotIdKey = "amazonLeaderSlotId"
    private lateinit var amazonSlotId: String
    private lateinit var adFormat: MaxAdFormat

    init {
        mShouldRequest = true
    }

    override fun setListener(ttpAdListener: TTPBannerAdListener?) {
        mBannerAdsListener = ttpAdListener
    }

    override fun loadAd(adUnitId: String?) {
        Log.d(TAG, "loadAd:: " + adUnitId + " mShouldRequest = " + mShouldRequest)

        // Only the first call goes through the Amazon bid. The flag is cleared straight after, so
        // later calls request MAX directly.
        if (isFirstLoad) {
            createMaxBannerView(adUnitId)
            loadAmazonAd()
            isFirstLoad = false
        } else {
            createMaxBannerView(adUnitId)
            startRequestingBanners()
        }
    }

    private fun createMaxBannerView(adUnitId: String?) {
        // The view is built once. Later calls with a different adUnitId keep the first view and
        // its unit.
        if (mAdView == null) {
            mAdView = MaxAdView(adUnitId, mAppInfo.activity)
            // Layout params take pixels, so the pixel size derived from adaptiveBannerSize is used
            // here.
            val adSize = adaptiveBannerSizePixels
            mAdView?.layoutParams = FrameLayout.LayoutParams(adSize.first, adSize.second)
            mAdView?.setExtraParameter("adaptive_banner", "true")
            mAdView?.setBackgroundColor(Color.BLACK)
            mAdView?.setListener(mAdListener)
            mAdView?.setRevenueListener(mRevenueListener)
            // Refresh is stopped from creation and runs only after notifyShow.
            stopAutoRefresh()
        }
    }

    private fun loadAmazonAd() {
        // Tablets use the leader format and slot, phones the banner ones. A missing key gives an
        // empty id.
        if (AppLovinSdkUtils.isTablet(getMAppInfo().activity.applicationContext)) {
            adFormat = MaxAdFormat.LEADER
            amazonSlotId = additionalConfig.optString(amazonLeaderSlotIdKey, "")
        } else {
            adFormat = MaxAdFormat.BANNER
            amazonSlotId = additionalConfig.optString(amazonBannerSlotIdKey, "")
        }

        // With an empty slot id the Amazon step is skipped and MAX is requested at once.
        if (amazonSlotId.isNotEmpty()){
            Log.d(TAG, "loadAmazonAd:: slotId = $amazonSlotId")
            val amazonAdLoader = TTPAmazonBannerLoaderImpl()
            val consentData = consentData

            // The Amazon bid outcome is attached to the MAX view before the banner request starts
            val dtbAdCallback: DTBAdCallback = object: DTBAdCallback {
                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    Log.d(TAG, "loadAmazonAd: onSuccess")
                    mAdView?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    // Success and failure both go on to the MAX request, so a failed bid does not
                    // hold back the banner.
                    startRequestingBanners()
                }

                override fun onFailure(adError: AdError) {
                    Log.d(TAG, "loadAmazonAd: onFailure" + adError.message)
                    mAdView?.setLocalExtraParameter("amazon_ad_error", adError)
                    startRequestingBanners()
                }
            }

            amazonAdLoader.loadAd(amazonSlotId, adFormat, consentData, dtbAdCallback)
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            startRequestingBanners()
        }
    }

    private fun startRequestingBanners() {
        // The gate keeps a second trigger from sending a duplicate request while one is
        // outstanding or after a success.
        if (mShouldRequest) {
            Log.d(TAG, "requestBanner")
            mShouldRequest = false
            mAdView?.loadAd()
        }
    }


    private val mAdListener: MaxAdViewAdListener = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // mLoaded stays true from the first success until a later load fails.
            mLoaded = true
            setMAdNetwork(extractAdNetwork(ad))
            setMMaxWaterfall(ad.waterfall)

            mBannerAdsListener?.onLoaded(this@TTPBannerAdImpl)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            mBannerAdsListener?.onImpression(this@TTPBannerAdImpl)
        }

        override fun onAdHidden(ad: MaxAd) {}
        override fun onAdCollapsed(ad: MaxAd) {
            mBannerAdsListener?.onClosed(this@TTPBannerAdImpl)
        }

        override fun onAdClicked(ad: MaxAd) {
            mBannerAdsListener?.onClick(this@TTPBannerAdImpl)
        }

        override fun onAdExpanded(ad: MaxAd) {}
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            mLoaded = false
            // Reopening the gate lets the next loadAd or bid outcome send a new request.
            mShouldRequest = true
            setMAdNetwork("max-unknown")

            mBannerAdsListener?.onFailedToLoad(this@TTPBannerAdImpl, error.message)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
    }

    /**
     * Each revenue event also refreshes the network and waterfall before the ILRD data is passed
     * on.
     */
    private var mRevenueListener = MaxAdRevenueListener { ad ->
        setMAdNetwork(extractAdNetwork(ad))
        setMMaxWaterfall(ad.waterfall)

        mBannerAdsListener?.onILRDDataReceived(this@TTPBannerAdImpl, createILRDData(ad))
    }

    override fun isLoaded(): Boolean {
        return mLoaded
    }

    override fun onPause() {}
    override fun onResume() {}
    override val adView: View?
        get() = mAdView

    override val adaptiveBannerSize: Pair<Int, Int>
        get() {
            // Width is in dp, truncated. For example, 1080 pixels at density 2.75 gives 392.
            // Height comes from the adaptive size of the BANNER format for the activity, on every
            // device.
            val displayMetrics = mAppInfo.activity.resources.displayMetrics
            val width =
                (displayMetrics.widthPixels / displayMetrics.density).toInt()
            val adFormat =
                MaxAdFormat.BANNER
            val height = adFormat.getAdaptiveSize(mAppInfo.activity).height
            return Pair(width, height)
        }

    private val adaptiveBannerSizePixels: Pair<Int, Int>
        get() {
            val size = adaptiveBannerSize
            val density = mAppInfo.activity.resources.displayMetrics.density
            // Both sides are scaled by density and truncated. For example, 392 x 50 at density
            // 2.75 gives 1078 x 137 pixels.
            return Pair((size.first * density).toInt(), (size.second * density).toInt())
        }

    override fun setAdUnitId(adUnitId: String?) {}
    override fun setAdSize(ttpAdSize: TTPAdSize) {}
    override fun notifyHide() {
        // Hiding stops refresh. It does not unload the view or reset mLoaded.
        stopAutoRefresh()
    }

    override fun notifyShow() {
        startAutoRefresh()
    }

    private fun startAutoRefresh() {
        Log.d(TAG, "startAutoRefresh:")
        mAdView?.startAutoRefresh()
    }

    private fun stopAutoRefresh() {
        Log.d(TAG, "stopAutoRefresh:")
        // Sets this extra parameter on the view before each stop, at creation and on every hide.
        mAdView?.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        mAdView?.stopAutoRefresh()
    }
}
