/*
 * Declares no methods; it exists only as a type for the open ads feature.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface OpenAds {
}
