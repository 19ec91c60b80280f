/*
 * Feeds app lifecycle events into the open-ads module. Both start and resume log an analytics
 * event, refresh the connectivity flag and mark the app as foreground. Start also sets a flag that
 * the next resume consumes, so a resume shows an ad only on a fresh app start or after a start
 * callback.
 */
package com.caltavia.ttplugins.openads

import android.os.Bundle
import android.util.Log
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject

internal class OpenAdsLifecycleListener(private val adsImpl: TTPOpenAdsImpl): AppLifeCycleOptionalListener() {

    override fun onStart(extras: Bundle?) {
        adsImpl.mAnalytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "openAdsOnStart", null, false)
        Log.d("TTPOpenAdsImpl", "onStart")
        adsImpl.mConnected = TTPUtils.isNetworkAvailable(adsImpl.mAppInfo.activity)
        adsImpl.mApplicationInBG = false
        adsImpl.mOnStartCalled = true
    }

    override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        Log.d("TTPOpenAdsImpl", "onResume")

        val obj = JSONObject()
        obj.put("appStart", sessionState == TTPSessionMgr.SessionState.APP_START)
        adsImpl.mAnalytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "openAdsOnResume", obj, false)

        adsImpl.mConnected = TTPUtils.isNetworkAvailable(adsImpl.mAppInfo.activity)
        adsImpl.mApplicationInBG = false

        // The pending cache request is cleared before caching, so each request is handled once.
        if (adsImpl.mShouldCacheNewAd) {
            adsImpl.mShouldCacheNewAd = false
            adsImpl.handleCaching("onResume")
        }

        // Don't show an ad if user entered the app, not started it for the first time, and onStart wasn't called
        if (sessionState != TTPSessionMgr.SessionState.APP_START && !adsImpl.mOnStartCalled)
            return

        // Resetting here means a later resume with no new start is stopped by the check above.
        adsImpl.mOnStartCalled = false
        adsImpl.tryToShow(sessionState)
    }
}
