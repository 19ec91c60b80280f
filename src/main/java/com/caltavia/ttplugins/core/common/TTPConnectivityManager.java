/*
 * Tracks whether the device can really reach the internet. It combines Android network callbacks
 * with its own HTTP probes against a rotating list of URLs, then reports changes to registered
 * listeners, to Unity and to a breadcrumb key. After setup completes it registers a callback for
 * validated, internet-capable networks: a new network starts a probe round plus a 10-second
 * periodic timer, while a lost network or changed capabilities switch the state directly. Probe
 * rounds run one at a time on a single-thread executor, each HTTP request on a shared pool with a
 * 3-second limit, and a busy flag guarded by this object keeps rounds from overlapping. Pausing
 * stops the timer and unregisters the callback, and resuming registers it again.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTPConnectivityManager extends AppLifeCycleOptionalListener implements TTPGeoServiceDelegate, TTPSetupListener {

    private static final String TAG = "TTPConnectivityManager";
    private static final String ADDITIONAL_CONFIG = "additionalConfig";
    private static final String REACHABILITY_HOSTNAME_CONFIG = "reachabilityHostname";
    private static final String REACHABILITY_URLS_CONFIG = "reachabilityUrls";
    /**
     * Serves both as the default source of the reachability hostname and as one of the fixed
     * fallback probes.
     */
    private static final String REACHABILITY_TEST_DOMAIN_APPLE = "https://www.apple.com/library/test/success.html";
    private static final String REACHABILITY_TEST_DOMAIN_GOOGLE = "https://www.google.com/generate_204";
    private static final String REACHABILITY_TEST_DOMAIN_CLOUDFLARE = "https://www.cloudflare.com/cdn-cgi/trace";

    /**
     * Only enters the probe list through onGeoFetched, for the "CN" country code.
     */
    private static final String REACHABILITY_TEST_DOMAIN_XIAOMI = "https://connect.rom.miui.com/generate_204"; // 204
    /**
     * Applied to the connect limit, the read limit and the overall wait of each probe, so one
     * probe holds up a round for at most about this long.
     */
    private static final long VALIDATION_TIMEOUT_MS = 3000L;
    /**
     * Both the initial delay and the period of the periodic probe timer.
     */
    private static final long VALIDATION_INTERVAL_MS = 10_000L;
    /**
     * Manual checks that arrive closer together than this are answered from cached state instead
     * of starting a probe.
     */
    private static final long MIN_CHECK_INTERVAL_MS = 1000L;

    // Interface type value used when no network transport is known
    private static final int INTERFACE_TYPE_NONE = Integer.MIN_VALUE;

    /**
     * Shared by all instances; runs each single HTTP request so the calling thread can wait with a
     * timeout and then abandon it.
     */
    private static final ExecutorService VALIDATION_EXECUTOR = Executors.newCachedThreadPool();

    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public enum NetworkStatus { NotReachable, ReachableViaWiFi, ReachableViaWWAN };
    public enum ConnectionState { UNKNOWN, OFFLINE, ONLINE };

    private final TTPServiceManager.ServiceMap mServiceMap;
    private Activity mActivity;
    private ConnectivityManager mConnectivityManager;
    /**
     * Stays UNKNOWN until the first network callback or probe result; after that it is only ever
     * set to ONLINE or OFFLINE.
     */
    private ConnectionState mConnectionState;
    /**
     * Set while paused; triggerValidation will not probe while this is true.
     */
    private boolean mInBackground;
    /**
     * Non-null exactly while the periodic timer is scheduled, which is how startValidationTimer
     * avoids creating a second timer.
     */
    private Timer mValidationTimer;
    /**
     * True while a probe round is queued or running; guarded by this object's monitor.
     */
    private boolean mValidating;
    /**
     * Has a single thread, so probe rounds run in the order they were submitted and never run at
     * the same time.
     */
    private final ExecutorService validationExecutor = Executors.newSingleThreadExecutor();
    /**
     * The list itself is the lock for every read and edit, because onGeoFetched may change it
     * while a round is copying it.
     */
    private final List<URL> mValidationUrls;
    /**
     * Round-robin start position in the probe list; it only advances past a URL that succeeded.
     */
    private int mNextValidationIndex;
    /**
     * Holds ConnectivityManager.TYPE_WIFI, TYPE_MOBILE or INTERFACE_TYPE_NONE, refreshed on each
     * network callback.
     */
    private int mLastInterfaceType;
    /**
     * Set while a check requested by Unity is still waiting for its answer; cleared once
     * onInternetConnectionCheckFinished has been sent.
     */
    private boolean mManualCheckPending;
    /**
     * Wall-clock time, in milliseconds, of the last manual check that was not throttled.
     */
    private long mLastCheckTime;

    public interface Listener {
        void onConnectivityChanged(boolean isConnected);
    }

    /**
     * A plain list with no locking; each listener is called on whichever thread changed the state.
     */
    private List<Listener> mListeners = new ArrayList<>();

    private TTPUnityCoreDelegate mUnityCoreDelegate;

    /**
     * mServiceMap must be assigned before buildValidationUrls runs, because building the list
     * reads the configuration service through it. The constructor only registers for lifecycle and
     * setup events; network monitoring starts in onSetupComplete.
     */
    public TTPConnectivityManager(Activity activity, TTPServiceManager.ServiceMap serviceMap) {
        this.mActivity = activity;
        this.mServiceMap = serviceMap;
        this.mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mConnectionState = ConnectionState.UNKNOWN;
        this.mInBackground = false;
        this.mValidating = false;
        this.mValidationUrls = buildValidationUrls();
        this.mNextValidationIndex = 0;
        this.mLastInterfaceType = INTERFACE_TYPE_NONE;
        this.mManualCheckPending = false;
        this.mLastCheckTime = 0L;

        serviceMap.getService(TTPAppLifeCycleMgr.class).register(this);

        TTPServiceManager serviceManager = (TTPServiceManager)((TTPServiceManager.ServiceMap)serviceMap).getService(TTPServiceManager.class);

        if(serviceManager != null){
            serviceManager.addSetupListener(this);
        }

        mUnityCoreDelegate = serviceMap.getService(TTPUnityCoreDelegate.class);
    }

    private void addUrlIfValid(String urlStr){
        addUrlIfValid(mValidationUrls, urlStr);
    }

    /**
     * Parses the string as a URL and appends it unless an equal URL is already present; null,
     * empty or malformed input is dropped without notice. Edits to the live probe list happen
     * under its lock, while a local list still being built is edited without one.
     */
    private void addUrlIfValid(List<URL> urls, String urlStr){
        if (urlStr == null || urlStr.isEmpty()) {
            return;
        }
        try {
            URL url = new URL(urlStr);

            if (urls == mValidationUrls) {
                synchronized (mValidationUrls) {
                    if (!urls.contains(url)) {
                        urls.add(url);
                    }
                }
            } else {
                if (!urls.contains(url)) {
                    urls.add(url);
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * The order sets probe priority: the configured or default hostname first, then the configured
     * URLs, then the three fixed endpoints, with duplicates dropped. Example: when
     * additionalConfig exists but has no reachabilityHostname, the Apple test URL comes first and
     * its repeat among the fixed endpoints is skipped, giving Apple, then any configured URLs,
     * then Google and Cloudflare.
     */
    private List<URL> buildValidationUrls(){

        List<URL> urls = new ArrayList<>();
        String reachabilityHostname = determineReachabilityHostname();
        if (reachabilityHostname != null && !reachabilityHostname.isEmpty()) {
            // Hostnames are kept without a scheme, so one is added here before parsing.
            String reachabilityWithScheme = "https://" + reachabilityHostname;
            addUrlIfValid(urls, reachabilityWithScheme);
        }

        for (String configurationUrl : reachabilityUrlsFromAdditionalConfig()) {
            addUrlIfValid(urls, configurationUrl);
        }

        addUrlIfValid(urls, REACHABILITY_TEST_DOMAIN_APPLE);
        addUrlIfValid(urls, REACHABILITY_TEST_DOMAIN_GOOGLE);
        addUrlIfValid(urls, REACHABILITY_TEST_DOMAIN_CLOUDFLARE);

        return urls;
    }

    /**
     * Listeners and Unity are told only when the state really changes, but the breadcrumb key is
     * rewritten on every call.
     */
    private void connectionSwitch(ConnectionState newConnectionState) {
        if (mConnectionState != newConnectionState) {
            mConnectionState = newConnectionState;
            boolean isConnected = mConnectionState == ConnectionState.ONLINE;
            Log.v(TAG, "connectionSwitch -> " + (isConnected ? "ONLINE" : "OFFLINE"));
            notifyListeners();

            TTPUnityCoreDelegate unityCoreDelegate = mUnityCoreDelegate;
            if (unityCoreDelegate != null) {
                unityCoreDelegate.onConnectivityStatusChanged(isConnected);
            }
        }

        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.IS_CONNECTED, isConnectedToTheInternet() ? "true" : "false");
    }

    /**
     * Returns the normalized reachabilityHostname from additionalConfig. When that key is missing,
     * the Apple test URL becomes the value and is treated as the default hostname, so its path is
     * kept. If normalization rejects the value, the method falls back to the Apple URL constant.
     */
    private String determineReachabilityHostname() {

        TTPConfiguration configuration = mServiceMap.getService(TTPConfiguration.class);
        JSONObject additionalSettings = configuration.getConfiguration(ADDITIONAL_CONFIG);

        if (additionalSettings != null) {
            String hostname = additionalSettings.optString(REACHABILITY_HOSTNAME_CONFIG, REACHABILITY_TEST_DOMAIN_APPLE);
            hostname = getNormalizedHostname(hostname, REACHABILITY_TEST_DOMAIN_APPLE.equals(hostname));
            if(hostname != null) {
                return hostname;
            }
        }

        return REACHABILITY_TEST_DOMAIN_APPLE;
    }

    /**
     * Returns null when there is no ConnectivityManager or no active network.
     */
    private NetworkCapabilities getActiveCapabilities() {
        Network network = mConnectivityManager != null ? mConnectivityManager.getActiveNetwork() : null;
        if (network == null || mConnectivityManager == null) {
            return null;
        }
        return mConnectivityManager.getNetworkCapabilities(network);
    }

    static public String getNormalizedHostname(String hostname, boolean isDefaultHostname) {
        if(hostname == null || hostname.length() == 0) {
            return null;
        }
        // Joining a single string returns it unchanged, so this is only a split on "//"; taking
        // the last part drops any scheme.
        String[] urlParts = String.join("//", hostname).split("//");
        String domain = urlParts[urlParts.length - 1];

        // The default hostname keeps its path so the full test page can be probed.
        if(isDefaultHostname) {
            return domain;
        }

        // Remove URL path (after "/")
        urlParts = String.join("/", domain).split("/");
        domain = urlParts[0];

        // Remove query parameters (after "?")
        urlParts = String.join("?", domain).split("\\?");
        domain = urlParts[0];

        // Remove fragment identifier (after "#")
        urlParts = String.join("#", domain).split("#");
        domain = urlParts[0];

        // Now domain should be clean (e.g., "www.website.com")
        // Check if domain is valid (split by "." and with length >= 2)
        urlParts = String.join(".", domain).split("\\.");

        if (urlParts.length < 2) {
            return null;
        }

        return domain; // Now contains just the clean domain/hostname
    }

    /**
     * Stops periodic probing and clears the busy flag before switching to OFFLINE.
     */
    private void handleOfflineTransition() {
        stopValidationTimer();
        mValidating = false;
        connectionSwitch(ConnectionState.OFFLINE);
    }

    /**
     * Requires the active network to report both the internet capability and system validation; no
     * HTTP request is made.
     */
    private boolean isConnectedToNetwork() {
        NetworkCapabilities caps = getActiveCapabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Each listener receives the derived isConnectedToTheInternet value, not the raw state.
     */
    private void notifyListeners(){
        Log.v(TAG, "notifyListeners:: isConnected = " + isConnectedToTheInternet());
        for(Listener currListener : mListeners) {
            currListener.onConnectivityChanged(isConnectedToTheInternet());
        }
    }

    public void addListener(Listener listener){
        mListeners.add(listener);
    }

    /**
     * Tries each URL at most once, starting at the round-robin index, over a snapshot copied under
     * the list lock so that concurrent edits don't disturb the loop. Example: with 3 URLs and
     * index 2 it tries 2, 0, 1; if URL 0 succeeds, the next round starts at (2+1+1)%3 = 1. Returns
     * false when the list is empty or every probe fails, and then leaves the index unchanged.
     */
    private boolean performValidationRequests() {
        List<URL> targets;
        synchronized (mValidationUrls) {
            targets = new ArrayList<>(mValidationUrls);
        }
        if (targets.isEmpty()) {
            return false;
        }
        int size = targets.size();
        int startIndex = mNextValidationIndex % size;
        for (int offset = 0; offset < size; offset++) {
            URL target = targets.get((startIndex + offset) % size);
            if (validateUrl(target)) {
                mNextValidationIndex = (startIndex + offset + 1) % size;
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the entries of reachabilityUrls in additionalConfig; a missing object or array
     * gives an empty list, and an exception while reading keeps whatever was gathered so far.
     */
    private List<String> reachabilityUrlsFromAdditionalConfig() {
        List<String> urls = new ArrayList<>();
        TTPConfiguration configuration = mServiceMap.getService(TTPConfiguration.class);
        JSONObject additionalSettings = configuration.getConfiguration(ADDITIONAL_CONFIG);
        if (additionalSettings == null) {
            return urls;
        }
        try {
            JSONArray array = additionalSettings.optJSONArray(REACHABILITY_URLS_CONFIG);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String value = array.optString(i, null);
                    if (value != null) {
                        urls.add(value);
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return urls;
    }

    /**
     * Listens only for networks that have both the internet capability and validation. A failed
     * registration leaves mNetworkCallback null, so unregisterNetworkCallback then does nothing.
     * The active network is checked right after registering, so an absent or unvalidated network
     * sets the state to OFFLINE without waiting for a callback.
     */
    private void registerNetworkCallback() {
        Log.d(TAG, "registerNetworkCallback");
        if (mConnectivityManager == null) {
            Log.d(TAG, "registerNetworkCallback skipped");
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(TAG, "registerNetworkCallback::onAvailable");
                updateInterfaceType();
                // A new network restarts the timer so its next tick comes a full interval after
                // this probe; all of it is skipped while a round is already running.
                if(!mValidating) {
                    stopValidationTimer();
                    triggerValidation("pathUpdate");
                    startValidationTimer();
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                // Here the system's own validation flag sets the state directly, with no HTTP
                // probe.
                boolean isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                updateInterfaceType();
                Log.d(TAG, "registerNetworkCallback::onCapabilitiesChanged validated = " + isValidated);
                connectionSwitch(isValidated ? ConnectionState.ONLINE : ConnectionState.OFFLINE);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d(TAG, "registerNetworkCallback::onLost");
                mLastInterfaceType = INTERFACE_TYPE_NONE;
                handleOfflineTransition();
            }
        };

        try {
            mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
        } catch (Exception e) {
            Log.w(TAG, "registerNetworkCallback failed: " + e.getMessage());
            mNetworkCallback = null;
        }

        if(!isConnectedToNetwork()) {
            Log.d(TAG, "registerNetworkCallback: user is not connected to network, handling offline transition");
            handleOfflineTransition();
        }
    }

    private void removeUrlIfExists(String urlStr){
        try {
            URL url = new URL(urlStr);

            synchronized (mValidationUrls) {
                mValidationUrls.remove(url);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Does nothing if a timer already exists. The first periodic probe runs one interval after the
     * start and then once per interval, on the timer's own thread.
     */
    private void startValidationTimer() {
        if(mValidationTimer != null) {
            return;
        }
        Log.d(TAG, "startValidationTimer");
        mValidationTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                triggerValidation("periodic");
            }
        };
        mValidationTimer.schedule(task, VALIDATION_INTERVAL_MS, VALIDATION_INTERVAL_MS);
    }

    /**
     * Also clears mValidating, so a trigger right after this call is not skipped as busy.
     */
    private void stopValidationTimer() {
        Log.d(TAG, "stopValidationTimer");
        synchronized (this) {
            mValidating = false;
            if (mValidationTimer != null) {
                mValidationTimer.cancel();
                mValidationTimer = null;
            }
        }
    }

    /**
     * Skips the round while paused or while a round is already running, and in that case answers a
     * pending manual check at once with the current derived state. Otherwise it marks the round
     * busy and queues it on the single-thread executor.
     */
    private void triggerValidation(String reason) {
        synchronized (this) {

            Log.d(TAG, "triggerValidation: reason: " + reason + " (inBackground=" + (mInBackground ? "YES" : "NO") + " validating=" + (mValidating ? "YES" : "NO") + ") " + "reason=" + reason);

            if (mInBackground || mValidating) {
                Log.d(TAG, "triggerValidation: skip validation (inBackground=" + (mInBackground ? "YES" : "NO") + " validating=" + (mValidating ? "YES" : "NO") + ") " + "reason=" + reason);
                if (mManualCheckPending) {
                    mUnityCoreDelegate.onInternetConnectionCheckFinished(isConnectedToTheInternet());
                    mManualCheckPending = false;
                }
                return;
            }
            mValidating = true;
            Log.d(TAG, "triggerValidation: start validation; " + "reason=" + reason);
            validationExecutor.execute(() -> {
                boolean result = false;
                try {
                    result = performValidationRequests();
                } finally {
                    // Inside the lambda, this still refers to the manager, so the same monitor
                    // guards the flags.
                    synchronized (this) {
                        mValidating = false;
                    }
                    Log.d(TAG, "triggerValidation: finished" + " success=" + result);
                    // Runs in finally, so the busy flag is cleared and a state is chosen even if
                    // probing throws; a round that throws counts as OFFLINE.
                    connectionSwitch(result ? ConnectionState.ONLINE : ConnectionState.OFFLINE);
                    synchronized (this) {
                        if (mManualCheckPending) {
                            // The pending manual check receives this round's own result, not the
                            // derived state.
                            mUnityCoreDelegate.onInternetConnectionCheckFinished(result);
                            mManualCheckPending = false;
                        }
                    }
                }
            });
        }
    }

    private void unregisterNetworkCallback() {
        if (mConnectivityManager != null && mNetworkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception ignore) {
            }
            mNetworkCallback = null;
        }
    }

    /**
     * Ethernet is reported as Wi-Fi; any other transport, or no active network, counts as none.
     */
    private void updateInterfaceType() {
        NetworkCapabilities caps = getActiveCapabilities();
        if (caps == null) {
            mLastInterfaceType = INTERFACE_TYPE_NONE;
            return;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            mLastInterfaceType = ConnectivityManager.TYPE_WIFI;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            mLastInterfaceType = ConnectivityManager.TYPE_MOBILE;
        } else {
            mLastInterfaceType = INTERFACE_TYPE_NONE;
        }
    }

    /**
     * A probe succeeds on any 2xx or 3xx final status, following redirects with caching turned
     * off. The request runs on the shared pool so this thread can stop waiting after
     * VALIDATION_TIMEOUT_MS; on timeout the task is cancelled with interruption and false is
     * returned. Any other failure, including an I/O error surfaced through the future, also
     * returns false.
     */
    private boolean validateUrl(URL url) {
        Log.d(TAG, "validateUrl: " + url);
        final AtomicReference<HttpURLConnection> reference = new AtomicReference<>();
        Future<Boolean> future = VALIDATION_EXECUTOR.submit(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Published so the waiting thread can disconnect the connection in its own finally
                // block, even after a timeout.
                reference.set(connection);
                connection.setConnectTimeout((int)VALIDATION_TIMEOUT_MS);
                connection.setReadTimeout((int)VALIDATION_TIMEOUT_MS);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("GET");

                int response = connection.getResponseCode();
                boolean result = response >= HttpURLConnection.HTTP_OK && response < HttpURLConnection.HTTP_BAD_REQUEST;
                Log.d(TAG, "validateUrl: " + url + " -> " + response + " (" + result + ")");
                return result;
            } finally {
                HttpURLConnection connection = reference.get();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });

        try {
            return future.get(VALIDATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeoutException) {
            Log.e(TAG, "validateUrl timeout for " + url);
            future.cancel(true);
            return false;
        } catch (Exception exception) {
            Log.e(TAG, "validateUrl failed for " + url + " error=" + exception.getMessage());
            return false;
        } finally {
            HttpURLConnection connection = reference.get();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Entry point for a manual check from Unity; the answer goes through
     * onInternetConnectionCheckFinished, either at once or when the triggered round finishes.
     * Example: a call 400 ms after an unthrottled one replies with the cached state if no round is
     * running, and otherwise returns without replying. Without a validated active network it
     * replies false and does not probe.
     */
    public void checkInternetConnection() {
        Log.d(TAG, "checkInternetConnection");

        synchronized (this) {
            long currentCheckTime = System.currentTimeMillis();

            if(currentCheckTime - mLastCheckTime < MIN_CHECK_INTERVAL_MS){
                if(!mValidating) {
                    Log.d(TAG, "checkInternetConnection called multiple times in less than one sec. Returning the value from the first call.");
                    mUnityCoreDelegate.onInternetConnectionCheckFinished(isConnectedToTheInternet());
                }else{
                    Log.d(TAG, "checkInternetConnection called multiple times in less than one sec. Waiting for the response from the first call");
                }
                return;
            }

            mLastCheckTime = currentCheckTime;

            // Stopping the timer also clears the busy flag, and the timer is restarted afterwards
            // so the next periodic probe is a full interval away.
            stopValidationTimer();
            if(!isConnectedToNetwork()) {
                mManualCheckPending = false;
                mUnityCoreDelegate.onInternetConnectionCheckFinished(false);
                return;
            }
            mManualCheckPending = true;
            triggerValidation("unityCheck");
            startValidationTimer();
        }
    }

    /**
     * Mobile maps to WWAN; once connected, every other recorded type, including none, is reported
     * as Wi-Fi.
     */
    public NetworkStatus getConnectionStatus() {
        if (!isConnectedToTheInternet()) {
            return NetworkStatus.NotReachable;
        }
        switch (mLastInterfaceType) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkStatus.ReachableViaWWAN;
            case ConnectivityManager.TYPE_WIFI:
            case 3:
                return NetworkStatus.ReachableViaWiFi;
            default:
                return NetworkStatus.ReachableViaWiFi;
        }
    }

    /**
     * Before any state is known, having seen a Wi-Fi or mobile transport counts as connected.
     */
    public boolean isConnectedToTheInternet() {
        if (mConnectionState == ConnectionState.UNKNOWN) {
            return mLastInterfaceType != INTERFACE_TYPE_NONE;
        }
        return mConnectionState == ConnectionState.ONLINE;
    }

    /**
     * For the country code "CN" it drops the Google and Cloudflare probes and moves the Xiaomi
     * probe to the end of the list by removing it before adding it again; other codes change
     * nothing. The nested locks on the list are reentrant, so taking it again inside the helpers
     * does not block.
     */
    @Override // TTPGeoServiceDelegate
    public void onGeoFetched(String ISO) {

        if(ISO == null){
            return;
        }

        Log.v(TAG, "onGeoFetched: " + ISO);

        if ("CN".equalsIgnoreCase(ISO)) {
            synchronized (mValidationUrls) {
                removeUrlIfExists(REACHABILITY_TEST_DOMAIN_GOOGLE);
                removeUrlIfExists(REACHABILITY_TEST_DOMAIN_CLOUDFLARE);
                removeUrlIfExists(REACHABILITY_TEST_DOMAIN_XIAOMI);
                addUrlIfValid(REACHABILITY_TEST_DOMAIN_XIAOMI);
            }
        }
    }

    /**
     * Stops the timer and the network callback while paused; triggerValidation also refuses to
     * probe while mInBackground is set.
     */
    @Override
    public void onPaused() {
        Log.v(TAG, "onPaused");
        mInBackground = true;
        stopValidationTimer();
        unregisterNetworkCallback();
    }

    /**
     * Registers again only after a pause; the first registration comes from onSetupComplete.
     */
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        Log.v(TAG, "onResume");
        if (mInBackground) {
            mInBackground = false;
            registerNetworkCallback();
        }
    }

    /**
     * Starts network monitoring, then registers for the country lookup and calls
     * connectToGEOServer; the probe list changes when onGeoFetched reports a country.
     */
    @Override
    public void onSetupComplete(TTPServiceManager.ServiceMap services) {
        Log.d(TAG, "onSetupComplete");
        GeoService geoService = mServiceMap.getService(GeoService.class);
        registerNetworkCallback();
        if (geoService != null) {
            geoService.registerModule(this);
            geoService.connectToGEOServer();
        }
    }
}
