/*
 * Logs one Facebook app event marking the plugin as installed when this class is built: the init
 * block fetches the app info service and creates an event logger bound to its activity.
 */
package com.caltavia.ttplugins.facebook

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.Facebook
import com.facebook.appevents.AppEventsLogger
import org.json.JSONObject

class TTPFacebookImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : Facebook {

    init {
        Log.d(TAG, "TTPFacebookImpl init")
        val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        val logger: AppEventsLogger = AppEventsLogger.newLogger(appInfo.activity)
        logger.logEvent("ttpFacebookInstalled")
    }

    companion object {
        private const val TAG = "TTPFacebookImpl"
    }
}
