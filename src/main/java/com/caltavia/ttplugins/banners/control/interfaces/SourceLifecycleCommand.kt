package com.caltavia.ttplugins.banners.control.interfaces

/**
 * The start/stop part of a VisibilityCommand.
 */
enum class SourceLifecycleCommand {
    START,
    STOP,
    /**
     * NONE: the command neither starts nor stops the source.
     */
    NONE
}
