/*
 * Loads and shows an AppLovin MAX rewarded ad, with an Amazon bid request in front of the first
 * load, in the same way as the interstitial. Events are split across two listeners. Load, display,
 * click, close, failure and revenue go to the TTPInterstitialAdListener given to setAdListener.
 * The reward itself goes only to the TTPRewardedAdsListener passed to show(activity, listener).
 * Callers therefore set the first listener before loadAd and must use the two-argument show to
 * receive rewards.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

import org.json.JSONObject

class TTPRewardedAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPRewardedAd {
    companion object {
        const val TAG = "TTPRewardedAdImpl"
    }

    private var mRewardedAd: MaxRewardedAd? = null
    /**
     * Set only by the two-argument show, so a reward reported before any such call reaches no one.
     */
    var mRewardedAdListener: TTPRewardedAdsListener? = null
    /**
     * Even though this is a rewarded ad, every non-reward event from MAX is forwarded here.
     */
    var mInterstitialAdListener: TTPInterstitialAdListener? = null
    private val amazonRewardedVideoSlotIdKey: String = "amazonRewardedVideoSlotId"
    private var additionalConfig: JSONObject
    private var globalConfig: JSONObject?

    override fun loadAd(key: String) {
        // The first load goes through Amazon and clears the flag at once. Every later load goes
        // straight to MAX, including one made while the Amazon request is still pending.
        if (isFirstLoad()) {
            loadAmazonAd(key)
            setFirstLoad(false)
        } else {
            loadMaxAd(key, null)
        }
    }

    private fun loadMaxAd(key: String, extras: Pair<String, *>?) {
        Log.d(TAG, "loadMaxAd:key=" + key)
        // The instance comes from MAX keyed by ad unit id, and both listeners are set again on
        // each load.
        mRewardedAd = MaxRewardedAd.getInstance(key, mAppInfo.activity)
        mRewardedAd?.setListener(mMaxRewardedAdListener)
        mRewardedAd?.setRevenueListener(maxAdRevenueListener)
        // Either the DTBAdResponse or the AdError is attached under amazon_ad_response; null
        // extras attach nothing.
        extras?.let { mRewardedAd?.setLocalExtraParameter(it.first, it.second) }
        mRewardedAd?.loadAd()
    }

    private fun loadAmazonAd(key: String) {
        val amazonRVSlotId = additionalConfig.optString(amazonRewardedVideoSlotIdKey, "")
        // An absent or empty amazonRewardedVideoSlotId skips Amazon and loads MAX without extras.
        if (amazonRVSlotId.isNotEmpty()) {
            Log.d(TTPInterstitialAdImpl.TAG, "loadAmazonAd RvAdUnitId = $amazonRVSlotId")
            val adLoader = TTPAmazonFullScreenAdLoader(amazonRVSlotId, globalConfig, getConsentData())
            adLoader.loadAd(object : DTBAdCallback {
                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    Log.d(TAG, "loadAmazonAd:loadAmazonAd:onSuccess")
                    loadMaxAd(key, (Pair("amazon_ad_response", dtbAdResponse)))
                }

                // An Amazon failure does not stop the load; the error is handed to MAX in place of
                // a response.
                override fun onFailure(adError: AdError) {
                    Log.d(TAG, "loadAmazonAd:loadAmazonAd:onFailure error = $adError")
                    loadMaxAd(key, (Pair("amazon_ad_response", adError)))
                }
            })
        } else {
            loadMaxAd(key, null)
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
        }
    }

    override fun setAdListener(listener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = listener
    }

    override fun isLoaded(): Boolean {
        // False until a load has created mRewardedAd and MAX reports it ready.
        return mRewardedAd?.isReady ?: false
    }

    /**
     * This overload does nothing: no ad is shown and no reward listener is stored.
     */
    override fun show(activity: Activity?) {
        //not supported
    }

    override fun show(activity: Activity, listener: TTPRewardedAdsListener) {
        // The listener is stored before showAd so that onUserRewarded, which comes from the shown
        // ad, can reach it.
        mRewardedAdListener = listener
        mRewardedAd?.showAd()
    }

    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        // Revenue is reported on the interstitial-style listener, with this rewarded ad as the
        // source.
        mInterstitialAdListener?.onAdRevenuePaid(this,ilrdData)
    }

    private val mMaxRewardedAdListener: MaxRewardedAdListener = object : MaxRewardedAdListener {
        @Deprecated("Deprecated in Max SDK")
        override fun onRewardedVideoStarted(ad: MaxAd) {}



        @Deprecated("Deprecated in Max SDK")
        override fun onRewardedVideoCompleted(ad: MaxAd) {}

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            // Amount and label come straight from MAX; the network reported is the one saved by
            // the last onAdLoaded.
            val amount = reward.amount
            val type = reward.label
            mRewardedAdListener?.onUserEarnedReward(amount, type, getMAdNetwork())
        }

        override fun onAdLoaded(ad: MaxAd) {
            setMAdNetwork(extractAdNetwork(ad))
            setMMaxWaterfall(ad.waterfall)
            mInterstitialAdListener?.onLoaded(this@TTPRewardedAdImpl)
            mInterstitialAdListener?.onAdRevenueReceived(ad.revenue)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            mInterstitialAdListener?.onILRDDataReceived(this@TTPRewardedAdImpl, ilrdData)
            mInterstitialAdListener?.onShown(this@TTPRewardedAdImpl)
        }

        override fun onAdHidden(ad: MaxAd) {
            mInterstitialAdListener?.onClosed(this@TTPRewardedAdImpl)
        }

        override fun onAdClicked(ad: MaxAd) {
            mInterstitialAdListener?.onClick(this@TTPRewardedAdImpl)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // On failure only the network is updated, to max-unknown; the waterfall is left as
            // last stored.
            setMAdNetwork("max-unknown")
            mInterstitialAdListener?.onFailedToLoad(this@TTPRewardedAdImpl, error.message)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            mInterstitialAdListener?.onShowFailed(error.message)
        }

    }

    init {
        // Runs after the field initializers, so both configs are ready before loadAd reads
        // additionalConfig.
        additionalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
        globalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("global")
    }

}
