package com.caltavia.ttplugins.banners.control.interfaces

/**
 * The visibility part of a VisibilityCommand.
 */
enum class ShowState {
    /**
     * Unlike the other parts of a VisibilityCommand, this one has no NONE value.
     */
    SHOW,
    HIDE
}
