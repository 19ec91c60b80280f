/*
 * Abstracts a banner view: its Android View, its size, and pause and destroy.
 */
package com.caltavia.ttplugins.banners.integration.interfaces;

import android.util.Size;
import android.view.View;

public interface BannerViewAdapter {
    View getView();
    void pause();
    void destroy();
    Size getSize();
}
