/*
 * Serves files from a banner directory to a WebView through WebViewAssetLoader by resolving each
 * requested path against that directory. It guesses the MIME type from the file name and returns a
 * response for every request. The response stream is null when the file is missing, lies outside
 * the directory, or cannot be opened.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection

class HouseBannerPathHandler(private val bannerFilesDir: String) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse {
        Log.d("HouseBannersWebView", "handle:: path = $path")
        val file = File(bannerFilesDir, path)

        // For example, banner.html gives text/html, and a name with an unknown extension falls
        // back to application/octet-stream.
        val mimeType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        var inputStream: FileInputStream? = null
        try {
            if (file.exists() && isInsideBannerDir(file)) {
                inputStream = FileInputStream(file)
            }
        } catch (e: IOException) {
            Log.e("HouseBannersWebView","handle:: failed to open file: $path", e)
            TTPBreadCrumbs.reportNonFatalException(e)
        }

        return WebResourceResponse(mimeType, "UTF-8", inputStream).apply {
            responseHeaders = mapOf(
                "Cache-Control" to "no-cache",
                "Access-Control-Allow-Origin" to "*"
            )
        }
    }

    private fun isInsideBannerDir(file: File): Boolean {
        val basePath = File(bannerFilesDir, "").canonicalPath
        // A trailing separator is added unless one is already present, so /x/banners2/a is not
        // counted as inside /x/banners.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }
}
