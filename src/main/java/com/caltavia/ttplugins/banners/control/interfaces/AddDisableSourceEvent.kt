/*
 * Event value carrying one control source; its text form reads Disable(source=...).
 */
package com.caltavia.ttplugins.banners.control.interfaces

data class AddDisableSourceEvent(
    val source: BannerControlBase
): BannerLoadListener {
    override fun toString(): String = "Disable(source=$source)"
}
