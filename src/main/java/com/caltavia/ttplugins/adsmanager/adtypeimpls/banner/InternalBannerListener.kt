/*
 * Callback contract through which the banner wrapper reports revenue data, load success with its
 * revenue, and load failure with its message.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

interface InternalBannerListener {
    fun onILRDDataReceived(data: TTPILRDData)
    fun onAdLoaded(revenue: Double)
    fun onAdFailedToLoad(errorMessage:String)
}
