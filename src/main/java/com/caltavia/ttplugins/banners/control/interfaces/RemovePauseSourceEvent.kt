/*
 * Event value carrying one control source; its text form reads Resume(source=...).
 */
package com.caltavia.ttplugins.banners.control.interfaces

data class RemovePauseSourceEvent(
    val source: BannerControlBase
): BannerLoadListener {
    override fun toString(): String = "Resume(source=$source)"
}
