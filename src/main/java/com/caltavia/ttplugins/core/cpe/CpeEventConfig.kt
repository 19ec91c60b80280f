/*
 * Holds parsed CPE thresholds and day windows; window -1 stands for LTV.
 */
package com.caltavia.ttplugins.core.cpe

data class CpeEventConfig(val thresholds: List<Int>, val windows: List<Int>)
