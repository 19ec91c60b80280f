package com.caltavia.ttplugins.adsmanager

import android.os.Looper
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.ads.MaxStandIn
import com.caltavia.ttplugins.analytics.AnalyticsTestSupport
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Unity's start (with the ad network stand-ins made new), as the ad modules see it. */
fun startAds(): TTPServiceManager {
    MaxStandIn.reset()
    DTBAdRequest.reset()
    return AnalyticsTestSupport.startAsUnity()
}

fun adsManager(manager: TTPServiceManager): TTPAdsManager =
    manager.getService(TTPAdsManager::class.java) as TTPAdsManager

/** Drains the main looper until [done] holds (background threads get up to 10 s). */
fun idleUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        idle()
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** A listener of interface [type] that records every call as (method name, arguments). */
class Recorder<T>(type: Class<T>) {
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    @Suppress("UNCHECKED_CAST")
    val listener: T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args!![0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "Recorder(${type.simpleName})"
            else -> {
                calls.add(method.name to (args?.toList() ?: emptyList()))
                null
            }
        }
    } as T

    fun named(name: String) = calls.filter { it.first == name }.map { it.second }
}
