/*
 * Loads and shows an AppLovin MAX interstitial, with an Amazon bid request in front of the first
 * load. loadAd sends the first load through loadAmazonAd, which asks TTPAmazonFullScreenAdLoader
 * for the slot named in additionalConfig. Whether that request succeeds or fails, loadAmazonAd
 * hands the Amazon result to loadMaxAd as a local extra, and later loads go straight to loadMaxAd.
 * maxAdListener and maxAdRevenueListener record network and waterfall, then forward events to
 * mInterstitialAdListener, so setAdListener must be called before loadAd for those events to be
 * seen.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

import org.json.JSONObject

open class TTPInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPInterstitialAd {
    companion object {
        const val TAG = "TTPInterstitialAdImpl"
    }

    /**
     * Receives the load, show, click, close and revenue events; while it is null those events are
     * dropped.
     */
    var mInterstitialAdListener: TTPInterstitialAdListener? = null
    /**
     * A new MaxInterstitialAd replaces this on each loadMaxAd call, so isLoaded and show only see
     * the most recent load.
     */
    private var mInterstitialAd: MaxInterstitialAd? = null
    private val amazonInterstitialSlotIdKey: String = "amazonInterstitialSlotId"
    private var additionalConfig: JSONObject
    private var globalConfig: JSONObject?


    override fun loadAd(key: String){
        // Only the first load pays for the Amazon round trip. The flag is cleared as soon as the
        // request starts, so a second loadAd made before the Amazon callback already goes straight
        // to MAX.
        if (isFirstLoad()) {
            loadAmazonAd(key)
            setFirstLoad(false)
        }
        else loadMaxAd(key, null)
    }

    private fun loadMaxAd(key: String, extras: Pair<String, *>?) {
        Log.d(TAG, "loadMaxAd:key=" + key)
        mInterstitialAd = MaxInterstitialAd(key, mAppInfo.activity)
        mInterstitialAd?.setListener(maxAdListener)
        mInterstitialAd?.setRevenueListener(maxAdRevenueListener)
        // The Amazon response or error is attached under amazon_ad_response; with null extras, as
        // on later loads or an empty slot id, nothing is attached.
        extras?.let { mInterstitialAd?.setLocalExtraParameter(it.first, it.second) }
        mInterstitialAd?.loadAd()
    }

    private fun loadAmazonAd(key: String) {
        // A missing or empty amazonInterstitialSlotId yields "" and skips Amazon entirely.
        val loadAmazonAd  = additionalConfig.optString(amazonInterstitialSlotIdKey, "")
        if (loadAmazonAd.isNotEmpty()) {
            Log.d(TAG,"loadAmazonAd:loadAmazonAd interAdUnitId = $loadAmazonAd")
            val adLoader = TTPAmazonFullScreenAdLoader(loadAmazonAd, globalConfig, getConsentData())
            adLoader.loadAd(object : DTBAdCallback {
                // A failed Amazon request still loads MAX, passing the AdError in place of a
                // response.
                override fun onFailure(adError: AdError) {
                    Log.d(TAG,"loadAmazonAd:loadAmazonAd:onFailure error = $adError")
                    loadMaxAd(key, (Pair("amazon_ad_response", adError)))
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    Log.d(TAG, "loadAmazonAd:onSuccess")
                    loadMaxAd(key, (Pair("amazon_ad_response", dtbAdResponse)))
                }
            })

        }
        else {
            loadMaxAd(key,null)
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
        }
    }

    override fun setAdListener(listener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = listener
    }

    override fun isLoaded(): Boolean {
        // False both before any load and while the current MAX ad is not ready.
        return mInterstitialAd?.isReady ?: false
    }

    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        mInterstitialAdListener?.onAdRevenuePaid(this,ilrdData)
    }


    override fun show(activity: Activity) {
        // showAd runs on the UI thread of mAppInfo.activity rather than on the activity argument.
        mAppInfo.activity.runOnUiThread {
            mInterstitialAd?.showAd()
        }
    }

    init {

        // Runs after the field initializers above, so both config objects are set before any
        // loadAd call reads them.
        additionalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
        globalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("global")
    }


    protected val maxAdListener: MaxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // Network and waterfall are stored before onLoaded fires, so they are already updated
            // for this load when the listener is told.
            setMAdNetwork(extractAdNetwork(ad))
            setMMaxWaterfall(ad.waterfall)
            mInterstitialAdListener?.onLoaded(this@TTPInterstitialAdImpl)
            mInterstitialAdListener?.onAdRevenueReceived(ad.revenue)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            mInterstitialAdListener?.onILRDDataReceived(this@TTPInterstitialAdImpl,ilrdData)
            mInterstitialAdListener?.onShown(this@TTPInterstitialAdImpl)
        }

        override fun onAdHidden(ad: MaxAd) {
            mInterstitialAdListener?.onClosed(this@TTPInterstitialAdImpl)
        }

        override fun onAdClicked(ad: MaxAd) {
            mInterstitialAdListener?.onClick(this@TTPInterstitialAdImpl)

        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // On failure the waterfall comes from the error and the network becomes max-unknown,
            // overwriting values from any earlier successful load.
            setMMaxWaterfall(error.waterfall)
            setMAdNetwork("max-unknown")
            mInterstitialAdListener?.onFailedToLoad(this@TTPInterstitialAdImpl,error.message)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            mInterstitialAdListener?.onShowFailed(error.message)
        }
    }


}
