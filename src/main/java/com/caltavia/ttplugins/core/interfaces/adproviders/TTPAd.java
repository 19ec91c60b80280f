/*
 * Contract for a single ad instance that loads by unit ID, reports whether it is loaded, and
 * exposes network, mediation, A/B test and request details, including a request ID that can be set
 * and a list of adapter string-to-long pairs.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

import javax.annotation.Nullable;

public interface TTPAd {
    void loadAd(String unitId);

    String getAdSourceInstanceId();

    String getAbTestVariantName();

    String getMediationGroupName();

    String getMediationAbTestName();

    String getAdNetwork();

    @Nullable
    String maxNetworkName();

    String maxAdUnitId();


    String maxAdFormat();




    boolean isLoaded();

    @Nullable
    String getAdRequestId();

    List<Pair<String, Long>> getAdapterResponseInfo();

    void setAdRequestId(String ttpAdRequestId);
}
