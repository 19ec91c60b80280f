/*
 * Counts ad shows and sums ad revenue for interstitials and rewarded ads, plus a running total
 * across all ad types. It saves these in TTPLocalStorage and reports them to analytics as user
 * properties and to the CPE event manager as ARPU and watched counts. Per-type values live in
 * memory and are stored as JSON under the ad type's enum name, while the total is stored as a
 * float. Each tracked ad updates its entry, saves it and then reports. The update methods write
 * storage first and then reload the in-memory copies from it.
 */
package com.caltavia.ttplugins.core.revenueTracker;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPRevenueTracker implements RevenueTracker {
  private static final String TAG = "TTPRevenueTracker";

  /**
   * Total ad revenue, saved under "totalAccumulatedAdRevenue". IAP revenue is kept only in memory
   * and is set by reportTotalIapRevenue.
   */
  private float mTotalAccumulatedAdRevenue = 0;
  private float mTotalIapRevenue = 0;

  private Analytics mAnalytics;
  private AppsFlyer mMmp;
  protected TTPGameTimeManager mGameTimeManager;
  private CpeEventManager mCpeEventManager;
  private TTPLocalStorage mLocalStorage;

  /**
   * In-memory copies of the stored per-type JSON, replaced by loadStoredValues after any direct
   * storage update.
   */
  private TTPAdUserProperties mIntersUserProperties;
  private TTPAdUserProperties mRvsUserProperties;

  /**
   * Revenue is held as a String so it goes into JSON and user properties as text, and it is parsed
   * to float each time a show is added.
   */
  private class TTPAdUserProperties {
    private long numOfShows;
    private String accumulatedAdRevenue;

    TTPAdUserProperties(long numOfShows, String accumulatedAdRevenue) {
      this.numOfShows = numOfShows;
      this.accumulatedAdRevenue = accumulatedAdRevenue;
    }
  }

  /**
   * The local storage is taken only here and used at once by loadStoredValues. The other services
   * are read now and read again in onSetupComplete, so they end up as whatever the finished setup
   * provides.
   */
  public TTPRevenueTracker(TTPServiceManager.ServiceMap serviceMap) {
    Log.d(TAG, "init");
    mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
    mAnalytics = serviceMap.getService(Analytics.class);
    mCpeEventManager = serviceMap.getService(CpeEventManager.class);
    mMmp = serviceMap.getService(AppsFlyer.class);
    mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);

    TTPServiceManager smgr = serviceMap.getService(TTPServiceManager.class);
    smgr.addSetupListener(new TTPSetupListener() {
      @Override
      public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
        mAnalytics = serviceMap.getService(Analytics.class);
        mMmp = serviceMap.getService(AppsFlyer.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
        mCpeEventManager = serviceMap.getService(CpeEventManager.class);
      }
    });

    loadStoredValues();
  }

  /**
   * Mutates and returns the given object, or a new zero entry when it is null. Example: 2 shows
   * with "0.5" plus a revenue of 0.25 gives 3 shows and "0.75".
   */
  private TTPAdUserProperties calculateAdUserProperties(TTPAdUserProperties adShowDetails, float adRevenue) {
    if (adShowDetails == null) {
      adShowDetails = new TTPAdUserProperties(0, "0");
    }

    adShowDetails.numOfShows++;
    adShowDetails.accumulatedAdRevenue = String.valueOf(Float.parseFloat(adShowDetails.accumulatedAdRevenue) + adRevenue);
    return adShowDetails;
  }

  /**
   * Reads the JSON under the enum name. A missing, empty or unparsable value gives 0 shows and
   * revenue "0", and missing keys default the same way.
   */
  private TTPAdUserProperties loadLocalValue(TTPAdType adType) {
    String loadedString = mLocalStorage.getString(adType.name());
    Log.d(TAG, "loadLocalValue: adType = " + adType.name() + ", loadedString = " + loadedString);
    if (loadedString == null || loadedString.isEmpty()) {
      return new TTPAdUserProperties(0, "0");
    }

    try {
      JSONObject json = new JSONObject(loadedString);

      String adRevenue = json.optString("accumulatedAdRevenue", "0");
      long numOfShows = json.optLong("numOfShows", 0);
      return new TTPAdUserProperties(numOfShows, adRevenue);
    } catch (JSONException e) {
      e.printStackTrace();
      return new TTPAdUserProperties(0, "0");
    }
  }

  /**
   * Resets both per-type entries and the total from storage, so memory matches what was last
   * saved.
   */
  private void loadStoredValues() {
    mIntersUserProperties = loadLocalValue(TTPAdType.INTERSTITIALS);
    mRvsUserProperties = loadLocalValue(TTPAdType.REWARDED_ADS);

    mTotalAccumulatedAdRevenue = mLocalStorage.getFloat("totalAccumulatedAdRevenue", 0);
    Log.d(TAG, "loadLocalValue mTotalAccumulatedAdRevenue = " + mTotalAccumulatedAdRevenue);
  }

  /**
   * Puts the count and revenue keys for the given type, plus ttpAdRev for the total. Other types
   * send only ttpAdRev, and nothing is sent when analytics is absent.
   */
  private void trackUserProperties(TTPAdType adType, String adRevenue, long numOfShows, float totalRevenue) {
    Map<String, String> properties = new HashMap<>();
    switch (adType) {
      case INTERSTITIALS:
        properties.put("ttpInterShows", String.valueOf(numOfShows));
        properties.put("ttpInterRev", String.valueOf(adRevenue));
        break;
      case REWARDED_ADS:
        properties.put("ttpRvShows", String.valueOf(numOfShows));
        properties.put("ttpRvRev", String.valueOf(adRevenue));
        break;
      default:
        break;
    }
    properties.put("ttpAdRev", String.valueOf(totalRevenue));

    StringBuilder sb = new StringBuilder();
    sb.append("trackUserProperties: ");
    // HashMap iteration order is unspecified, so the key order in the log can vary.
    for (String key : properties.keySet()) {
      sb.append(key + "=" + properties.get(key)).append(", ");
    }
    Log.d(TAG, sb.toString());

    if (mAnalytics != null) {
      mAnalytics.setUserProperties(properties);
    }
  }

  private void triggerMidSessionConfigFetch() {
    if (mAnalytics != null) {
      mAnalytics.triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason.MSFTR_INAPP);
    }
  }

  /**
   * Reads counts from storage, not from the in-memory fields, and casts each long count to int.
   * Example: 3 rewarded and 4 interstitial shows send 3, 4 and a combined 7.
   */
  private void tryLogAdsWatchedEvent() {
    if (mCpeEventManager != null) {
      TTPAdUserProperties rvsUserProperties = loadLocalValue(TTPAdType.REWARDED_ADS);
      TTPAdUserProperties intersUserProperties = loadLocalValue(TTPAdType.INTERSTITIALS);

      mCpeEventManager.setRvWatchedCount((int) rvsUserProperties.numOfShows);
      mCpeEventManager.setInterWatchedCount((int) intersUserProperties.numOfShows);
      mCpeEventManager.setInterRvWatchedCount((int) (rvsUserProperties.numOfShows + intersUserProperties.numOfShows));
    }
  }

  /**
   * Sends ARPU as an int in hundredths. Example: 1.25 ad revenue plus 0.50 IAP gives 1.75 * 100,
   * which is 175; the cast drops anything below a hundredth.
   */
  private void tryLogArpuEvent() {
    if (mCpeEventManager != null) {
      mCpeEventManager.setArpu((int) ((mTotalAccumulatedAdRevenue + mTotalIapRevenue)*100));
    }
  }

  /**
   * If a JSON put throws, whatever was built so far is still saved.
   */
  private void updateAdShowsLocalDetails(TTPAdType adType, TTPAdUserProperties adDetails) {
    Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name());
    JSONObject adShowString = new JSONObject();
    try {
      adShowString.put("numOfShows", adDetails.numOfShows);
      adShowString.put("accumulatedAdRevenue", adDetails.accumulatedAdRevenue);
    } catch (JSONException e) {
      Log.d(TAG, "updateAdShowsLocalDetails: exception = " + e.getMessage());
      e.printStackTrace();
    }
    mLocalStorage.setString(adType.name(), adShowString.toString());
    Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name() + ", adShowString = " + adShowString);
  }

  public void iapPurchased() {
    Log.d(TAG, "iapPurchased::");
    triggerMidSessionConfigFetch();
  }

  /**
   * Replaces the IAP total rather than adding to it, then resends ARPU with the new value.
   */
  public void reportTotalIapRevenue(double totalRevenue) {
    Log.d(TAG, "reportTotalIapRevenue totalRevenue = " + totalRevenue);
    mTotalIapRevenue = (float) totalRevenue;
    tryLogArpuEvent();
  }

  /**
   * Only interstitials and rewarded ads update a per-type entry. Any other type leaves
   * adShowDetails null, so only the total grows.
   */
  public void trackAdUserProperties(TTPAdType adType, float adRevenue) {
    Log.d(TAG, "trackAdUserProperties: adType=" + adType.name()
        + ", revenue=" + adRevenue);

    TTPAdUserProperties adShowDetails = null;
    switch (adType) {
      case INTERSTITIALS:
        adShowDetails = calculateAdUserProperties(mIntersUserProperties, adRevenue);
        mIntersUserProperties = adShowDetails;
        updateAdShowsLocalDetails(adType, adShowDetails);
        break;
      case REWARDED_ADS:
        adShowDetails = calculateAdUserProperties(mRvsUserProperties, adRevenue);
        mRvsUserProperties = adShowDetails;
        updateAdShowsLocalDetails(adType, adShowDetails);
        break;
      default:
        break;
    }

    // The total grows for every ad type and is saved right away, before anything is reported.
    mTotalAccumulatedAdRevenue += adRevenue;
    mLocalStorage.setFloat("totalAccumulatedAdRevenue", mTotalAccumulatedAdRevenue);

    if (adShowDetails != null) {
      trackUserProperties(adType, adShowDetails.accumulatedAdRevenue,
          adShowDetails.numOfShows, mTotalAccumulatedAdRevenue);
    }
    else {
      trackUserProperties(adType, null,0, mTotalAccumulatedAdRevenue);
    }

    // ARPU uses the in-memory totals; the watched counts read the per-type entry saved above.
    tryLogArpuEvent();
    tryLogAdsWatchedEvent();
  }

  /**
   * Overwrites one type's stored revenue and keeps its stored show count, then reloads memory. The
   * total is unchanged and nothing is reported.
   */
  public void updateLocalAdRevenue(TTPAdType adType, float adRevenue) {
    TTPAdUserProperties adUserProperties = loadLocalValue(adType);
    adUserProperties.accumulatedAdRevenue = String.valueOf(adRevenue);
    updateAdShowsLocalDetails(adType, adUserProperties);

    loadStoredValues();
  }

  /**
   * Overwrites one type's stored show count and keeps its revenue, then reloads memory and resends
   * the watched counts.
   */
  public void updateLocalAdShows(TTPAdType adType, int numOfShows) {
    TTPAdUserProperties adUserProperties = loadLocalValue(adType);
    adUserProperties.numOfShows = numOfShows;
    updateAdShowsLocalDetails(adType, adUserProperties);

    loadStoredValues();
    tryLogAdsWatchedEvent();
  }

  /**
   * Saves a new total, which becomes the in-memory total through loadStoredValues; ARPU is not
   * resent here.
   */
  public void updateTotalAdRevenue(float accumulatedAdRevenue) {
    mLocalStorage.setFloat("totalAccumulatedAdRevenue", accumulatedAdRevenue);

    loadStoredValues();
  }
}
