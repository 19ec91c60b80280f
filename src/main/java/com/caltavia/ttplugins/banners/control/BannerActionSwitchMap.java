/*
 * Abstract class with no members; it serves only as a type.
 */
package com.caltavia.ttplugins.banners.control;

public abstract class BannerActionSwitchMap {
}
