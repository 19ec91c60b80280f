package com.caltavia.ttplugins.adproviders

/**
 * The consent last forwarded to the ad networks; UNKNOWN until the first forward.
 */
enum class ConsentMode {
    /**
     * Means "not yet forwarded", not a refusal of consent.
     */
    UNKNOWN,
    YES,
    NO
}
