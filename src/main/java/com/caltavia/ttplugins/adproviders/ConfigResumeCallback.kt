/*
 * Adapts a cancellable continuation into a plain function that takes a configuration.
 * Callback-style code can call it to resume the suspended coroutine with that configuration as a
 * success.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import kotlinx.coroutines.CancellableContinuation

class ConfigResumeCallback(private val continuation: CancellableContinuation<TTPDynamicModeAdUnitConfiguration>) :
    (TTPDynamicModeAdUnitConfiguration) -> Unit {
    override fun invoke(config: TTPDynamicModeAdUnitConfiguration) {
        continuation.resumeWith(Result.success(config))
    }
}
