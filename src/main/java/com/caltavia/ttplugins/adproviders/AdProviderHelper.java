/*
 * Passes an ad-ready event straight through to the given provider, using defaultsMask only to
 * decide whether two of the string arguments are replaced by null.
 */
package com.caltavia.ttplugins.adproviders;

import androidx.annotation.NonNull;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

public abstract class AdProviderHelper {

    // Bit 0x20 of defaultsMask sends null instead of consentChoice, bit 0x40 null instead of requestKey.
    public static void sendAdReady(TTPAdProviderImpl adProvider,
                                   boolean isDemoAd,
                                   @NonNull String unitId,
                                   @NonNull TTPAdType adType,
                                   @NonNull TTPAd ad,
                                   Double requestCpm,
                                   String consentChoice,
                                   String requestKey,
                                   int defaultsMask) {
        // Other mask bits are ignored, and the last two arguments are always null. For example, a
        // mask of 0x24 nulls consentChoice but keeps requestKey, while 0x60 nulls both.
        adProvider.sendAdReadyEvent(isDemoAd, unitId, adType, ad, requestCpm,
                (defaultsMask & 0x20) != 0 ? null : consentChoice,
                (defaultsMask & 0x40) != 0 ? null : requestKey, null, null);
    }

}
