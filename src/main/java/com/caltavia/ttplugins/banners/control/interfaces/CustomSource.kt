/*
 * A control source named by a free string; equal strings compare equal.
 */
package com.caltavia.ttplugins.banners.control.interfaces

data class CustomSource(
    val value: String
): BannerControlBase() {
    override fun toString(): String = "Custom(value=$value)"
}
