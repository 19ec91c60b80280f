package com.caltavia.ttplugins.openads;

import org.json.JSONObject;

/*
 * Callbacks for the open ads loading screen and ad display
 */
public interface OpenAdsListener {
    public void showLoadingScreen();

    /**
     * The flag reports whether an ad was available once loading ended, so the caller can tell a
     * shown ad from an empty wait.
     */
    public void closeLoadingScreen(boolean wasAdPresentAfterLoading);

    public void onClosed(JSONObject payload);

    public void onShown();
}
