/*
 * Receives the callbacks of one app-open ad load and passes them on to the owning provider's
 * reporting, to AdProviderHelper and to the optional app listener. Each instance carries the
 * request id made in AppOpenAdProvider.loadAd, so the load, ready and failure events for that
 * request share one id. All the state it touches lives on the provider: the current ad, the
 * preload setting and the shared AdImpressionHandler.
 */
package com.caltavia.ttplugins.adproviders.appopen

import android.util.Log

import com.caltavia.ttplugins.adproviders.AdProviderHelper
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

internal class AppOpenAdEventListener(
    val adRequestId: String,
    val provider: AppOpenAdProvider
) : TTPAppOpenAdListener {

    /**
     * Stamps the request id on the ad first, so both the loaded-info and the ready event below
     * carry it; the app listener hears about the load last.
     */
    override fun onLoaded(appOpenAd: TTPAd, adValue: Double?) {
        Log.d("AdmobAppOpenProvider", "loadAd::onAdLoaded: ")
        appOpenAd.adRequestId = adRequestId

        provider.adProvider.sendAdLoadedInfo(
            provider.adType,
            appOpenAd.adapterResponseInfo,
            null
        )

        AdProviderHelper.sendAdReady(
            provider.adProvider,
            true,
            provider.getAdNetwork(),
            provider.adType,
            appOpenAd,
            adValue,
            null,
            null,
            0
        )
        provider.listener?.onAdLoaded(appOpenAd.adNetwork)
    }

    override fun onILRDDataReceived(appOpenAd: TTPAd, ilrdData: TTPILRDData) {
        Log.d(
            "AdmobAppOpenProvider",
            "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue
        )
        // The paid event is recorded before the ILRD parameters are built and passed on, tagged
        // with the ad's own network.
        provider.adEventHelper.handlePaidEvent(appOpenAd, ilrdData)
        provider.listener?.onILRD(provider.adEventHelper.buildIlrdParams(ilrdData, appOpenAd.adNetwork))
    }

    /**
     * Mirrors onLoaded with a false ready flag, no ad value and the error message.
     */
    override fun onFailedToLoad(ttpAd: TTPAd, messageError: String) {
        Log.d("AdmobAppOpenProvider", "loadAd::onAdFailedToLoad:error=" + messageError)
        ttpAd.adRequestId = adRequestId

        provider.adProvider.sendAdLoadedInfo(
            provider.adType,
            ttpAd.adapterResponseInfo,
            null
        )

        AdProviderHelper.sendAdReady(
            provider.adProvider,
            false,
            provider.getAdNetwork(),
            provider.adType,
            ttpAd,
            null,
            messageError,
            null,
            0
        )

        provider.listener?.onAdFailedToLoad(ttpAd.getAdNetwork(), messageError)
    }

    override fun onAdRevenueReceived(revenue : Double) {
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
    }

    override fun onShown(ttpAd: TTPAd) {
        provider.adEventHelper.interstitialRvMode = null
        provider.listener?.onAdShown(ttpAd.adNetwork)
    }

    override fun onClick(ttpAd: TTPAd) {
        provider.listener?.onAdClicked(ttpAd.adNetwork)
    }

    override fun onClosed(ttpAd: TTPAd) {
        // Without preloading the shown ad is dropped
        if (provider.preloadNumOfAds == null) {
            // With preloading on, the ad object is kept, so the provider's loaded() and show()
            // keep using it.
            provider.appOpenAd = null
        }
        provider.listener?.onAdClosed(ttpAd.adNetwork)
    }

    override fun onShowFailed(error: String?) {

        // No ad is passed here, so the failure is reported by type and message only.
        provider.adEventHelper.reportAdShowFailed(TTPAdType.APP_OPEN, error, null)
        provider.listener?.onAdFailedToShow(error)
    }
}
