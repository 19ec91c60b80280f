package com.caltavia.ttplugins.banners.control.interfaces;

/**
 * Has no members and is not used by any code in these files.
 */
public abstract class BannerControlBase {
}
