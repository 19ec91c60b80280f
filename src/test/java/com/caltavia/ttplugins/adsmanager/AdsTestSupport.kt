package com.caltavia.ttplugins.adsmanager

import android.os.Looper
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.ads.MaxStandIn
import com.caltavia.ttplugins.Harness
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Unity's start (with the ad network stand-ins made new), as the ad modules see it. */
fun startAds(): TTPServiceManager {
    MaxStandIn.reset()
    DTBAdRequest.reset()
    return Harness.startAsUnity()
}

fun adsManager(manager: TTPServiceManager): TTPAdsManager =
    manager.getService(TTPAdsManager::class.java) as TTPAdsManager

/**
 * Advances Robolectric's main-looper clock instead of sleeping, running each task due within the
 * given time; java.util.Timer threads are not driven by it.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** A listener of interface [type] that records every call as (method name, arguments). */
class Recorder<T>(type: Class<T>) {
    // Copy-on-write so callbacks from other threads can add while a waitFor condition is filtering
    // the list.
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    // equals, hashCode and toString are answered by the proxy itself and never recorded, so the
    // listener can be compared or registered twice. Every other call is recorded and returns null,
    // which works only for void or object returns; a primitive return type would fail unboxing
    // null.
    @Suppress("UNCHECKED_CAST")
    val listener: T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args!![0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "Recorder(${type.simpleName})"
            else -> {
                // Java passes null args for a method without parameters, so that case is stored as
                // an empty list.
                calls.add(method.name to (args?.toList() ?: emptyList()))
                null
            }
        }
    } as T

    // Argument lists of the calls with that method name, in call order;
    // named("onFailedToLoad").map { it[2] } yields the third argument of each.
    fun named(name: String) = calls.filter { it.first == name }.map { it.second }
}
