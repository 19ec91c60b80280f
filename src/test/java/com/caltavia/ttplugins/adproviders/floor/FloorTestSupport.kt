package com.caltavia.ttplugins.adproviders.floor

import android.os.Looper
import com.caltavia.ttplugins.adproviders.adHistoryCollector.AdHistoryCollectorImpl
import com.caltavia.ttplugins.analytics.AnalyticsTestSupport
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Unity's start, and the service map the ad provider module is built with. */
fun startServices(): TTPServiceManager.ServiceMap {
    val manager = AnalyticsTestSupport.startAsUnity()
    val field = TTPServiceManager::class.java.getDeclaredField("mServiceMap")
    field.isAccessible = true
    return field.get(manager) as TTPServiceManager.ServiceMap
}

/** Drains the main looper (where the JS engines answer) until [done] holds, at most 10 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The collector's history read back through its own callback (runs after everything queued before). */
fun history(collector: AdHistoryCollectorImpl, type: TTPAdType, key: String? = null): JSONObject {
    val latch = CountDownLatch(1)
    var result: JSONObject? = null
    val callback: (JSONObject) -> Unit = { result = it; latch.countDown() }
    if (key == null) collector.getByAdType(type, callback) else collector.getByAdType(type, key, callback)
    assertTrue(latch.await(10, TimeUnit.SECONDS))
    return result!!
}

/** A shipped algorithm script (test resources), copied to a file as the feature-file download leaves it. */
fun scriptFile(dir: File, kind: String): String {
    val source = FloorTestSupport::class.java.getResource("$kind/fileConfig_dynamicFloor_inter.js")!!.readText()
    return File(dir, "$kind.js").apply { writeText(source) }.absolutePath
}

/**
 * The remote-config template the local backend serves: [values] as parameters of a clikConfig
 * feature, which is what the remote config hands the plug-in's own modules (onRemoteConfigReady).
 */
fun serveRemoteConfig(dataDir: File, values: Map<String, String>) {
    val clik = JSONObject().put("parameters", JSONObject(values))
    val parameters = JSONObject().put("clikConfig_ads", JSONObject().put("defaultValue", JSONObject().put("value", clik.toString())))
    File(dataDir, "remoteconfig.json").writeText(JSONObject().put("parameters", parameters).toString())
}

object FloorTestSupport
