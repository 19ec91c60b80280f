/*
 * Defines the callback that reports runtime errors and warnings for a DivData and its tag; divData
 * may be null, but the tag and the throwable are required. STUB is a no-op reporter for callers
 * that do not handle reports.
 */
package com.yandex.div.core

import com.yandex.div.DivDataTag
import com.yandex.div2.DivData

public interface DivErrorsReporter {
    public fun onRuntimeError(divData: DivData?, divDataTag: DivDataTag, error: Throwable)

    public fun onWarning(divData: DivData?, divDataTag: DivDataTag, warning: Throwable)

    public companion object {
        // Reporter that ignores all errors and warnings
        @JvmField
        public val STUB: DivErrorsReporter = object : DivErrorsReporter {
            override fun onRuntimeError(
                divData: DivData?,
                divDataTag: DivDataTag,
                error: Throwable,
            ) {
            }

            override fun onWarning(
                divData: DivData?,
                divDataTag: DivDataTag,
                warning: Throwable,
            ) {
            }
        }
    }
}
