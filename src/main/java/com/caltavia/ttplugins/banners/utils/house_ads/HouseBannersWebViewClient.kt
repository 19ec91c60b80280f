/*
 * Sends a house banner WebView's resource requests through a WebViewAssetLoader and turns links
 * with the privotec scheme into calls on clickListener. A link becomes onClick or onShow depending
 * on whether it carries a non-empty view query parameter. If clickListener is still null when a
 * privotec link fires, the link is consumed but no callback runs.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.caltavia.ttplugins.banners.integration.HouseBannersSource

class HouseBannersWebViewClient(
    private val assetLoader: WebViewAssetLoader
) : WebViewClient() {

    @JvmField
    var clickListener: HouseBannersSource? = null

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError?) {
        super.onReceivedError(view, request, e)
        Log.d("HouseBannersWebView","onReceivedError:: error = ${e?.description}")
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        Log.d("HouseBannersWebView", "shouldInterceptRequest:: request = ${request.url}")
        // The loader returns null for URLs it does not match, and the WebView then loads them
        // normally.
        return assetLoader.shouldInterceptRequest(request.url)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.d("HouseBannersWebView", "shouldOverrideUrlLoading:: request = ${request?.url}")
        val uri: Uri? = request?.url
        if(uri != null) {
            // Banner links with the "privotec" scheme are handed to the listener instead of being loaded
            if(uri.scheme != null && uri.scheme.equals("privotec", ignoreCase = true)) {
                val appId = uri.getQueryParameter("id")
                val storeUrl = uri.getQueryParameter("link")
                val deepLink = uri.getQueryParameter("view")
                val impressionUrl = uri.getQueryParameter("impressionUrl")
                if(deepLink.isNullOrEmpty()) {
                    clickListener?.onClick(appId, storeUrl)
                } else {
                    clickListener?.onShow(impressionUrl, appId)
                }
                // Returning true keeps the WebView from navigating to the privotec link. Other
                // schemes return false and load normally.
                return true
            } else {
                return false
            }
        }
        // This is reached only when the request or its URL is null.
        return super.shouldOverrideUrlLoading(view, request)
    }
}
