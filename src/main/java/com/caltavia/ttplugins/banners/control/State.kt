/*
 * Immutable snapshot that the visibility machine copies on each event: desired visibility, disable
 * and pause keys, and the last command.
 */
package com.caltavia.ttplugins.banners.control

import com.caltavia.ttplugins.banners.control.interfaces.VisibilityCommand

data class State(
    val desiredVisibility: Visibility = Visibility.HIDING,
    val disableSources: Set<Any> = setOf(),
    val pauseSources: Set<Any> = setOf(),
    val currentActiveCommand: VisibilityCommand? = null,
)
