/*
 * Evaluates named JavaScript functions in a JavaScriptIsolate, turning Kotlin arguments into
 * JavaScript source and handing each result back as a string through a callback. Every state
 * change happens in a block posted to the main looper, so the queue and flags are touched from one
 * thread. Calls made before attachIsolate has run the setup script wait in pendingQueue, and
 * executePending sends them to the isolate once it is ready. destroy answers queued calls with an
 * empty string and closes the isolate.
 */
package com.caltavia.ttplugins.core.common

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.javascriptengine.JavaScriptIsolate
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import java.util.concurrent.Executor

class TTPJsSandboxEngine(private val jsContent: String) : TTPJsEngine {

    private data class PendingCall(
        val script: String,
        val callback: (String) -> Unit
    )

    private var isolate: JavaScriptIsolate? = null
    private var isDestroyed = false
    /**
     * Set true after the setup script finishes even if it failed, so queued calls are still
     * evaluated in that isolate.
     */
    private var isReady = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Future callbacks run through this executor on the main looper, the same thread as every
     * posted block, so the flags and queue are only read and written there.
     */
    private val mainExecutor = Executor { command -> mainHandler.post(command) }
    private val pendingQueue = ArrayDeque<PendingCall>()

    companion object { private const val TAG = "TTPJsSandboxEngine" }

    /**
     * Backslashes are escaped first; escaping them after the quote step would double the backslash
     * just inserted before each quote and break the literal.
     */
    private fun jsString(value: String): String =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")}\""

    // Null list elements and map values are passed as the string "null".
    private fun toJsExpression(value: Any): String = when (value) {
        is String  -> jsString(value)
        is Number  -> value.toString()
        is Boolean -> if (value) "true" else "false"
        is List<*> -> value.joinToString(prefix = "[", postfix = "]") { toJsExpression(it ?: "null") }
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { (k, v) ->
            "${jsString("$k")}:${toJsExpression(v ?: "null")}"
        }
        else -> jsString(value.toString())
    }

    /** Attaches the isolate on the main thread and evaluates the setup script before running queued calls. */
    fun attachIsolate(newIsolate: JavaScriptIsolate) {
        mainHandler.post {
            // destroy already ran before this block, so the isolate is closed at once and never
            // stored.
            if (isDestroyed) {
                newIsolate.close()
                return@post
            }
            isolate = newIsolate

            // With no setup script there is nothing to evaluate, so the engine becomes ready
            // immediately.
            if (jsContent.isEmpty()) {
                isReady = true
                executePending()
                return@post
            }

            Futures.addCallback(
                newIsolate.evaluateJavaScriptAsync(jsContent),
                object : FutureCallback<String> {
                    override fun onSuccess(result: String?) {
                        isReady = true
                        Log.d(TAG, "TTPJsSandboxEngine: ready")
                        executePending()
                    }

                    override fun onFailure(t: Throwable) {
                        Log.e(TAG, "TTPJsSandboxEngine: setup eval failed: $t")
                        isReady = true
                        executePending()
                    }
                }, mainExecutor
            )
        }
    }

    /** Runs on the main thread; evaluates every queued call once the isolate is ready. */
    private fun executePending() {
        if (isDestroyed || !isReady) return
        val iso = isolate ?: return
        // Each queued script is sent to the isolate without waiting for the previous one to
        // finish, and every result returns separately through mainExecutor.
        while (pendingQueue.isNotEmpty()) {
            val pending = pendingQueue.removeFirst()
            Futures.addCallback(
                iso.evaluateJavaScriptAsync(pending.script),
                object : FutureCallback<String> {
                    override fun onSuccess(result: String?) {
                        // A null result, an empty string and a failed evaluation all reach the
                        // callback as an empty string.
                        val str = result ?: ""
                        if (str.isEmpty()) Log.w(TAG, "TTPJsSandboxEngine: JS returned empty/null")
                        pending.callback(str)
                    }

                    override fun onFailure(t: Throwable) {
                        Log.e(TAG, "TTPJsSandboxEngine: evaluate failed: $t")
                        pending.callback("")
                    }
                }, mainExecutor
            )
        }
    }

    override fun call(functionName: String, args: List<Any?>, callback: (String) -> Unit) {
        val argsStr = args.joinToString(", ") { if (it == null) "null" else toJsExpression(it) }
        // For call("f", listOf("a", 1, null)) the script is String(f("a", 1, null) || ''); the ||
        // '' turns undefined, null, false, 0 and empty results into an empty string.
        val script = "String($functionName($argsStr) || '')"
        Log.d(TAG, "TTPJsSandboxEngine: enqueue function='$functionName'")
        mainHandler.post {
            pendingQueue.addLast(PendingCall(script, callback))
            executePending()
        }
    }

    override fun destroy() {
        mainHandler.post {
            isDestroyed = true
            isReady = false
            // Calls still waiting get an empty string before the queue is cleared.
            for (c in pendingQueue) c.callback("")
            pendingQueue.clear()
            isolate?.close()
            isolate = null
            Log.d(TAG, "TTPJsSandboxEngine: destroyed")
        }
    }
}
