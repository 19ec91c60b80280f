/*
 * Records analytics events as JSON lines in a log file under the app cache directory, and lets the
 * user share that file or query it. init reads the additionalConfig flags. When exporting is on,
 * it builds the path, the formatter and the queue, and starts a background thread that takes
 * queued lines and appends them under the instance lock. writeEvent formats each event and puts it
 * on the queue, so callers never touch the disk. getEventsFromLogFile reads and filters the file
 * under the same lock. An optional translucent "Send Logs" button shares the file, is removed on
 * pause and is re-added three seconds after resume.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPEventsFileHandler {
    private static final String TAG = TTPEventsFileHandler.class.getName();

    private static final String TTP_EVENTS_LOG_FILE = "ttp-analytics-events.log";
    public static final String AGENT_APPS_FLYER = "AppsFlyer";
    public static final String AGENT_FIREBASE = "Firebase";
    public static final String AGENT_FIREBASE_USER_PROPERTIES = "FirebaseUserProperties";
    public static final String AGENT_ADJUST = "Adjust";

    private boolean mShowExportButton = false;

    private TTPFileUtils mFileUtils;
    private DateTimeFormatter mDateFormatter;
    private Button mExportEventButton = null;
    private Activity mActivity;
    private String mAppId;

    private LinkedBlockingQueue<String> mQueue;
    private String mFilePath;

    private boolean mIsEnabled;

    private static TTPEventsFileHandler INSTANCE = null;
    /**
     * Lazily created singleton; the class lock makes concurrent first calls create a single
     * instance.
     */
    public static TTPEventsFileHandler getInstance() {
        synchronized (TTPEventsFileHandler.class) {
            if (INSTANCE == null) {
                INSTANCE = new TTPEventsFileHandler();
            }
            return INSTANCE;
        }
    }

    private TTPEventsFileHandler() {
    }

    /**
     * Runs only from the export button, which exists only after an enabled init has set mFilePath
     * and mAppId; the FileProvider authority is the app id plus ".clik.fileprovider".
     */
    private synchronized void synchronizedShare(final Activity activity) {
        File file = new File(mFilePath);
        Uri fileURI = FileProvider.getUriForFile(activity, mAppId + ".clik.fileprovider", file);
        Log.d(TAG, "share file: " + fileURI.toString());
        new ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setStream(fileURI)
                .startChooser();
    }

    /**
     * Shares the instance lock with getEventsFromLogFile, so a read never sees a half-written
     * line.
     */
    private synchronized void synchronizedWrite(String message) {
        mFileUtils.appendLine(mFilePath, message);
    }

    /**
     * Returns {"events":[...]} holding every logged line whose agent and eventName both match
     * exactly. A missing file or exporting off gives an empty array. Holding the instance lock keeps the read from
     * interleaving with an append.
     */
    public synchronized String getEventsFromLogFile(String agentName, String eventName) {
        Log.d(TAG, "getEventsFromLogFile:agent=" + agentName + " eventName=" + eventName);
        // An empty file comes back from getStringFromFile as null, so it yields an empty array
        // just like a missing file.
        String fileString = mIsEnabled ? mFileUtils.getStringFromFile(mFilePath) : null;
        String[] stringArray = fileString != null ? fileString.split("\n") : new String[0];

        JSONObject jsonObject = new JSONObject();
        JSONArray eventsJSONArray = new JSONArray();
        try {
            for (String line : stringArray) {
                // Every line must parse as JSON; one malformed line throws, the catch skips the
                // put below, and the result is "{}" with no "events" key rather than a partial
                // array.
                JSONObject eventLine = new JSONObject(line);
                String lineAgentName = eventLine.optString("agent");
                String lineEventName = eventLine.optString("eventName");
                // optString gives "" for a missing key, so a line without an agent matches only
                // when agentName is "".
                if (lineAgentName.equals(agentName) && lineEventName.equals(eventName)) {
                    Log.d(TAG, "getEventsFromLogFile: " + eventLine);
                    eventsJSONArray.put(eventLine);
                }
            }
            jsonObject.put("events", eventsJSONArray);
        } catch (JSONException e) {
            Log.d(TAG, "getEventsFromLogFile: " + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * The single consumer of mQueue: take blocks until a line arrives and never returns null, so
     * the loop ends only on interrupt, and lines reach the file in queue order.
     */
    private class EventLogger implements Runnable {
        @Override
        public void run() {
            try {
                String message;
                while ((message = mQueue.take()) != null) {
                    Log.d(TAG, "eventLogger: " + message);
                    synchronizedWrite(message);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void init(TTPServiceManager.ServiceMap services) {
        Log.d(TAG, "init");
        TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
        TTPConfiguration ttpConfiguration = services.getService(TTPConfiguration.class);

        JSONObject additionalConfig = ttpConfiguration.getConfiguration("additionalConfig");
        // Defaults to false. When false, init returns before the queue and path exist, and
        // writeEvent and getEventsFromLogFile check mIsEnabled first.
        mIsEnabled = additionalConfig.optBoolean("exportLogEvent", false);
        if(!mIsEnabled) return;
        mShowExportButton = additionalConfig.optBoolean("addExportLogsButton", true);
        Log.d(TAG, "init - exportLogEvent true, addExportLogsButtonFlag=" + mShowExportButton);

        // For a cache dir "/c" this gives "/c/ttp/analytics/ttp-analytics-events.log"; its parent
        // directory is created below before any append.
        mFilePath = appInfo.getCacheDir() + "/ttp/analytics/" + TTP_EVENTS_LOG_FILE;
        mAppId = appInfo.getAppId();

        mFileUtils = new TTPFileUtils();
        mFileUtils.makeDir(new File(mFilePath).getParent());
        // ISO-like timestamp with milliseconds and a numeric zone offset; the US locale keeps the
        // digits the same on every device.
        mDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);

        mQueue = new LinkedBlockingQueue<>();

        Thread thread = new Thread(new EventLogger());
        thread.start();
        mActivity = appInfo.getActivity();

        if(mShowExportButton) {
            addExportLogButton();
        }

        TTPAppLifeCycleMgr lifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {

            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                super.onResume(state);
                if(mShowExportButton) {
                    // A new Timer per resume; the task runs on the timer thread, and
                    // addExportLogButton then posts the view work to the UI thread.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            addExportLogButton();
                        }
                    };
                    int delay = 3 * 1000; // wait three seconds before adding the button again
                    timer.schedule(task, delay);
                }
            }

            @Override
            public void onPaused() {
                // Clearing the field after removal lets the next addExportLogButton pass its null
                // check and create a fresh button.
                if(mExportEventButton == null) {
                    return;
                }
                ViewGroup viewGroup = (ViewGroup) mExportEventButton.getParent();
                viewGroup.removeView(mExportEventButton);
                mExportEventButton = null;
            }

        });
    }

    private void addExportLogButton() {
        // Skips creation while a button is already attached.
        if(mExportEventButton != null) return;
        mActivity.runOnUiThread(() -> {
            mExportEventButton = new Button(mActivity);
            mExportEventButton.setText("Send Logs");

            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            ViewGroup vg = mActivity.getWindow().getDecorView()
                    .findViewById(android.R.id.content);
            RelativeLayout rl = new RelativeLayout(mActivity);
            rl.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // Half the screen wide and an eighth high, placed half a width from the left and a
            // quarter height from the top; on 1080x1920 that is 540x240 at offset (540, 480).
            RelativeLayout.LayoutParams rli = new RelativeLayout.LayoutParams(
                    width / 2, height / 8);
            rli.setMargins(width / 2, height / 4, 0, 0);

            mExportEventButton.setLayoutParams(rli);
            // Mostly transparent, so the app underneath stays visible.
            mExportEventButton.setAlpha((float) 0.2);

            mExportEventButton.setOnClickListener(view -> synchronizedShare(mActivity));

            // The full-size wrapper sits on top of the activity content so the button's margins
            // are measured from the screen's top-left.
            vg.addView(rl);
            rl.addView(mExportEventButton);
        });
    }

    public void writeEvent(String eventName, String agent, Map<String, Object> params) {
        // A null map becomes an empty object, so "eventParams" is always a JSON object.
        writeEvent(eventName, agent, params != null ? new JSONObject(params) : new JSONObject());
    }


    public void writeEvent(String eventName, String agent, JSONObject params) {
        // Events are dropped when exporting is disabled, including any written before init runs.
        if(!mIsEnabled) {
            return;
        }
        try {
            String timeStamp = new DateTime().toString(mDateFormatter);
            JSONObject eventLine = new JSONObject();
            eventLine.put("timeStamp", timeStamp);
            eventLine.put("agent", agent);
            eventLine.put("eventName", eventName);
            eventLine.put("eventParams", params);
            String message = eventLine.toString();
            Log.d(TAG, "writeEvent: " + message);
            // The queue exists only after an enabled init.
            if(mQueue != null) {
                mQueue.put(message);
            }
        } catch (InterruptedException | JSONException e) {
            Log.d(TAG, "writeEvent: " + e.getMessage());
        }
    }

}
