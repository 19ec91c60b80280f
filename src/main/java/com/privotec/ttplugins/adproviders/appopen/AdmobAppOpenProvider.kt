/*
 * Runs app-open ads through the ads manager and turns each ad's callbacks into provider reports
 * and calls on an optional app-open listener. Construction pulls the activity and the ads manager
 * from the service map. Each loadAd asks the manager for an ad, hooks a listener into it, then
 * starts loading. show, loaded and the event builders all act on whichever ad the last load
 * fetched. Until some load has run, that ad is null, so they do nothing or fall back to defaults.
 */
package com.privotec.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

import org.json.JSONObject

class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap,
                              adProvider: TTPAdProviderInternal) : TTPAppOpenProvider {
    /**
     * Captured once from app info and used for every load and show.
     */
    private val mActivity: Activity
    private val mAdType: TTPAdType
    private val mAdsManager: TTPAdsManager
    private val mImpressionHandler: TTPImpressionHandler

    /**
     * Replaced on each loadAd; a load started earlier is no longer reachable through this field.
     */
    private var mAppOpenAd: TTPAppOpenAd? = null
    private val mAdProvider: TTPAdProviderInternal
    /**
     * Optional; callbacks arriving before setListener are dropped for the listener but still
     * reported to the provider.
     */
    private var mAppOpenListener: TTPAppOpenListener? = null

    init {
        mAdType = TTPAdType.APP_OPEN
        mAdProvider = adProvider
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        // A null lookup makes this cast throw, so construction needs both services registered.
        val appInfo: TTPAppInfo =
            serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        mActivity = appInfo.activity
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
    }


    override fun loadAd(key: String?, landscape: Boolean?, gotConsent: Boolean?) {
        // Any null argument throws here. landscape and gotConsent are otherwise unused by the
        // overload it calls.
        loadAd(key!!, landscape!!, gotConsent!!)
    }

    fun loadAd(key: String, landscape: Boolean, gotConsent: Boolean) {
        Log.d(TAG, "loadAd::key=$key")

        mAppOpenAd = mAdsManager.getAppOpenAd()
        // The listener is attached before loadAd so no load callback is missed.
        mAppOpenAd?.setAdListener(object : TTPInterstitialAdListener {
            override fun onLoaded(ad: TTPAd) {
                Log.d(TAG, "loadAd::onAdLoaded: ")
                // Success and failure report the same way: response info first, then a ready event
                // with true or false.
                mAdProvider.sendAdLoadedInfo(
                    mAdType,
                    ad.getAdapterResponseInfo()
                )
                mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, ad)
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onAdLoaded(ad.adNetwork)
                }
            }

            override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
                mAdProvider.sendAdLoadedInfo(
                    mAdType,
                    ad.getAdapterResponseInfo()
                )
                mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, ad)
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onAdFailedToLoad(ad.adNetwork, errorMessage)
                }
            }

            override fun onShown(ad: TTPAd) {
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onAdShown(ad.adNetwork)
                }
            }

            override fun onClosed(ad: TTPAd) {
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onAdClosed(ad.adNetwork)
                }
            }

            override fun onImpression(ad: TTPAd) {
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onAdImpression(ad.adNetwork)
                }
            }

            override fun onClick(ad: TTPAd) {
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onAdClicked(ad.adNetwork)
                }
            }

            override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
                // The impression is recorded before the Unity-facing parameters are built from the
                // same ILRD data.
                mImpressionHandler.handleImpression(ad, ilrdData)
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onILRD(
                        mImpressionHandler.createILRDParametersForUnity(
                            ilrdData,
                            ad.adNetwork
                        )
                    )
                }
            }

            override fun onShowFailed(msg: String?) {
                if (mAppOpenListener != null) {
                    mAppOpenListener!!.onAdFailedToShow(msg)
                }
            }

            // Both revenue callbacks are ignored; revenue reaches the handler only through
            // onILRDDataReceived.
            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
            }

            override fun onAdRevenueReceived(revenue: Double) {
            }
        })

        mAppOpenAd?.loadAd(mActivity, key)
    }

    override fun show() {
        // Does nothing if no load has run; readiness is not checked here.
        mAppOpenAd?.show(mActivity)
    }

    override fun getAdNetwork(): String {
        var adNetwork = mAppOpenAd?.adNetwork
        if (adNetwork == null) {
            // Used before any load, or when the ad reports no network.
            adNetwork = mAdsManager.defaultNetworkName
        }
        return adNetwork
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        mAppOpenListener = appOpenListener
    }

    override fun loaded(): Boolean {
        // False until a load has fetched an ad and that ad reports itself loaded.
        return mAppOpenAd?.isLoaded ?: false
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mAppOpenAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        // The first argument is always null here; only the current ad's network is passed.
        return mImpressionHandler.createFirebaseAdImpressionEvent(null, mAppOpenAd?.adNetwork)
    }

    override fun shouldWaitForMediationInit(): Boolean {
        // The answer comes entirely from the manager's mediation provider.
        return mAdsManager.mediationProvider.appOpenShouldWaitForMedInit()
    }

    companion object {
        private const val TAG = "AdmobAppOpenProvider"
    }
}
