package com.caltavia.ttplugins.core.common

/**
 * Implementations hold one isolated JS context each; the manager routes every call to one of them.
 */
internal interface TTPJsEngine {
    /**
     * Calls a global [functionName](args) in this engine's JS context.
     * [callback] receives the serialized result.
     */
    fun call(functionName: String, args: List<Any?>, callback: (String) -> Unit)

    /** Releases this engine's isolate/webview. The engine must not be used after. */
    fun destroy()
}
