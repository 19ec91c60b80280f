package com.caltavia.ttplugins.banners.control.interfaces

/**
 * The pause/resume part of a VisibilityCommand.
 */
enum class PauseCommand {
    PAUSE,
    RESUME,
    /**
     * NONE: the command carries neither a pause nor a resume.
     */
    NONE
}
