/*
 * Base for interstitial ads backed by AppLovin MAX. Subclasses supply adUnitId and
 * loadAd(callback), which call loadAdWithKey. That method builds a new MaxInterstitialAd for each
 * load, wires the listeners and sends a request event. MAX callbacks go to protected open hooks
 * that update the INTER_CACHED breadcrumb and forward to interstitialListener. show keeps the
 * dismiss callback, which runs when the ad is hidden, fails to display, or is not ready.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.content.Context
import android.util.Log
import androidx.annotation.CallSuper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import java.util.UUID

abstract class TTPBaseInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialListener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any>?
) : TTPAdmobBaseAd(serviceMap) {

    protected abstract val adUnitId: String
    /**
     * Null by default; sent as the ad unit in request, loaded and ILRD events, while adUnitId is
     * written into the ILRD data itself.
     */
    open val eventsAdUnitId: String?
        get() = null

    /**
     * Assigned again on each loadAdWithKey. isLoaded checks that it is initialized, but show and
     * maxAdUnitId read it directly, so they need a prior load or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitialAd: MaxInterstitialAd
    /**
     * Null until an ad is displayed, then set from that ad's network name.
     */
    protected var maxNetworkName: String? = null

    /**
     * Stored by show and run on hide or display failure.
     */
    protected var currentOnDismiss: (() -> Unit)? = null
    /**
     * Invoked with true at the end of processAdLoaded; how failures are reported is left to
     * processAdLoadFailed.
     */
    protected var currentLoadingCallback: ((Boolean) -> Unit)? = null
    protected open var isWaterfall: Boolean = false

    /**
     * Load failure, hide and display failure each mark INTER_CACHED "false" before delegating, and
     * a successful load marks it "true" in processAdLoaded.
     */
    private val maxInterstitialAdListener: MaxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            processAdLoadFailed(error)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            onAdDisplayedInternal(ad)
        }

        override fun onAdClicked(ad: MaxAd) {
            onAdClickedInternal(ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            onAdHiddenInternal(ad)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            onAdDisplayFailedInternal(ad, error)
        }
    }

    private val maxAdRevenueListener = MaxAdRevenueListener { ad -> onRevenuePaidInternal(ad) }

    /**
     * False before the first load and whenever MAX reports the ad as not ready.
     */
    override fun isLoaded(): Boolean = ::interstitialAd.isInitialized && interstitialAd.isReady

    /**
     * Loading by key is rejected here; subclasses load through loadAd(onLoadingFinished) and
     * loadAdWithKey.
     */
    override fun loadAd(key: String?) {
        throw IllegalStateException("loadAd(key: String?) is not supported for ${this.javaClass.simpleName}")
    }

    abstract fun loadAd(onLoadingFinished: ((Boolean) -> Unit)?)

    /**
     * Disables this interstitial ad through its listener.
     */
    open fun disable() {
        interstitialListener.disableAd()
    }

    protected fun loadAdWithKey(
        key: String,
        disableAutoRetries: Boolean,
        calculatedCpm: Double? = null,
        adUnitCpm: Double? = null,
        floorCpm: Double? = null
    ) {
        Log.d(tag, "loadAdWithKey: key=$key")
        // The cached flag is cleared at the start of every load, before any callback arrives.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, false)
        // The request id is stored before the request event, so the event and the ad share it.
        val requestId = UUID.randomUUID().toString()
        setAdRequestId(requestId)
        interstitialListener.sendAdRequest(eventsAdUnitId, requestId, calculatedCpm, adUnitCpm)
        interstitialAd =
            MaxInterstitialAd(key, mAppInfo.activity as Context)
        interstitialAd.setListener(maxInterstitialAdListener)
        interstitialAd.setRevenueListener(maxAdRevenueListener)
        // The Amazon pair is set as a local extra parameter only when one was given.
        if (amazonExtras != null) {
            interstitialAd.setLocalExtraParameter(amazonExtras.first, amazonExtras.second)
        }
        // Both extra parameters are added only when asked for, and before loadAd, so the request
        // carries them.
        if (disableAutoRetries) {
            Log.d(tag, "loadAdWithKey: disabling auto retries for key=$key")
            interstitialAd.setExtraParameter("disable_auto_retries", "true")
        }
        if (floorCpm != null) {
            Log.d(tag, "loadAdWithKey: setting floor CPM to $floorCpm for key=$key")
            interstitialAd.setExtraParameter("jC7Fp", floorCpm.toString())
        }
        interstitialAd.loadAd()
    }

    /**
     * Order: breadcrumbs, network and waterfall are stored, then onLoaded, onAdIsReady and revenue
     * are reported, and the loading callback runs last. Overrides must call super.
     */
    @CallSuper
    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        sendAdLoadedBreadcrumb(ad, "INTERSTITIAL")
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        notifyOnLoaded(ad)
        interstitialListener.onAdIsReady(adNetwork)
        interstitialListener.onAdRevenueReceived(ad.revenue)
        currentLoadingCallback?.invoke(true)
    }

    protected abstract fun processAdLoadFailed(error: MaxError)

    override fun maxAdFormat(): String = MaxAdFormat.INTERSTITIAL.label

    /**
     * Reads from the current MAX instance, so it needs a prior loadAdWithKey.
     */
    override fun maxAdUnitId(): String = interstitialAd.adUnitId

    override fun maxNetworkName(): String? = maxNetworkName

    protected open fun notifyOnILRD(ilrdData: TTPILRDData) {
        interstitialListener.onILRDDataReceived(
            this, ilrdData, eventsAdUnitId
        )
    }

    protected open fun notifyOnLoaded(ad: MaxAd) {
        interstitialListener.onLoaded(this, ad.revenue, eventsAdUnitId, isWaterfall)
    }

    /**
     * When the ad is not ready, onDismiss runs at once so the caller's flow goes on without a
     * display.
     */
    open fun show(onDismiss: () -> Unit) {
        currentOnDismiss = onDismiss
        if (interstitialAd.isReady) {
            interstitialAd.showAd()
        } else {
            Log.d(tag, "show: ad is not ready")
            onDismiss()
        }
    }

    /**
     * The ILRD data carries this ad's adUnitId, and the network name is captured for
     * maxNetworkName.
     */
    protected open fun onAdDisplayedInternal(ad: MaxAd) {
        val ilrdData = createILRDData(ad)
        ilrdData.adUnitId = this.adUnitId
        maxNetworkName = ad.networkName
        notifyOnILRD(ilrdData)
        interstitialListener.onShown(this)
    }

    protected open fun onAdClickedInternal(ad: MaxAd) {
        interstitialListener.onClick(this)
    }

    /**
     * Dismiss runs before onClosed here, but after onShowFailed in the failure hook.
     */
    protected open fun onAdHiddenInternal(ad: MaxAd) {
        currentOnDismiss?.invoke()
        interstitialListener.onClosed(this)
    }

    protected open fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        interstitialListener.onShowFailed(this, error.message, null)
        currentOnDismiss?.invoke()
    }

    /**
     * The revenue is reported with ILRD data first, then the same MAX ad is passed to
     * mintegralROASDataPostback.
     */
    protected open fun onRevenuePaidInternal(ad: MaxAd) {
        val ilrdData = createILRDData(ad)
        ilrdData.adUnitId = this.adUnitId
        interstitialListener.onAdRevenuePaid(this, ilrdData)
        mintegralROASDataPostback(ad)
    }

}
