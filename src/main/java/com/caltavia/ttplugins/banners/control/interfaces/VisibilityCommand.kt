/*
 * Bundles show state, lifecycle and pause commands; printed as visibility, running, pause.
 */
package com.caltavia.ttplugins.banners.control.interfaces

data class VisibilityCommand(
    val state: ShowState,
    val lifecycle: SourceLifecycleCommand,
    val pause: PauseCommand,
) {
    override fun toString(): String = "Command(visibility=$state, running=$lifecycle, pause=$pause)"
}
