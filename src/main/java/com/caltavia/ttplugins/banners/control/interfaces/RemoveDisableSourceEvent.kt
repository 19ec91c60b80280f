/*
 * Event value carrying one control source; its text form reads Enable(source=...).
 */
package com.caltavia.ttplugins.banners.control.interfaces

data class RemoveDisableSourceEvent(
    val source: BannerControlBase
): BannerLoadListener {
    override fun toString(): String = "Enable(source=$source)"
}
