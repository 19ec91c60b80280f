/*
 * Base class for rewarded-video ads built on AppLovin MAX. Subclasses supply adUnitId and call
 * loadAdWithKey, which creates a MaxRewardedAd and attaches one shared listener and one revenue
 * listener to it. MAX callbacks go through overridable *Internal hooks to the
 * TTPRewardedAdsListener, the AdSpendListener and the earned-reward listener, and they update the
 * RV_CACHED breadcrumb. Failed loads can be retried through cacheAdWithDelay, which uses
 * exponential backoff on a main-thread handler; when the device comes back online, any pending
 * retry runs at once. show and maxAdUnitId need a prior load, and disable or killObject stop
 * further loads.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

import java.util.UUID
import kotlin.math.min
import kotlin.math.pow

abstract class TTPBaseRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
    private val amazonExtras: Pair<String, Any>?,
    protected val adSpendListener: AdSpendListener?
) : TTPAdmobBaseAd(serviceMap) {

    /**
     * Network that served the last displayed ad. It is set in onAdDisplayedInternal and returned
     * by maxNetworkName().
     */
    protected var maxNetworkName: String? = null
    /**
     * Set by disable. It blocks loadAdWithKey and is also checked by every delayed retry runnable
     * before it loads.
     */
    protected var disabled = false
    /**
     * Set by killObject. It only blocks new loads and leaves the listeners attached.
     */
    protected var shouldBeKilled = false
    protected open var isWaterfall: Boolean = false

    /**
     * Assigned only in loadAdWithKey. isLoaded and disable check isInitialized, but show and
     * maxAdUnitId read it directly, so they must come after the first load.
     */
    private lateinit var rewardedAd: MaxRewardedAd
    protected lateinit var earnedRewardListener: TTPEarnedRewardListener
    protected var currentOnDismiss: (() -> Unit)? = null
    /**
     * Uses the main looper, so backoff retries run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var cacheLocationRunnable: Runnable? = null

    /**
     * Backoff counter. cacheAdWithDelay raises it, and a successful load, a cancel or a reconnect
     * resets it to 0.
     */
    protected var cachingRetryAttempt = 0
    /**
     * Last known connectivity state, used to detect the change from offline to online.
     */
    private var connected = false

    init {
        initializeConnectivity(serviceMap)
    }

    /**
     * Unlike cancelPendingCaching, this runs the pending retry immediately instead of dropping it.
     * The runnable still checks disabled, so when disable calls this, the load is skipped.
     */
    private fun cancelCachingDelay() {
        cachingRetryAttempt = 0
        cacheLocationRunnable?.apply {
            handler.removeCallbacks(this)
            run()
        }
        cacheLocationRunnable = null
    }

    private fun initializeConnectivity(serviceMap: TTPServiceManager.ServiceMap) {
        val connectivityManager: TTPConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)

        // Set the initial state
        connected = connectivityManager.isConnectedToTheInternet()

        // Listen for network changes
        connectivityManager.addListener { connected ->
            if (connected && !this.connected) {
                Log.d(tag, "reachabilityChangedRV")
                cancelCachingDelay()
            }
            this.connected = connected
        }
    }

    /**
     * The delay is 2^attempt seconds, with attempt capped at 6: 2, 4, 8, 16, 32, 64, then 64 s for
     * every later attempt. cacheLocationRunnable keeps only the most recently posted runnable.
     */
    protected fun cacheAdWithDelay(loadClosure: () -> Unit) {
        cachingRetryAttempt += 1
        val newRetryAttempt = min(6, cachingRetryAttempt)
        // Example: third attempt gives min(6, 3) = 3, 2^3 = 8 s, posted 8000 ms ahead.
        val cachingDelay = 2.0.pow(newRetryAttempt).toLong()
        Log.d(tag, "cacheAdWithDelay: cachingRetryAttempt=$cachingRetryAttempt, cachingDelay=${cachingDelay}s")
        cacheLocationRunnable = Runnable {
            if (!disabled) {
                loadClosure()
            }
        }
        handler.postDelayed(cacheLocationRunnable!!, cachingDelay * 1000)
    }


    protected open fun onAdClickedInternal(ad: MaxAd) {

        rewardedAdsListener.onClick(this)
    }

    /**
     * Attached to each new MaxRewardedAd in loadAdWithKey and detached in disable.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad: MaxAd ->
        onRevenuePaidInternal(ad)
    }

    /**
     * The ILRD data is stamped with this object's adUnitId before it reaches the listener; the
     * Mintegral ROAS postback follows.
     */
    protected open fun onRevenuePaidInternal(ad: MaxAd) {
        val adjustILRDData = createILRDData(ad)
        adjustILRDData.adUnitId = adUnitId

        rewardedAdsListener.onAdRevenuePaid(this, adjustILRDData)
        mintegralROASDataPostback(ad)
    }

    /**
     * Stores the serving network before notifying, so maxNetworkName() reflects this ad from here
     * on.
     */
    protected open fun onAdDisplayedInternal(ad: MaxAd) {
        val adjustILRDData = createILRDData(ad)
        adjustILRDData.adUnitId = adUnitId

        maxNetworkName = ad.networkName
        notifyOnILRD(adjustILRDData)

        rewardedAdsListener.onShown(this)
    }

    protected open fun notifyOnILRD(ilrdData: TTPILRDData) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, adUnitId)
    }

    protected open fun notifyOnLoaded(ad: MaxAd) {
        rewardedAdsListener.onLoaded(this, ad.revenue, adUnitId, isWaterfall)
    }

    /**
     * Mirrors the hide path (dismiss callback, onAdSpent, then onAdClosed), except that
     * onShowFailed replaces onClosed.
     */
    protected open fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        rewardedAdsListener.onShowFailed(this, error.message, null)

        currentOnDismiss?.invoke()
        adSpendListener?.onAdSpent()

        onAdClosed()
    }

    protected open fun onUserRewardedInternal(ad: MaxAd, reward: MaxReward) {
        earnedRewardListener.onUserEarnedReward(reward.amount, reward.label, adNetwork)
    }

    /**
     * Order: the caller's dismiss callback runs first, then onClosed and onAdSpent, and the
     * subclass's onAdClosed runs last.
     */
    protected open fun onAdHiddenInternal(ad: MaxAd) {
        currentOnDismiss?.invoke()

        rewardedAdsListener.onClosed(this)
        adSpendListener?.onAdSpent()

        onAdClosed();
    }

    // abstract

    protected abstract val adUnitId: String

    protected abstract fun onAdClosed()

    /**
     * Receives every MAX load failure. It is the hook where a retry can be scheduled with
     * cacheAdWithDelay.
     */
    protected abstract fun processAdLoadFailed(error: MaxError)

    abstract fun startCaching()

    // Protected

    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")

        cachingRetryAttempt = 0

        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall

        sendAdLoadedBreadcrumb(ad, "REWARDED_VIDEO")
        notifyOnLoaded(ad)

        rewardedAdsListener.onAdIsReady(adNetwork)
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
        
    }

    /**
     * Converts elapsed milliseconds to seconds; for example, 1500 ms gives 1.5.
     */
    protected fun getLoadingTimeInSeconds(startTime: Long): Double {
        val endTime = System.currentTimeMillis()
        return (endTime - startTime) / 1000.0
    }

    /**
     * Drops the pending retry without running it.
     */
    protected fun cancelPendingCaching() {
        cacheLocationRunnable?.let {
            handler.removeCallbacks(it)
        }
        cacheLocationRunnable = null
        cachingRetryAttempt = 0

    }

    // Public

    override fun isLoaded(): Boolean {

        // Returns false before the first load instead of touching the uninitialized lateinit.
        return if (!this::rewardedAd.isInitialized) {
            false
        } else {
            rewardedAd.isReady
        }
    }

    /**
     * Swaps the reward listener for a no-op, so a late reward callback does nothing. disabled is
     * set before cancelCachingDelay, so the retry it runs immediately skips its load.
     */
    open fun disable() {
        rewardedAdsListener.disableAd()
        currentOnDismiss = null

        earnedRewardListener = object :
            TTPEarnedRewardListener {
            override fun onUserEarnedReward(amount: Int, label: String?, adNetwork: String) {
            }
        }

        disabled = true

        cancelCachingDelay()

        // rewardedAd is lateinit and only assigned by loadAdWithKey, so its listeners are cleared
        // only once a load has happened.
        if (this::rewardedAd.isInitialized) {
            rewardedAd.setListener(null)
            rewardedAd.setRevenueListener(null)
        }
    }


    /**
     * Unlike disable, this only stops future loadAdWithKey calls; callbacks from an ad already
     * loading or showing still arrive.
     */
    open fun killObject() {
        shouldBeKilled = true
    }

    /**
     * Loading goes through loadAdWithKey; this override always throws.
     */
    override fun loadAd(key: String?) {
        throw IllegalStateException("loadAd(key: String?) is not supported for ${javaClass.simpleName}")
    }

    protected fun loadAdWithKey(
        key: String,
        disableAutoRetries: Boolean,
        calculatedCpm: Double? = null,
        adUnitCpm: Double? = null,
        floorCpm: Double? = null
    ) {
        if (shouldBeKilled || disabled) {
            Log.d(tag, "loadAdWithKey: ad loading is disabled, returning shouldBeKilled=$shouldBeKilled, disabled=$disabled")
            return;
        }

        Log.d(tag, "loadAdWithKey: key=$key")

        // Marked not cached while the request is in flight; processAdLoaded sets it back to true.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, false)

        // Each load gets a fresh request id, which is stored and reported together with the
        // request.
        val requestId = UUID.randomUUID().toString()
        setAdRequestId(requestId)
        rewardedAdsListener.sendAdRequest(adUnitId, requestId, calculatedCpm, adUnitCpm)

        // MAX is addressed by key, while adUnitId goes to sendAdRequest above. Both listeners are
        // attached again on every load.
        rewardedAd = MaxRewardedAd.getInstance(key, mAppInfo.activity)
        rewardedAd.setListener(maxRewardedAdListener)
        rewardedAd.setRevenueListener(maxAdRevenueListener)

        // Amazon data goes in as a local extra, keyed by the pair's first value.
        amazonExtras?.let {
            rewardedAd.setLocalExtraParameter(it.first, it.second)
        }

        if (disableAutoRetries) {
            Log.d(tag, "loadAdWithKey: disabling auto retries")
            rewardedAd.setExtraParameter("disable_auto_retries", "true")
        }

        // The floor is sent as a string extra; for example, 0.5 is sent as "0.5".
        floorCpm?.let {
            Log.d(tag, "loadAdWithKey: setting floor CPM to $it")
            rewardedAd.setExtraParameter("jC7Fp", "$it")
        }

        rewardedAd.loadAd()
    }


    /**
     * One listener object shared by every MaxRewardedAd this instance creates; each callback
     * delegates to an overridable hook.
     */
    private val maxRewardedAdListener = object : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
            // Only a successful load reports onAdLoadFinished here; onAdLoadFailed does not call
            // it.
            adSpendListener?.onAdLoadFinished(true)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // RV_CACHED goes to "false" whenever the ad stops being available: on load failure, on
            // hide and on display failure.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")

            processAdLoadFailed(error)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            onAdDisplayedInternal(ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")

            onAdHiddenInternal(ad)
        }

        override fun onAdClicked(ad: MaxAd) {
            onAdClickedInternal(ad)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")

            onAdDisplayFailedInternal(ad, error)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            onUserRewardedInternal(ad, reward)
        }
    }

    override fun maxAdUnitId(): String {
        return rewardedAd.adUnitId
    }

    override fun maxNetworkName(): String? {
        return maxNetworkName
    }

    override fun maxAdFormat(): String {
        return MaxAdFormat.REWARDED.label
    }

    /**
     * The callbacks are stored before showing, so the hide and display-failure hooks can use them.
     * If the ad is not ready, onDismiss runs at once and no MAX callback follows; currentOnDismiss
     * stays set.
     */
    open fun show(listener: TTPEarnedRewardListener, onDismiss: () -> Unit) {

        currentOnDismiss = onDismiss
        earnedRewardListener = listener

        if (rewardedAd.isReady()) {
            rewardedAd.showAd()
        } else {
            Log.d(tag, "show: ad is not ready")
            onDismiss()
        }
    }

}
