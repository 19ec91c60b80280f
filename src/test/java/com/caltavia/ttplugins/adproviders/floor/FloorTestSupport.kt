package com.caltavia.ttplugins.adproviders.floor

import com.caltavia.ttplugins.Harness
import com.caltavia.ttplugins.adproviders.adHistoryCollector.AdHistoryCollectorImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject
import org.junit.Assert.assertTrue
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Unity's start, and the service map the ad provider module is built with. */
fun startServices() = TTPServiceManager.ServiceMap(Harness.services(Harness.startAsUnity()))

/** The collector's history read back through its own callback (runs after everything queued before). */
fun history(collector: AdHistoryCollectorImpl, type: TTPAdType, key: String? = null): JSONObject {
    val latch = CountDownLatch(1)
    var result: JSONObject? = null
    // The latch is needed because the callback may come on another thread; the wait is bounded at
    // 10 s.
    val callback: (JSONObject) -> Unit = { result = it; latch.countDown() }
    if (key == null) collector.getByAdType(type, callback) else collector.getByAdType(type, key, callback)
    assertTrue(latch.await(10, TimeUnit.SECONDS))
    return result!!
}

/**
 * The remote-config template the local backend serves: [values] as parameters of a clikConfig feature, and the
 * shipped algorithm script of kind [script] (test resources) as the feature file fileConfig_dynamicFloor_inter.js:
 * a zip holding the script under that name, served with its md5 from the backend's files folder.
 */
fun serveRemoteConfig(dataDir: File, values: Map<String, Any>, script: String? = null) {
    val clik = JSONObject().put("parameters", JSONObject(values))
    // The clikConfig JSON is stored as a string inside the value, so it is encoded twice.
    val parameters = JSONObject().put("clikConfig_ads", JSONObject().put("defaultValue", JSONObject().put("value", clik.toString())))
    if (script != null) {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("fileConfig_dynamicFloor_inter.js"))
            // A relative name: getResource resolves it under this file's package, then the script
            // kind's folder.
            out.write(FloorTestSupport::class.java.getResource("$script/fileConfig_dynamicFloor_inter.js")!!.readBytes())
        }
        File(dataDir, "files").apply { mkdirs() }.resolve("dynamicFloor_inter.zip").writeBytes(zip.toByteArray())
        // The checksum is taken over the same bytes that were written to the served zip.
        val md5 = MessageDigest.getInstance("MD5").digest(zip.toByteArray()).joinToString("") { "%02x".format(it) }
        val feature = JSONObject().put("metadata", JSONObject().put("md5checksum", md5))
            .put("parameters", JSONObject().put("url", "http://127.0.0.1:18080/remoteconfig/files/dynamicFloor_inter.zip"))
        parameters.put("fileConfig_dynamicFloor_inter.js", JSONObject().put("defaultValue", JSONObject().put("value", feature.toString())))
    }
    File(dataDir, "remoteconfig.json").writeText(JSONObject().put("parameters", parameters).toString())
}

/**
 * Anchor for getResource above; its package decides where the script resources are looked up.
 */
object FloorTestSupport
