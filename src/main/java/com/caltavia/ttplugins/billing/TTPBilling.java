/*
 * Billing service that holds purchase state and builds purchase-validation parameters. The
 * constructor reads the configuration, MMP services, TTID provider and local storage from the
 * service map once. The no-ads flag is restored from local storage, and each change to it is
 * persisted and pushed to registered listeners. Validation params are rebuilt as JSON on every
 * call from the store, advertising ID, MMP identifiers, TTID and client ID. Subscription state is
 * held only in memory and starts false.
 */
package com.caltavia.ttplugins.billing;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPBilling implements Billing, TTPService {

    private final static String TAG = TTPBilling.class.getSimpleName();

    /**
     * Listeners notified on each no-ads change; being a HashSet, registering the same listener
     * twice notifies it only once.
     */
    private HashSet<TTPNoAdsItemPurchased> mListeners = new HashSet<>();
    private TTPLocalStorage mLocalStorage;
    private TTIDProvider mTtidProvider;
    private Adjust mAdjust;
    private AppsFlyer mAppsFlyer;
    private JSONObject mAdjustConfiguration;
    private String mStore;

    private boolean mNoAdsWasPurchased;
    private boolean mHasActiveSubscriptions = false;

    public TTPBilling(TTPServiceManager.ServiceMap serviceMap, JSONObject configuration) {
        setup(serviceMap, configuration);
    }

    private void setup(TTPServiceManager.ServiceMap serviceMap, JSONObject configuration) {
        // init fields
        TTPConfiguration config = serviceMap.getService(TTPConfiguration.class);
        mAdjust = serviceMap.getService(Adjust.class);
        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        // The privacy settings service is cast to TTIDProvider; if it does not implement that
        // interface, the cast throws ClassCastException.
        mTtidProvider = (TTIDProvider) serviceMap.getService(PrivacySettings.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);

        // Without local storage the flag starts false, and later changes to it are not persisted.
        if(mLocalStorage != null) {
            mNoAdsWasPurchased = mLocalStorage.getBoolean("noAdsWasPurchased", false);
        }
        else {
            mNoAdsWasPurchased = false;
        }

        // config and the "global" section are used without null checks, so both must be present.
        mAdjustConfiguration = config.getConfiguration("adjust");

        JSONObject global = config.getConfiguration("global");
        // Defaults to "google"; only the exact value "amazon" changes which advertising ID key is
        // written.
        mStore = global.optString("store", "google");

    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.3.0.0.2");
    }

    @Override
    public String getPurchaseValidationParams() {
        try {
            JSONObject params = new JSONObject();

            // For example, store "amazon" writes amazonAdvertisingId, while any other store writes
            // googleAdvertisingId.
            params.put(this.mStore.equals("amazon") ? "amazonAdvertisingId" : "googleAdvertisingId" ,
                    TTPUtils.getAdvertisingId());

            if (this.mAppsFlyer != null) {
                // MMP type "0" is reported as Appsflyer; any other value is reported as Adjust.
                params.put("mmp", this.mAppsFlyer.getMmpType().equals("0") ? "Appsflyer" : "Adjust");

                if (this.mAppsFlyer.getMmpType().equals("0")) {
                    params.put("appsflyerUserId", this.mAppsFlyer.getAppsflyerId());
                } else if (this.mAdjust != null ) {
                    params.put("adjustUserID", this.mAdjust.getAdjustId());
                    if (this.mAdjustConfiguration != null) {
                        params.put("adjustAppToken", this.mAdjustConfiguration.optString("adjustToken",""));
                        params.put("adjustEventToken", this.mAdjustConfiguration.optString("adjustPurchaseEventToken",""));
                    }
                }
            }

            if (this.mTtidProvider != null) {
                params.put("ttid", this.mTtidProvider.getTTID());
            }

            params.put("customerUserId", TTPUtils.getTTClientId(this.mLocalStorage));

            // On JSONException the stack trace is printed and an empty string is returned instead.
            return params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public boolean isSubscriptionActive() {
        return this.mHasActiveSubscriptions;
    }

    @Override
    public boolean isNoAdsItemPurchased() {
        return this.mNoAdsWasPurchased;
    }

    @Override
    public void setNoAdsItemPurchased(boolean noAdsItemPurchased) {
        // Does nothing when the value is unchanged, so storage and listeners see only real
        // transitions.
        if(mNoAdsWasPurchased == noAdsItemPurchased) {
            return;
        }

        mNoAdsWasPurchased = noAdsItemPurchased;

        if(mLocalStorage != null) {
            mLocalStorage.setBoolean("noAdsWasPurchased", noAdsItemPurchased);
        }

        for(TTPNoAdsItemPurchased listener : mListeners) {
            listener.noAdsPurchased(mNoAdsWasPurchased);
        }
    }

    @Override
    public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
        mListeners.add(listener);
    }

    /**
     * This setter only stores the value in memory and notifies no one; isSubscriptionActive reads
     * it back.
     */
    public void setHasActiveSubscription(boolean hasActiveSubscription) {
        Log.d(TAG, "setHasActiveSubscription:: " + hasActiveSubscription);
        this.mHasActiveSubscriptions = hasActiveSubscription;
    }
}
