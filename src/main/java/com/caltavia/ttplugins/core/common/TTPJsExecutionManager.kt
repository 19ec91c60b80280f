package com.caltavia.ttplugins.core.common

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.javascriptengine.JavaScriptSandbox
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages a pool of independent [TTPJsEngine] contexts; calls are distributed
 * round-robin across the engines.
 *
 * - Supported system WebView: engines are backed by the
 *   [androidx.javascriptengine] sandbox, each with its own isolate.
 * - Otherwise: engines are WebViews (pooled under the same interface).
 *
 * Sandbox engines are published immediately and receive their isolates once the
 * shared sandbox connects; if the connection fails they are replaced by WebView engines.
 */
class TTPJsExecutionManager {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val mainExecutor = Executor { runnable -> mainHandler.post(runnable) }

    @Volatile
    private var engines: List<TTPJsEngine> = emptyList()
    private val rotationIndex = AtomicInteger(0)

    /** The JS file engines are currently loaded from, so re-inits with the same path can reuse them. */
    @Volatile
    private var currentJsPath: String? = null

    /**
     * Creates the engine pool for the given script.
     * @param activity The activity whose assets/WebView host the engines.
     * @param jsPath Path to the JavaScript File into assets or abs path.
     * @param poolSize Number of independent engine contexts to create (min 1). Defaults to
     *                 [DEFAULT_POOL_SIZE].
     */
    fun initialize(activity: Activity, jsPath: String, poolSize: Int = DEFAULT_POOL_SIZE) {
        // Re-initialising with the same path keeps the existing pool, including sandbox engines
        // still waiting for their isolates.
        if (currentJsPath == jsPath && engines.isNotEmpty()) {
            Log.d(TAG, "initialize: '$jsPath' already loaded with ${engines.size} engine(s) — skipping")
            return
        }
        // The old pool is torn down before the new one is published, so calls never land on a
        // destroyed engine from a previous script.
        destroy()
        // A zero or negative poolSize still produces one engine, keeping the modulo in call() from
        // dividing by zero.
        val size = poolSize.coerceAtLeast(1)
        currentJsPath = jsPath
        rotationIndex.set(0)
        if (JavaScriptSandbox.isSupported()) {
            initializeSandbox(activity, jsPath, size)
        } else {
            Log.w(TAG, "initialize: JS sandbox unsupported (old system WebView) — falling back to WebView pool")
            val webViews = (0 until size).map { TTPJsWebViewEngine(activity, jsPath) }
            engines = webViews
            Log.d(TAG, "initialize: created $size WebView engine(s) for '$jsPath'")
        }
    }

    /**
     * Call internal global js method
     */
    fun call(functionName: String, args: List<Any?>, callback: (String) -> Unit) {
        // Snapshot of the volatile list, so the size used for the index and the list indexed are
        // the same even if another thread swaps the pool meanwhile.
        val current = engines
        if (current.isEmpty()) {
            Log.w(TAG, "call '$functionName' dropped — manager not initialized")
            // An uninitialised manager still answers with an empty string, so callers waiting on
            // the callback are not left hanging.
            callback("")
            return
        }
        val idx = rotationIndex.getAndIncrement()
        // floorMod keeps the index non-negative after the counter wraps past Int.MAX_VALUE, e.g.
        // floorMod(-2147483648, 4) = 0.
        val engine = current[Math.floorMod(idx, current.size)]
        Log.d(TAG, "call '$functionName' -> engine #${Math.floorMod(idx, current.size)}/${current.size}")
        engine.call(functionName, args, callback)
    }

    /**
     * Destroys all engines and forgets the loaded script path.
     */
    fun destroy() {
        val current = engines
        // The field is cleared before the old engines are destroyed, so new calls see an empty
        // pool instead of a dying engine.
        engines = emptyList()
        currentJsPath = null
        current.forEach { it.destroy() }
        if (current.isNotEmpty()) Log.d(TAG, "destroyed ${current.size} engine(s)")
    }

    private fun initializeSandbox(activity: Activity, jsPath: String, size: Int) {
        val source = readJs(activity, jsPath)
        // Publish engines immediately; their isolates are attached once the sandbox connects.
        val sandboxEngines = (0 until size).map { TTPJsSandboxEngine(source) }
        engines = sandboxEngines
        Log.d(TAG, "initialize: created $size sandbox engine(s) for '$jsPath' (awaiting sandbox)")
        // Connect to (or reuse) the process-wide sandbox through the application context.
        val future = getOrConnectSandbox(activity.applicationContext)
        Futures.addCallback(future, object : FutureCallback<JavaScriptSandbox> {
            override fun onSuccess(result: JavaScriptSandbox?) {
                if (result == null) { onFailure(IllegalStateException("null sandbox")); return }
                // A newer initialize() replaced the engines — leave them alone.
                if (engines !== sandboxEngines) { return }
                sandboxEngines.forEach { it.attachIsolate(result.createIsolate()) }
                Log.d(TAG, "initialize: sandbox connected, attached ${sandboxEngines.size} isolate(s)")
            }

            override fun onFailure(t: Throwable) {
                Log.e(TAG, "initialize: sandbox connect failed ($t) — falling back to WebView pool")
                // The same identity check stops a late failure from overwriting a newer pool with
                // WebView engines.
                if (engines !== sandboxEngines) { return }
                sandboxEngines.forEach { it.destroy() }
                val webViews = (0 until size).map { TTPJsWebViewEngine(activity, jsPath) }
                engines = webViews
                Log.d(TAG, "initialize: created $size WebView engine(s) for '$jsPath'")
            }
        }, mainExecutor)
    }

    /**
     * A path starting with "/" is read from the file system; anything else is an asset name. An
     * unreadable script yields an empty source instead of throwing.
     */
    private fun readJs(activity: Activity, jsPath: String): String =
        runCatching {
            if (jsPath.startsWith("/")) File(jsPath).readText()
            else activity.assets.open(jsPath).bufferedReader().use { it.readText() }
        }.getOrElse {
            Log.e(TAG, "readJs: '$jsPath' not found")
            ""
        }

    companion object {
        private const val TAG = "TTPJsExecutionManager"
        private const val DEFAULT_POOL_SIZE = 4

        /**
         * At most one sandbox connection is made per process; every manager
         * instance waits on that shared future and attaches its isolates to it.
         */
        @Volatile
        private var sharedSandboxFuture: ListenableFuture<JavaScriptSandbox>? = null

        @Synchronized
        private fun getOrConnectSandbox(appContext: Context): ListenableFuture<JavaScriptSandbox> {
            // Once set, the future is returned even if it has failed, so a failed connection is
            // not retried in this process and each later init falls back to WebViews.
            sharedSandboxFuture?.let { return it }
            // The connection is opened with the application context, so the process-wide sandbox
            // is not tied to the lifetime of one activity.
            val created = JavaScriptSandbox.createConnectedInstanceAsync(appContext)
            sharedSandboxFuture = created
            return created
        }
    }
}
