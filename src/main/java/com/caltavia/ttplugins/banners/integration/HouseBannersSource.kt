/*
 * Drives a house-ad banner shown in a WebView and reports each load attempt to the control-layer
 * listener. Construction registers with Elephant and unzips the house ads on an IO coroutine; a
 * loadBanner call that arrives before unzipping ends is parked in isLoadPending under lock and
 * replayed once when the coroutine finishes. loadBanner runs only while activate has set isReady
 * and destroy has not set isPaused; requestBanners clears isPaused and retries. onShow and onClick
 * are the callbacks the WebView uses for impressions and store opens.
 */
package com.caltavia.ttplugins.banners.integration

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.View
import com.caltavia.ttplugins.banners.integration.interfaces.BannersSource
import com.caltavia.ttplugins.banners.utils.BannerSizes
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsHelper
import com.caltavia.ttplugins.banners.utils.house_ads.HouseBannersWebView
import com.caltavia.ttplugins.banners.utils.house_ads.loadHouseAds
import com.caltavia.ttplugins.banners.utils.interfaces.BannerOptions
import com.caltavia.ttplugins.core.common.TTPAppLauncher
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.Elephant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class HouseBannersSource(
    val elephant: Elephant,
    val httpConnectorFactory: TTPHttpConnectorFactory,
    val activity: Activity?,
    val analytics: Analytics?,
    val configManager: BannerOptions,
    val sizeProvider: (() -> Size?)?,
    private val listener: com.caltavia.ttplugins.banners.control.HouseBannersSource
): BannersSource, Elephant.Listener {

    /**
     * Stays null when no activity is given, so getView returns null and every loadHouseAds call is
     * skipped by the safe call.
     */
    private var bannerView: HouseBannersWebView? = null
    /**
     * Holds pixels, starting at 0x0 until the first successful loadBanner sets it.
     */
    private var size: Size = Size(0, 0)

    /**
     * Set by activate and cleared by deactivate; loadBanner and onShow do nothing while it is
     * false.
     */
    var isReady = false
    var isShown = false
    /**
     * Sent as-is in the adShow parameters, so it reads 0 unless a caller assigns it.
     */
    var sessionIndex = 0L
    /**
     * isInitialized and isLoadPending are read and written only inside synchronized(lock), because
     * the unzip coroutine and loadBanner can touch them from different threads.
     */
    var isInitialized = false
    var isLoadPending = false
    var isPaused = false
    val lock = Any()

    /**
     * Holds an empty string until init assigns it after launching the coroutine, so the coroutine
     * uses config.appCacheDir instead.
     */
    var cacheDir = ""

    init {
        // Makes Elephant call onInstalledAppsUpdated on this object.
        elephant.addListener(this)

        CoroutineScope(Dispatchers.IO).launch {
            Log.d("HouseBannersSource", "init:: start unzipping house ads")
            HouseAdsHelper.unzipHouseAds(
                (configManager as BannersConfigManager).config.appCacheDir,
                activity
            )

            Log.d("HouseBannersSource", "init:: finished unzipping house ads")

            val shouldLoadBanner: Boolean
            // Reading and clearing the pending flag in the same lock as setting isInitialized
            // means a load parked by loadBanner is replayed exactly once, and any later call sees
            // isInitialized and loads directly.
            synchronized(lock) {
                isInitialized = true
                shouldLoadBanner = isLoadPending
                isLoadPending = false
            }

            // The replayed load runs on the IO coroutine's thread rather than on the caller's.
            if (shouldLoadBanner) {
                loadBanner()
            }
        }

        // For an appCacheDir of X this gives X/ttp/houseads.
        cacheDir = (configManager as BannersConfigManager).config.appCacheDir + "/ttp/houseads"

        if (activity != null) {
            bannerView = HouseBannersWebView(activity, cacheDir, this)
        }
    }

    override fun getView(): View? {
        return bannerView?.webView
    }

    override fun getSize(): Size {
        return size
    }

    override fun destroy() {
        Log.d("HouseBannersSource", "onCeasedBeingDisplayedSource::")
        // Also stops onShow from logging while the WebView is gone.
        bannerView?.destroy()
        // While the flag is set, loadBanner and onShow do nothing until requestBanners() clears it.
        isPaused = true
    }

    /**
     * Reloads only after destroy has set isPaused; otherwise a second call does nothing.
     */
    override fun requestBanners() {
        Log.d("HouseBannersSource", "onBecameDisplayedSource::")
        if (isPaused) {
            isPaused = false
            loadBanner()
        }
    }

    /**
     * Loads right away; if unzipping is still running, the load is parked and completed by the
     * init coroutine.
     */
    override fun activate() {
        isReady = true
        loadBanner()
    }

    /**
     * Leaves bannerView as it is and only blocks later loadBanner and onShow calls.
     */
    override fun deactivate() {
        isReady = false
    }

    override fun pause() {
    }

    override fun resume() {
    }

    fun loadBanner() {
        Log.d("HouseBannersSource", "loadHouseBannerInWebView")
        if (isReady && !isShown && !isPaused) {
            
            // Reports failure before the init check, so nothing is parked while house ads are
            // turned off.
            if((configManager as BannersConfigManager).config.houseAdsDisabled){
                Log.d("HouseBannersSource", "loadHouseBannerInWebView:: house ads disabled, notify failure")
                listener.onHouseBannersLoaded(false)
                return
            }
            
            val shouldLoadBanner: Boolean
            synchronized(lock) {
                // Before unzipping ends no result is reported here; the init coroutine's replay
                // reports it later.
                if (isInitialized) {
                    shouldLoadBanner = true
                } else {
                    shouldLoadBanner = false
                    isLoadPending = true
                }
            }
            if (shouldLoadBanner) {

                // A provided size is in pixels, which becomes size as-is while the WebView gets
                // dp: at density 3.0, 1080x168 px gives 360x56 dp. With no activity the density
                // falls back to 1, so pixels pass through unchanged.
                val providedSize = sizeProvider?.invoke()
                if (providedSize != null) {
                    size = providedSize
                    // Convert pixel width and height to density-independent pixels (dp)
                    val density = activity?.resources?.displayMetrics?.density ?: 1f

                    // Call the loadHouseAds method in the WebView display manager
                    bannerView?.loadHouseAds(
                        (providedSize.width / density).toInt(),
                        (providedSize.height / density).toInt(),
                        TTPUtils.getAdvertisingId()
                    )

                } else {

                    // The fallback pair is in dp, which goes to the WebView unchanged; size gets
                    // its pixel value, so 320x50 dp at density 2.0 becomes 640x100 px.
                    val sizePair = BannerSizes.getBannerSize(activity, (configManager as BannersConfigManager).config.isLandscape)
                    // The copy of the activity's metrics keeps applyDimension on the real density;
                    // with no activity the metrics stay as constructed.
                    val metrics = DisplayMetrics().apply {
                        activity?.resources?.displayMetrics?.let { setTo(it) }
                    }

                    size = Size(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizePair.first.toFloat(), metrics).toInt(),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizePair.second.toFloat(), metrics).toInt())

                    // Call the loadHouseAds method in the WebView display manager
                    bannerView?.loadHouseAds(
                        sizePair.first.toInt(),
                        sizePair.second.toInt(),
                        TTPUtils.getAdvertisingId()
                    )
                }

                // True is reported once loadHouseAds has been called, whichever size branch ran.
                listener.onHouseBannersLoaded(true)
            }
        }
    }

    /**
     * Re-runs loadHouseAds over cacheDir on IO, with elephant::isLocalApp as the installed-app
     * test.
     */
    override fun onInstalledAppsUpdated() {
        CoroutineScope(Dispatchers.IO).launch {
            loadHouseAds(cacheDir, elephant::isLocalApp)
        }
    }


    /**
     * Only sessionIndex varies; on a JSONException the half-built object is dropped and an empty
     * JSONObject is returned.
     */
    private fun getAdShowEventParameters(): JSONObject {
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject()
            jsonObject.put("adType", "BANNERS")
            jsonObject.put("adProvider", "HouseAds")
            jsonObject.put("location", "NA")
            jsonObject.put("sessionIndex", sessionIndex)
            jsonObject.put("mediation_instance_id", "NA")
            jsonObject.put("mediation_group_name", "NA")
            jsonObject.put("mediation_ab_test", "NA")
            jsonObject.put("mediation_ab_variant", "NA")
            jsonObject.put("inHouse", 1)
            jsonObject.put("ilrd_publisher_revenue", 0)
        } catch (e: JSONException) {
            Log.e("HouseBannersSource", "getAdShowEventParameters:: failed to create params for adShow event", e)
            jsonObject = null
        }

        return jsonObject ?: JSONObject()
    }


    /**
     * Uses a new TTPAppLauncher for each click, with the current activity, which may be null.
     */
    private fun openStore(store: String, appId: String?, link: String?) {
        Log.d("HouseBannersSource", "onClick:: store = $store, appId = $appId, link = $link")
        val ttpAppLauncher = TTPAppLauncher()
        ttpAppLauncher.OpenAppImpl(store, appId, link, activity)
    }

    /**
     * The store name is always "google", whatever the app id or link.
     */
    fun onClick(appId: String?, link: String?) {
        openStore("google", appId, link)
    }

    fun onShow(impressionUrl: String?, appId: String?) {
        Log.d(
            "HouseBannersSource",
            "onShow:: impressionUrl = $impressionUrl, appId = $appId"
        )
        // Uses the same gate as loadBanner, so impressions reported while not ready or after
        // destroy are ignored.
        if (isReady && !isShown && !isPaused) {
            analytics?.logEvent(
                Analytics.ANALYTICS_TARGET_FIREBASE, "adShow", getAdShowEventParameters(), false, true
            )

            // With a null impressionUrl only the analytics event is sent; otherwise the URL is
            // requested on an IO coroutine.
            impressionUrl?.let {
                CoroutineScope(Dispatchers.IO).launch {
                    HttpConnector(
                        true
                    ).startDownload(it)
                }
            }
        }
    }
}
