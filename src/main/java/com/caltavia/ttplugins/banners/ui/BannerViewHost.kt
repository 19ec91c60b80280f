/*
 * Shows one banner view at a time inside a full-width black container that is added to the
 * activity's content view on first use and pinned to the top or bottom by the config's alignToTop
 * flag. The public methods pass their view work to the UI thread, where the companion helpers
 * build the container, swap or remove the banner and switch its visibility. The container's height
 * reaches displayChangeCallback from two places: a layout listener that reports each new height,
 * and hide, which reports the height once the container is gone and resets the listener so the
 * next show reports again.
 */
package com.caltavia.ttplugins.banners.ui

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.banners.utils.interfaces.BannerOptions

internal class BannerViewHost(
    private val activity: Activity?,
    private val configManager: BannerOptions,
    private val displayChangeCallback: (bannerHeight: Int) -> Unit
) {
    private var bannerContainer: FrameLayout? = null
    private var bannerView: View? = null
    private val layoutListener = BannerLayoutChangeListener(this)

    private val lock = Any()

    fun getHeight(): Int {
        Log.d("BannerViewHost", "getHeight:: view visibility = ${bannerContainer?.visibility}, view height = ${bannerContainer?.height}")
        // Returns 0 whenever the container is missing, GONE or INVISIBLE, so a hidden banner never
        // reserves space.
        return if (bannerContainer?.visibility == View.VISIBLE) bannerContainer?.height ?: 0 else 0
    }

    fun displayBanner(banner: View, size: Size?) {
        Log.d("BannerViewHost", "displayBanner::")
        if (bannerContainer == null) {
            // This call and the one below both go through runOnUiThread, so on the UI thread they
            // run at once and from any other thread they are queued in order; either way the
            // container exists before addBannerView runs.
            createLayout(alignTop = (configManager as BannersConfigManager).config.alignToTop)
        }

        activity?.runOnUiThread { addBannerView(this, banner, size) }
    }

    fun createLayout(alignTop: Boolean) {
        Log.d("BannerViewHost", "createLayout:: alignTop = $alignTop")
        activity?.runOnUiThread { buildLayout(this, alignTop) }
    }

    fun hide() {
        Log.d("BannerViewHost", "hide::")
        activity?.runOnUiThread { removeBannerView(this) }
    }

    companion object {
        private fun buildLayout(host: BannerViewHost, alignTop: Boolean) {
            synchronized(host.lock) {
                val rootView: ViewGroup = host.activity!!.window.decorView.findViewById(android.R.id.content)!!

                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = if (alignTop) Gravity.TOP else Gravity.BOTTOM
                }

                // A later createLayout call finds the container in place and changes nothing, so
                // the first call fixes the alignment.
                if (host.bannerContainer == null) {
                    host.bannerContainer = FrameLayout(host.activity!!).apply {
                        layoutParams = params
                        setBackgroundColor(Color.BLACK)
                        isClickable = true  // Captures clicks so underlying view doesn't react
                        visibility = View.GONE
                    }

                    rootView.addView(host.bannerContainer)
                    host.bannerContainer?.visibility = View.GONE
                }
            }
        }

        private fun addBannerView(host: BannerViewHost, banner: View, size: Size?) {
            // Showing the banner that is already in place returns early; after hide the field is
            // null, so the same view is added again.
            if(host.bannerView != null && host.bannerView == banner) {
                Log.d("BannerViewHost", "displayBanner:: banner already set")
                return
            } else if (host.bannerView != null) {
                Log.d("BannerViewHost", "displayBanner:: removing currently displayed banner.")
                host.bannerContainer?.removeView(host.bannerView)
            }

            // A view can have only one parent, and addView throws if the banner already has one.
            if(banner.parent != null){
                Log.d("BannerViewHost", "displayBanner:: new banner has a parent view somehow. Remove new banner from it's parent view.")
                (banner.parent as? ViewGroup)?.removeView(banner)
            }

            // With a size of 320x50 the banner gets exactly 320 by 50 pixels, centred in the
            // full-width container; with null it keeps its own layout params.
            size?.let { size ->
                val params = FrameLayout.LayoutParams(
                    size.width,
                    size.height
                ).apply {
                    gravity = Gravity.CENTER
                }
                banner.layoutParams = params
            }

            host.bannerContainer?.addView(banner)
            host.bannerView = banner
            host.bannerContainer?.visibility = View.VISIBLE

            // The container keeps one listener: a view adds the same listener only once.
            host.bannerContainer?.addOnLayoutChangeListener(host.layoutListener)
            Log.d("BannerViewHost", "displayBanner:: new banner added to view.")
        }

        private fun removeBannerView(host: BannerViewHost) {
            if (host.bannerView != null) host.bannerContainer?.removeView(host.bannerView)
            host.bannerView = null
            host.bannerContainer?.visibility = View.GONE
            // The container is GONE by this point, so this always reports 0.
            host.displayChangeCallback(host.getHeight())
            // The reset lets the first layout after the next show report its height, even when
            // that height equals the last one reported.
            host.layoutListener.reportedHeight = 0
        }
    }

    /**
     * Reports the container's height to the host's callback when a layout pass finds it other
     * than the height last reported (0 after a hide, so every show reports once).
     */
    private class BannerLayoutChangeListener(private val host: BannerViewHost) : View.OnLayoutChangeListener {
        var reportedHeight = 0

        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val height = host.getHeight()
            if (height != reportedHeight) {
                reportedHeight = height
                host.displayChangeCallback(height)
            }
        }
    }
}
