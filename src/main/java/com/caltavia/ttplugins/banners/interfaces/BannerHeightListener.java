/*
 * Callback that receives a banner height change, given in pixels.
 */
package com.caltavia.ttplugins.banners.interfaces;

public interface BannerHeightListener {
    void onHeightChange(int sizeInPixels);
}
