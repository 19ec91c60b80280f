package com.caltavia.ttplugins.banners.control

/**
 * The visibility Unity last asked for.
 */
enum class Visibility {
    /**
     * Only two states; unlike the command enums there is no NONE value.
     */
    SHOWING,
    HIDING
}
