/*
 * Shows or hides a banner, each returning a boolean result, and reports its height.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface BannersUnityBridge {
    boolean show();
    boolean hide();
    int getAdHeight();
}
