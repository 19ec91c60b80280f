package com.caltavia.ttplugins.banners.control.interfaces;

import com.caltavia.ttplugins.core.interfaces.Banners;

/**
 * What the banner module asks of the banners controller: visibility, app lifecycle and pauses
 * requested by other parts of the game.
 */
public interface BannerVisibilityListener {
    boolean requestVisibility(BannerVisibilityAction request);

    void onLifecycleAction(BannerLifecycleAction action, long sessionNumber);

    void onEnvironmentAction(Banners.Action action, String source);
}
