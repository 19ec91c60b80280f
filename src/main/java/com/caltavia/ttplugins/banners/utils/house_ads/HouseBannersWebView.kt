/*
 * Shows house banner pages in a WebView, serving them from local files through a
 * WebViewAssetLoader on a virtual https domain built from the package name. The constructor hands
 * the click listener to the client and posts WebView creation to the main looper. loadHouseAds and
 * destroy also post there, so calls made after construction run after setup in the order they were
 * posted. Until setup runs, webView is null and calls through it do nothing.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.caltavia.ttplugins.banners.integration.HouseBannersSource

class HouseBannersWebView (ctx: Activity, bannerFilesDir: String, listener: HouseBannersSource) {

    var webView: WebView? = null
    private val domainPrefix: String = ctx.packageName.lowercase()
    private val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .setDomain("$domainPrefix.assets")
        .addPathHandler("/houseads/", HouseBannerPathHandler(bannerFilesDir))
        .build()
    private val client : HouseBannersWebViewClient = HouseBannersWebViewClient(assetLoader)

    init {
        Log.d(TAG, "init::")
        client.clickListener = listener
        Handler(Looper.getMainLooper()).post {
            setupWebView(ctx)
        }
    }

    private fun clearWebView() {
        webView?.clearCache(true)
        webView?.clearHistory()
        // Loading about:blank after clearing removes the banner page but keeps the WebView for
        // reuse.
        webView?.loadUrl("about:blank")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(context: Context) {
        webView = WebView(context).also {
            it.settings?.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                builtInZoomControls = false
                // With file and content access off, local files reach the page only through the
                // asset loader held by the client.
                this.allowFileAccess = false
                this.allowContentAccess = false
            }
            it.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            it.setBackgroundColor(Color.TRANSPARENT)
            it.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        }
        webView?.webViewClient = client
    }

    private fun loadUrlInWebView(url: String) {
        webView?.loadUrl(url)
    }

    fun destroy() {
        Log.d(TAG, "destroy::")
        Handler(Looper.getMainLooper()).post { clearWebView() }
    }

    fun loadHouseAds(width: Int, height: Int, idfa: String) {
        // The page reads the size and idfa from the query, e.g. width 320 and height 50 give
        // index.html?height=50&width=320&idfa=....
        val url = "https://$domainPrefix.assets/houseads/index.html?height=$height&width=$width&idfa=$idfa"
        Log.d(TAG, "loadHouseAds:: url = $url")

        Handler(Looper.getMainLooper()).post {
            loadUrlInWebView(url)
        }
    }



    companion object {
        private const val TAG = "HouseBannersWebView"
    }

}
