/*
 * Collects custom signal key/value pairs for the current session. When the app pauses, it reports
 * them as one Firebase analytics event and then clears them. It registers with the app lifecycle
 * manager at construction, so that manager drives onPaused. Other code fills in signalMap and
 * analytics.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.analytics.TTPAnalytics
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject

class CustomSignalManager(serviceMap: TTPServiceManager.ServiceMap) :
    AppLifeCycleOptionalListener() {
    val tag: String = "FirebaseCustomSignalManager"
    val appInfo: TTPAppInfo?
    val localStorage: TTPLocalStorage?

    val signalMap: HashMap<String, String> = HashMap()

    var analytics: TTPAnalytics? = null

    init {
        appInfo = serviceMap.getService(TTPAppInfo::class.java)
        localStorage = serviceMap.getService(TTPLocalStorage::class.java)
        val appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        appLifeCycleMgr.register(this)
    }

    override fun onPaused() {
        Log.d(tag, "onPaused :: $signalMap")
        super.onPaused()
        val data = JSONObject()
        for ((key, value) in signalMap) {
            data.put(key, value)
        }

        // If analytics is still null nothing is logged, but the map is still cleared, so that
        // session's signals are dropped.
        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "signalsSetInSession", data, false, true)


        // reset signals for next session
        signalMap.clear()
    }
}
