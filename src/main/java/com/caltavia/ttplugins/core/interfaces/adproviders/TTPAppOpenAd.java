/*
 * An app-open ad that loads and shows against an Activity, with a listener and a preload count.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

public interface TTPAppOpenAd extends TTPAd{
    void loadAd(Activity activity, String adUnitId);

    void setAdListener(TTPAppOpenAdListener adListener);

    void setPreloadNumOfAds(int numOfAds);

    void show(Activity activity);
}
