/*
 * Tracks native campaign display per placement through click, shown and hidden callbacks, and
 * reports readiness and properties.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface NativeCampaign {
    void onClicked(String placement);
    void onShown(String placement, String placementType);
    void onHidden(String placement);
    boolean isReady(String placement);
    String getProperties(String placement);
}
