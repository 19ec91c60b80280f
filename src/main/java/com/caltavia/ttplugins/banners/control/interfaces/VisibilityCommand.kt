package com.caltavia.ttplugins.banners.control.interfaces

data class VisibilityCommand(
    val visibility: ShowState,
    val running: SourceLifecycleCommand,
    val pause: PauseCommand,
) {
    /**
     * One log line carries all three parts of the command together.
     */
    override fun toString(): String = "Command(visibility=$visibility, running=$running, pause=$pause)"
}
