/*
 * Forwards remote-config, dictionary, value and geo callbacks to Unity, each as one named message
 * with a string payload built here. Null inputs never reach Unity as null: JSON falls back to "{}"
 * and strings fall back to "" or "NONE".
 */
package com.caltavia.ttplugins.analytics.unity;

import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityDelegate implements Analytics.RemoteDictionaryRequestListener, Analytics.RemoteValueRequestListener, Analytics.RemoteValueReadyListener {

  private TTPUnityMessenger mUnityMessenger;

  public TTPUnityDelegate(TTPUnityMessenger unityMessenger) {
    mUnityMessenger = unityMessenger;
  }

  @Override
  public void midSessionConfigReady(JSONObject value) {
    mUnityMessenger.unitySendMessage("MidSessionConfigReady", value != null ? value.toString() : "{}");
  }

  @Override
  public void oValueFetchComplete(String value) {
    mUnityMessenger.unitySendMessage("onRequestValueComplete", value == null ? "" : value);
  }

  @Override
  public void onDictionaryFetchComplete(JSONObject value) {
    mUnityMessenger.unitySendMessage("onRequestValueDictionaryComplete", value != null ? value.toString() : "{}");
  }

  public void onGeoReady(String geo) {
    // Builds the JSON text by hand, so geo "US" yields { "geo" : "US" }, and a null geo sends
    // "NONE" as the value.
    mUnityMessenger.unitySendMessage("OnGotGeoCode", "{ \"geo\" : \"" + ((geo == null) ? "NONE" : geo) + "\" }");
  }

  @Override
  public void onGotRemoteData(JSONObject data, Analytics.RemoteConfigError error) {
    JSONObject returnJSON = new JSONObject();
    try {
      // fetchSucceeded reflects only whether data is non-null; on a JSONException the empty object
      // is still sent.
      returnJSON.put("fetchSucceeded", data != null);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Two messages go out in this order: the fetch flag first, then the data or "{}".
    mUnityMessenger.unitySendMessage("onRemoteFetchCompleted", returnJSON.toString());
    mUnityMessenger.unitySendMessage("RemoteConfigReady", data != null ? data.toString() : "{}");
  }

  @Override
  public void onRemoteValueProviderReady(boolean ready) {
    JSONObject returnObj = new JSONObject();
    try {
      returnObj.put("ready", ready);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    mUnityMessenger.unitySendMessage("onRemoteValueProviderReady", returnObj.toString());
  }
}
