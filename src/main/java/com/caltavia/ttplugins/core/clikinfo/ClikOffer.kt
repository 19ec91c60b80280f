/*
 * Declares the hook that reports each watched ad by type.
 */
package com.caltavia.ttplugins.core.clikinfo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

interface ClikOffer {
    fun trackAdWatched(adType: TTPAdType)
}
