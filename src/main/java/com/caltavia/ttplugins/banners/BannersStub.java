/*
 * Empty final class with no fields or methods.
 */
package com.caltavia.ttplugins.banners;

public final class BannersStub {}
