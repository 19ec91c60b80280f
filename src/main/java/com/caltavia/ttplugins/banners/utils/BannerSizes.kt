package com.caltavia.ttplugins.banners.utils

import android.app.Activity

internal abstract class BannerSizes {
    companion object {
        /**
         * Get the optimal banner size based on activity density and device type.
         *
         * @param activity The activity to get metrics from
         * @param isTablet Whether this is a tablet device.
         *                 Tablets use 70% width scaling, phones use 100%.
         * @return Optimal banner dimensions (320x50, 468x60, or 728x90)
         *
         * Banner size selection:
         * - 728x90 if effective width > 728
         * - 468x60 if effective width > 468
         * - 320x50 otherwise (default)
         */
        fun getBannerSize(activity: Activity?, isTablet: Boolean): Pair<Int, Int> {
            // With no activity, this falls back to the smallest standard size.
            if(activity == null) return Pair(320, 50)
            val density = activity.resources.displayMetrics.density

            // Example for a tablet: a long side of 1280 dp gives 1280 × 0.7 = 896, which is more
            // than 728, so the result is 728x90.
            val scaleFactor = if (isTablet) 0.7f else 1.0f

            // Calculate logical pixel width by dividing physical pixels by density
            // Use the smaller dimension for phones, the larger dimension for tablets
            val screenWidthLogicalPx = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // API 30+ (Android 11+): Use WindowMetrics API
                val bounds = activity.windowManager.currentWindowMetrics.bounds
                // Bounds here are the current window, not the full display, so split-screen
                // shrinks the result.
                if (isTablet) {
                    // Tablet: use larger dimension
                    maxOf(bounds.width(), bounds.height()) / density
                } else {
                    // Phone: use smaller dimension
                    minOf(bounds.width(), bounds.height()) / density
                }
            } else {
                // Below API 30: Use deprecated Display.getRealMetrics()
                @Suppress("DEPRECATION")
                val displayMetrics = android.util.DisplayMetrics()
                // getRealMetrics covers the whole display, including system bars. The result can
                // therefore be larger than the API 30+ path on the same device.
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                if (isTablet) {
                    // Tablet: use larger dimension
                    maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels) / density
                } else {
                    // Phone: use smaller dimension
                    minOf(displayMetrics.widthPixels, displayMetrics.heightPixels) / density
                }
            }

            // Apply the tablet scale factor
            val effectiveWidthLogicalPx = screenWidthLogicalPx * scaleFactor

            // The comparisons are strict. Example: a phone whose short side is exactly 468 dp gets
            // 320x50, while 469 dp gets 468x60.
            return when {
                effectiveWidthLogicalPx > 728 -> Pair(728, 90)
                effectiveWidthLogicalPx > 468 -> Pair(468, 60)
                else -> Pair(320, 50)
            }
        }
    }
}
