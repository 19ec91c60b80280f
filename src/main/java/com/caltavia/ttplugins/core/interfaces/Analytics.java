/*
 * Declares the analytics service: event logging to targets chosen by a numeric code, user
 * properties, extra parameters, remote config values and revenue accumulation. Remote values can
 * arrive through listeners, and RemoteValueReadyListener hears of provider readiness, fetched data
 * with an error code, and mid-session config. Constants name the shared event strings and the "NA"
 * placeholder.
 */
package com.caltavia.ttplugins.core.interfaces;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface Analytics {

	enum AnalyticsType {
		AT_GAME,
		AT_PSDK
	}

	/**
	 * NA, ANALYTICS_NA and ANALYTICS_VALUE_NOT_AVAILABLE all hold the same "NA" text, so any of
	 * them compares equal to the others.
	 */
	public static final String NA                                                   = "NA"; //not available or not applicable
	public static final String ANALYTICS_REWARDEDADS_PARAM_ADISREADY                = "Ad Is Ready";        //"<true/false>"
	public static final String ANALYTICS_REWARDEDADS_PARAM_COUNTER                  = "Times Per Session";  //Number of times on each ad. from 1 up
	public static final String ANALYTICS_REWARDEDADS_PARAM_ADID                     = "Unique Ad ID";       //Unique ad. id

	public static final String ANALYTICS_NA                                         =  "NA";

    /**
     * Event names for location manager popups; the three differ only in the action after the dash.
     */
    public static final String ANALYTICS_LOCATION_MGR_EVENT_CLICK                   =  "Location Manager Pop Ups - Click";
    public static final String ANALYTICS_LOCATION_MGR_EVENT_IMPRESSION              =  "Location Manager Pop Ups - Impression";
	public static final String ANALYTICS_LOCATION_MGR_EVENT_CLOSE                   =  "Location Manager Pop Ups - Close";

	/**
	 * Numeric target codes passed as the first argument of logEvent.
	 */
	public static final long ANALYTICS_TARGET_DELTA_DNA                             = 1;
	public static final long ANALYTICS_TARGET_FIREBASE                              = 2;

	public static final String ANALYTICS_VALUE_NOT_AVAILABLE                        = "NA";

	public static final String ANALYTICS_PROMOTION_EVENT_IMPRESSION                 =  "Impression";
	public static final String ANALYTICS_PROMOTION_EVENT_CLICK                      =  "Click";
	public static final String ANALYTICS_PROMOTION_EVENT_CLOSE                      =  "Close";

	public String getFirebaseInstanceId();
	public void setFirebaseInstanceId(String instanceId);

	public void addExtras(JSONObject newExtras);
	public void removeExtras(String key);

    /**
     * Each longer overload adds one boolean flag: first blocking when offline, then resetting
     * carousel limit counters.
     */
    public void logEvent(long target, String eventName, JSONObject params, boolean isUrgent);
    public void logEvent(long target, String eventName, JSONObject params, boolean isUrgent, boolean shouldBlockIfOffline);
    public void logEvent(long target,
                         String eventName,
                         JSONObject params,
                         boolean isUrgent,
                         boolean shouldBlockIfOffline,
                         boolean resetCarouselLimitCounters);

    boolean isDebugEvents();
	void restoreUserProperties(String propName, String propValue);
	/**
	 * Takes two parallel arrays, where the name at index i pairs with the value at index i; the
	 * next overload takes a map instead.
	 */
	void setUserProperties(String[] propertyNames, String[] values);
	void setUserProperties(Map<String, String> properties);
	void forgetUser();
	String getUserPropertiesJSON();
	public String getFirebaseCurrentConfig();
	public String getStringValue(String key);
	public boolean getRemoteValue(String key, double interval);


	/*
	 * Fetches the current GEO code of the user and sends it, without blocking the caller.
	 */
	public void getAndSendGeoCodeAsync();
	public String getGeoCode();

	public String getCustomerUserId();

	public interface DdnaListener {
		void ddnaIsReady(boolean isSuccess, String ddnaId);
	}

	/**
	 * This interface is for class that would like to be called back once remote value was fetched from the server or internal
	 */
	public interface RemoteValueReadyListener {
		void onRemoteValueProviderReady(boolean success);
		/**
		 * Receives the fetched data together with a RemoteConfigError describing any failure.
		 */
		void onGotRemoteData(JSONObject fbData,  RemoteConfigError errorCode);

		void midSessionConfigReady(JSONObject fbData);
	}

	/**
	 * Reason passed to triggerMidSessionConfigFetch.
	 * For example: attribution details were fetched in the middle of a session.
	 */
	public static enum MidSessionFetchTriggerReason {
		MSFTR_ATTRIBUTION,
		MSFTR_INAPP,
	}

	/**
	 * Failure kinds delivered to onGotRemoteData: a timeout, fetch activation, or parsing,
	 * download or unzipping.
	 */
	public static enum RemoteConfigError {
		RC_TIMEOUT,
		RC_FETCH_ACTIVATION,
		RC_PARSE_DOWNLOAD_UNZIP,
	}

	public void addRemoteValueAnalyticsListener(RemoteValueReadyListener listener);
	public boolean didFetchComplete();
	/**
	 * Revenue is passed as a float here, while logAccumulatedRevenue takes no argument.
	 */
	public void accumulateRevenue(float valueToAccumulate);
	public void logAccumulatedRevenue();
	public void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason);

	public interface RemoteDictionaryRequestListener {
		void onDictionaryFetchComplete(JSONObject data);
	}
	/**
	 * The fetched value comes back as a string through
	 * RemoteValueRequestListener.oValueFetchComplete.
	 */
	public boolean getRemoteValue(String key, double defaultValue, RemoteValueRequestListener listener);
	public boolean getRemoteDictionaryForKeys(String prefix, double defaultValue);
	/**
	 * The set overload reports through RemoteDictionaryRequestListener, whose callback gets a
	 * single JSONObject.
	 */
	public boolean getRemoteDictionaryForKeys(Set<String> prefix, double defaultValue, RemoteDictionaryRequestListener listener);
	public void endLogEvent(String eventName, Object activity);

	/**
	 * Supplies the source of the TTID value used by this service.
	 */
	void setTTIDProvider(TTIDProvider ttidProvider);

	interface RemoteValueRequestListener {
		void oValueFetchComplete(String value);
	}
}
