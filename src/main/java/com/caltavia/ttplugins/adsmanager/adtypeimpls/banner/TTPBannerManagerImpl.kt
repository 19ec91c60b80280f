/*
 * Keeps one visible banner and, when the ad key changes while requests are running, preloads a
 * second banner for the new key. setAdKey creates that second banner. Once it loads or fails,
 * swapAds destroys the old banner, promotes the new one and reattaches the shared listener. Banner
 * state changes go through currentBannerLock. setAdKey must give a key before startRequesting can
 * load anything, and stopRequesting clears the key again.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Log
import android.util.Size
import android.view.View
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import java.util.UUID

class TTPBannerManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap, private val bannerAdsListener: TTPBannerAdsListener) :
    TTPBannerManager {
    companion object {
        private const val TAG = "TTPBannerManagerImpl"
    }

    /**
     * Reads from whichever banner is current, so the view changes after a swap.
     */
    override val currentAdView: View?
        get() = currentBanner.getAdView()

    override val adaptiveBannerSize: Size
        get() = currentBanner.getAdaptiveBannerSize()

    /**
     * Null until setAdKey stores a key, and null again after stopRequesting; it is also the key
     * sent with request events from the current banner.
     */
    private var currentAdKey: String? = null
    /**
     * True between startRequesting and stopRequesting; it decides whether a key change preloads a
     * replacement or only stores the key.
     */
    private var isRequesting = false
    /**
     * Non-null only while a banner for a new key is preloading; swapAds and stopRequesting set it
     * back to null.
     */
    private var nextBanner: TTPBannerAdImpl? = null
    private var currentBanner = TTPBannerAdImpl(serviceMap)
    /**
     * Remembered so a banner swapped in later gets the same active state as the one it replaces.
     */
    private var isBannerActive = true

    private val currentBannerLock = Object()
    /**
     * Reads currentBanner when each callback fires, so after a swap its events describe the
     * promoted banner.
     */
    private val currentBannerAdListener = object : InternalBannerListener {

        override fun onAdLoaded(revenue: Double) {
            Log.d(TAG, "onAdLoaded:: revenue = $revenue")
            // A fresh request id is stored on the banner before the request event, so the event
            // and the banner carry the same id.
            val requestId = UUID.randomUUID().toString()
            currentBanner.setAdRequestId(requestId)
            bannerAdsListener.sendAdRequestEvent(currentAdKey, requestId)
            bannerAdsListener.onAdLoaded(currentBanner, revenue)
        }

        override fun onILRDDataReceived(data: TTPILRDData) {
            Log.d(TAG, "onILRDDataReceived:: data = $data")
            bannerAdsListener.onILRDData(currentBanner, data)
        }

        override fun onAdFailedToLoad(message: String) {
            Log.d(TAG, "onAdFailedToLoad:: message = $message")
            val requestId = UUID.randomUUID().toString()
            currentBanner.setAdRequestId(requestId)
            bannerAdsListener.sendAdRequestEvent(currentAdKey, requestId)
            bannerAdsListener.onAdFailedToLoad(currentBanner, message)
        }
    }

    init {
        currentBanner.setListener(currentBannerAdListener)
    }

    private fun loadAd() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "loadAd:: will load with key = $currentAdKey")
            currentBanner.loadAd(currentAdKey)
        }
    }

    /**
     * The interval is only logged and has no effect on loading.
     */
    override fun setRequestCycleInterval(interval: Int?) {
        Log.d(TAG, "setRequestCycleInterval:: interval = $interval")
    }

    override fun setAdKey(adKey: String) {
        synchronized(currentBannerLock) {
            val currentKey = currentAdKey
            // Example: key "A" is set and requesting is on, then setAdKey("B") preloads "B". With
            // no stored key, the same key, or requesting off, "B" just replaces the stored key,
            // and nothing loads until startRequesting.
            if (currentKey != null && currentKey != adKey && isRequesting) {
                Log.d(
                    TAG, "setAdKey:: adKey = $adKey, " +
                            "new key is different from old key, creating next banner ad"
                )
                // The current banner is detached so it stops reporting during the preload. Any
                // earlier preload is detached and destroyed, so at most one preload exists at a
                // time.
                currentBanner.setListener(null)
                nextBanner?.setListener(null)
                nextBanner?.destroyBanner()
                nextBanner = TTPBannerAdImpl(serviceMap)
                val requestId = UUID.randomUUID().toString()
                nextBanner?.setAdRequestId(requestId)
                bannerAdsListener.sendAdRequestEvent(adKey, requestId)
                nextBanner?.setListener(object : InternalBannerListener {
                    override fun onAdLoaded(revenue: Double) {
                        Log.d(TAG, "nextBannerAd::onAdLoaded:: revenue = $revenue")
                        // The swap runs first so the promoted banner is the one reported. A failed
                        // load also swaps, so the new key's banner replaces the old one either
                        // way.
                        swapAds()
                        bannerAdsListener.onAdLoaded(currentBanner, null)
                    }

                    override fun onILRDDataReceived(data: TTPILRDData) {
                        Log.d(
                            TAG,
                            "nextBannerAd::onILRDDataReceived:: ignoring while preloading"
                        )
                    }

                    override fun onAdFailedToLoad(message: String) {
                        Log.d(TAG, "nextBannerAd::onAdFailedToLoad:: message = $message")
                        swapAds()
                        bannerAdsListener.onAdFailedToLoad(currentBanner, message)
                    }
                })
                nextBanner?.loadAd(adKey)
            } else {
                currentAdKey = adKey
            }
        }
    }

    /**
     * currentAdKey takes the promoted banner's key, so later loads and events use the new key.
     */
    private fun swapAds() {
        synchronized(currentBannerLock) {
            if (nextBanner != null) {
                Log.d(
                    TAG,
                    "swapAds:: will destroy ad with key = ${currentBanner.getKey()}" +
                            " and replace with ad with key = ${nextBanner!!.getKey()}"
                )
                currentAdKey = nextBanner!!.getKey()
                currentBanner.setListener(null)
                currentBanner.destroyBanner()
                currentBanner = nextBanner!!
                // nextBanner still refers to the same object as currentBanner here, so this
                // attaches the shared listener to the promoted banner.
                nextBanner?.setListener(currentBannerAdListener)
                currentBanner.setBannerActive(isBannerActive)
            } else {
                Log.d(
                    TAG,
                    "swapAds:: nextBanner is null, nothing to replace current banner with"
                )
            }
            // Cleared in both branches, so a second swap with no new preload does nothing.
            nextBanner = null
        }
    }

    /**
     * Needs a key from setAdKey; without one it only logs an error. isRequesting is set before the
     * load so that later key changes preload.
     */
    override fun startRequesting() {
        if (currentAdKey == null) {
            Log.e(
                TAG, "startRequesting:: trying to request without a key"
            )
        } else {
            Log.d(
                TAG,
                "startRequesting:: starting to request with key = $currentAdKey"
            )
            isRequesting = true
            loadAd()
        }
    }

    /**
     * Destroys both banners and clears the key, so setAdKey must run again before startRequesting.
     */
    override fun stopRequesting() {
        synchronized(currentBannerLock) {
            Log.d(
                TAG, "stopRequesting::"
            )
            nextBanner?.destroyBanner()
            nextBanner = null
            currentBanner.destroyBanner()
            isRequesting = false
            currentAdKey = null
        }
    }

    /**
     * The state is stored as well as applied, so swapAds can pass it on to the next banner.
     */
    override fun notifyBannerActive(isActive: Boolean) {
        synchronized(currentBannerLock) {
            Log.d(
                TAG, "notifyBannerActive:: isActive = $isActive"
            )
            isBannerActive = isActive
            currentBanner.setBannerActive(isActive)
        }
    }
}
