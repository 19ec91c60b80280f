package com.caltavia.ttplugins.banners.control.interfaces;

/**
 * Has no members; the keys of the visibility state machine's pause and disable sets extend it.
 */
public abstract class BannerControlBase {
}
