/*
 * Event value carrying one control source; its text form reads Pause(source=...).
 */
package com.caltavia.ttplugins.banners.control.interfaces

data class AddPauseSourceEvent(
    val source: BannerControlBase
): BannerLoadListener {
    override fun toString(): String = "Pause(source=$source)"
}
