/*
 * Declares the AppsFlyer-side attribution service: event and CPE logging, attribution parsing,
 * purchase and ad-view revenue reporting, and read access to its id and attribution data.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;

import org.json.JSONObject;

public interface AppsFlyer {

    public String getNameForFirebaseUserProperty();
    public String getMmpType();
    public void forgetUser();

    boolean logEvent(String eventName, JSONObject parameters);
    void logCpeEvent(String eventName);
    JSONObject parseAttributionData(JSONObject conversionData);

    /**
     * Two purchase overloads: the first also names the product, the second carries only value and
     * currency.
     */
    void reportPurchase(float revenue, String currency, String product);
    void reportPurchase(float value, String currency);
    void reportAdView(TTPMediationType mediationType, String adUnit, String adSource, TTPILRDData ilrdData);
    void reportAccumulatedAdRevenue(float value);

    public String getAppsflyerId();

    public String getAppsFlyerAttributionData();

    boolean isAdjustIncluded();
}
