/*
 * Evaluates named JavaScript functions in an off-screen WebView preloaded with a script, returning
 * each result as a plain string through a callback. Construction posts WebView creation to the
 * main looper; when the blank page finishes loading, the script is evaluated and the engine
 * becomes ready. Queued calls then run one at a time, each result callback decoding the value and
 * starting the next. All queue and flag changes happen on the main thread.
 */
package com.caltavia.ttplugins.core.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import java.io.File

class TTPJsWebViewEngine(activity: Activity, jsPath: String) : TTPJsEngine {

    private data class PendingCall(
        val script: String,
        val callback: (String) -> Unit
    )

    private var webView:     WebView? = null
    private var isDestroyed  = false
    private var isReady      = false
    private var isExecuting  = false

    private val mainHandler  = Handler(Looper.getMainLooper())
    private val pendingQueue = ArrayDeque<PendingCall>()
    /**
     * A path starting with / is read from disk and anything else from the app's assets; if reading
     * fails the content is empty, onPageFinished then returns early and isReady stays false, so
     * calls wait in the queue until destroy.
     */
    private val jsContent: String = runCatching {
        if (jsPath.startsWith("/")) File(jsPath).readText()
        else activity.assets.open(jsPath).bufferedReader().use { it.readText() }
    }.getOrElse {
        Log.e(TAG, "TTPJsWebViewEngine: '$jsPath' not found")
        ""
    }

    companion object { private const val TAG = "TTPJsWebViewEngine" }

    init {
        val appContext = activity.applicationContext
        mainHandler.post {
            val wv = WebView(appContext).also { webView = it }
            wv.settings.javaScriptEnabled = true
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    if (jsContent.isEmpty()) return
                    wv.evaluateJavascript(jsContent) { _ ->
                        isReady = true
                        Log.d(TAG, "TTPJsWebViewEngine: ready (file=$jsPath)")
                        executeNextIfNeeded()
                    }
                }
            }
            // Loading an empty page fires onPageFinished, which is where the script is evaluated.
            wv.loadData("", "text/html", "UTF-8")
        }
    }

    private fun executeNextIfNeeded() {
        // isExecuting allows only one script in flight, so calls are evaluated and answered in the
        // order they were queued.
        if (isDestroyed || isExecuting || !isReady || pendingQueue.isEmpty()) return
        val wv = webView ?: return
        isExecuting = true
        val pending = pendingQueue.removeFirst()
        try {
            wv.evaluateJavascript(pending.script) { result ->
                isExecuting = false
                val str = when {
                    // evaluateJavascript hands back the value JSON-encoded, such as a quoted
                    // string; wrapping it as [result] lets JSONArray decode it to the raw text,
                    // and a result that does not parse becomes an empty string.
                    result == null || result == "null" -> ""
                    else -> runCatching { JSONArray("[$result]").getString(0) }.getOrNull() ?: ""
                }
                if (str.isEmpty()) Log.w(TAG, "TTPJsWebViewEngine: JS returned empty/null")
                pending.callback(str)
                executeNextIfNeeded()
            }
        } catch (e: Exception) {
            // A throw still clears isExecuting, answers the call with an empty string and moves
            // on, so one failure does not stall the queue.
            Log.e(TAG, "TTPJsWebViewEngine: evaluateJavascript threw: $e")
            isExecuting = false
            pending.callback("")
            executeNextIfNeeded()
        }
    }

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

    override fun call(functionName: String, args: List<Any?>, callback: (String) -> Unit) {
        val argsStr = args.joinToString(", ") { if (it == null) "null" else toJsExpression(it) }
        // The || '' makes falsy results such as undefined or 0 come back as an empty string.
        val script = "String($functionName($argsStr) || '')"
        Log.d(TAG, "TTPJsWebViewEngine: enqueue function='$functionName'")
        mainHandler.post {
            pendingQueue.addLast(PendingCall(script, callback))
            executeNextIfNeeded()
        }
    }

    override fun destroy() {
        mainHandler.post {
            isDestroyed = true
            isExecuting = false
            // Queued calls receive an empty string before the queue is cleared and the WebView
            // destroyed.
            for (c in pendingQueue) c.callback("")
            pendingQueue.clear()
            webView?.destroy()
            webView = null
            Log.d(TAG, "TTPJsWebViewEngine: destroyed")
        }
    }
}
