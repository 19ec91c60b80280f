/*
 * Renders a double as short US-locale decimal text with at most seven decimals.
 */
package com.caltavia.ttplugins.adproviders

import java.util.Locale

object DoubleFormatter {
    fun formatDecimal(value: Double): String {
        // Floors instead of rounding, so 0.12345678 becomes 0.1234567, and negative values move
        // away from zero.
        val roundedValue = Math.floor(value * 10000000) / 10000000
        // Strips trailing zeros and then a bare point: 2.0 gives "2.0000000", then "2.", then "2".
        return String.format(Locale.US, "%.7f", roundedValue).trimEnd('0').trimEnd('.')
    }
}
