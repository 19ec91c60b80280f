/*
 * Buffers analytics events per className in memory and spills them to numbered JSON array files,
 * named like className_N.json, under an analytics folder in the app's cache directory. Of the
 * public methods, clean, flush, populate, save and storeEvent each submit their work to one
 * single-thread executor, so the Internal methods that touch mEvents, mEventCounter and the files
 * run one at a time in submission order. In the foreground, events gather in memory and are
 * written when 300 build up or when the lifecycle listener calls save. Once the app is stopped,
 * each event is appended straight to the newest file. flush reloads the files and replays one
 * agent's events through its logEvent before calling flushIsDone.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches analytics events per agent in memory and in JSON files under the cache directory.
 */
public class EventStorage {
    private static final String TAG = EventStorage.class.getName();

    /**
     * One limit with two uses: the total buffered across all classNames that triggers
     * saveInternal, and the largest number of events saveInternal puts in one file.
     */
    protected final static int EVENT_COUNT_LIMIT = 300;

    protected final static String PSDK_STORAGE_NAME = "name";

    protected final static String PSDK_STORAGE_EVENT_DATA = "eventData";
    protected final static String FILE_POSTFIX = ".json";
    /**
     * Saves on pause, resume and stop; stop sets mInBackground and resume clears it, which
     * switches storeEventInternal between appending to disk at once and buffering in memory.
     */
    private TTPAppLifeCycleMgr.Listener mDelegate = new AppLifeCycleOptionalListener() {
        @Override
        public void onPaused() {
            Log.d(TAG, "EventStorage onPaused");
            save();
        }


        @Override
        public void onResume(TTPSessionMgr.SessionState state) {
            save();
            synchronized (this) {
                mInBackground = false;
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "EventStorage onStop");
            save();
            synchronized (this) {
                mInBackground = true;
            }
        }
    };
    protected TTPAppInfo mAppInfo;
    protected ExecutorService mExecutionPool;
    protected String mCacheDir;
    protected boolean mInBackground;

    public EventStorage(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
        mExecutionPool = Executors.newSingleThreadExecutor();
        // Resolved once at construction, so mAppInfo must already hold an activity; every file
        // path is this prefix plus a bare file name.
        mCacheDir = getCacheDir() + "/ttplugins/analytics/";
        mInBackground = false;
        mFileUtils = new TTPFileUtils();
    }

    protected TTPFileUtils mFileUtils;

    protected int mEventCounter = 0;

    /**
     * Events are kept in HashSets, so the order written to files need not match arrival order.
     */
    protected Map<String, Set<JSONObject>> mEvents = new HashMap<>();

    public String assembleFileName(String className, int i) {
        StringBuilder buf = new StringBuilder();
        // For example, className Agent and i 3 give Agent_3.json.
        buf.append(className).append("_").append(i).append(FILE_POSTFIX);
        return buf.toString();
    }


    public void clean(final String className) {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                cleanInternal(className);
            }
        });
    }

    protected void cleanInternal(String className) {
        // Removes the in-memory set and every cached file whose name contains className anywhere
        // in it.
        if (mEvents.containsKey(className)) {
            mEvents.remove(className);
        }
        File[] fList = mFileUtils.listFiles(mCacheDir);
        if (fList.length > 0) {
            for (File file : fList) {
                if (file.getName().contains(className)) {
                    mFileUtils.removeFile(mCacheDir + file.getName());
                }
            }
        }

    }

    public void flush(final TTPAnalyticsAgent analyticsAgent) {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                flushInternal(analyticsAgent);

            }
        });
    }

    protected void flushInternal(TTPAnalyticsAgent analyticsAgent) {
        // Loads and deletes the files of every className into mEvents first, so the saveInternal
        // call below writes all other classNames' events back to fresh files while this agent's
        // set has been emptied.
        populateInternal();

        if (mEvents.containsKey(analyticsAgent.getName())) {
            for (JSONObject eventJson : mEvents.get(analyticsAgent.getName())) {

                // optJSONObject yields null when the event was stored without eventData.
                analyticsAgent.logEvent(eventJson.optString(PSDK_STORAGE_NAME), eventJson.optJSONObject(PSDK_STORAGE_EVENT_DATA), false, false);
            }
            mEvents.get(analyticsAgent.getName()).clear();

        }
        saveInternal();

        analyticsAgent.flushIsDone();
    }

    protected String getCacheDir() {
        // Uses external cache storage and falls back to internal cache when that returns null.
        File cacheDir = mAppInfo.getActivity().getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = mAppInfo.getActivity().getCacheDir();
        }
        Log.d(TAG, "getCacheDir:cacheDir=" + cacheDir);
        return cacheDir.toString();
    }

    public TTPAppLifeCycleMgr.Listener getDelegate() {
        return mDelegate;
    }

    protected int getFileCount(String className) {
        int count = 0;
        File[] fList = mFileUtils.listFiles(mCacheDir);
        if (fList != null) {
            for (File file : fList) {
                String name = file.getName();
                if (name.startsWith(className)) {
                    // Takes the text between the first underscore and the first dot as the index
                    // and keeps the largest, e.g. Agent_1.json and Agent_4.json give 4; with no
                    // matching file the result is 0.
                    String fileIdx = name.substring(name.indexOf('_') + 1, name.indexOf('.'));
                    int idx = Integer.valueOf(fileIdx);

                    if (count < idx) {
                        count = idx;
                    }
                }

            }
        }
        return count;
    }

    protected String getFromFile(String fileName) {
        String filepath = mCacheDir + fileName;
        String ret = mFileUtils.getStringFromFile(filepath);
        // Reading also deletes the file, so the caller must write the contents back if they are to
        // persist.
        mFileUtils.removeFile(filepath);
        return ret;
    }

    protected void instantSave(String className, JSONObject event) {
        JSONArray jsonArray;
        try {
            // Targets the highest-numbered file for this className: its contents are read and
            // removed, the event is appended, and the array is written back under the same index.
            int fileIdx = getFileCount(className);
            String old = getFromFile(assembleFileName(className, fileIdx));
            if (old != null) {
                jsonArray = new JSONArray(old);
            } else {
                jsonArray = new JSONArray();
            }
            jsonArray.put(event);
            saveToFile(className, fileIdx, jsonArray.toString());
        } catch (JSONException e) {
            Log.e(TAG, "failed to instantly save event - " + event.toString() + ". exception - " + e.getMessage());
        }
    }

    public boolean isInBackground() {
        return mInBackground;
    }

    public void populate() {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                populateInternal();
            }
        });
    }

    protected void populateInternal() {
        File[] fList = mFileUtils.listFiles(mCacheDir);
        if (fList == null) {
            return;
        }
        JSONArray eventJsonArray = null;
        if (fList.length > 0) {
            try {
                for (File file : fList) {
                    String filename = file.getName();
                    // The className is everything before the first underscore, e.g. Agent from
                    // Agent_2.json.
                    String className = filename.substring(0, filename.indexOf('_'));
                    String old = getFromFile(file.getName());
                    if (old != null) {
                    Set<JSONObject> events = new HashSet<JSONObject>();
                    eventJsonArray = new JSONArray(old);
                    for (int i = 0; i < eventJsonArray.length(); i++) {
                        JSONObject json = eventJsonArray.getJSONObject(i);
                        if (json != null) {
                            events.add(json);
                        }
                    }

                        // Merges into any set already in memory, so buffered and loaded events end
                        // up together.
                        if (mEvents.get(className) != null) {
                            mEvents.get(className).addAll(events);
                        } else {
                            mEvents.put(className, events);
                        }


                    }

                }

                for (Set<JSONObject> events : mEvents.values()) {
                    mEventCounter += events.size();
                }

            } catch (JSONException e) {
                // A JSON error ends the load early; files not yet reached stay on disk.
                e.printStackTrace();
            }
        }

    }

    public void save() {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                saveInternal();
            }
        });
    }

    protected void saveInternal() {
        int fileIdx;
        for (String className : mEvents.keySet()) {
            Set<JSONObject> events = mEvents.get(className);
            int eventCount = 0;
            JSONArray jsonArray = new JSONArray();
            // New files start one above the current highest index, so existing files are not
            // overwritten, e.g. with Agent_2.json present, 650 events become Agent_3 and Agent_4
            // with 300 each and Agent_5 with 50.
            fileIdx = getFileCount(className) + 1;
            for (JSONObject event : events) {
                jsonArray.put(event);
                eventCount++;
                if (eventCount >= EVENT_COUNT_LIMIT) {
                    saveToFile(className, fileIdx++, jsonArray.toString());
                    eventCount = 0;
                    jsonArray = new JSONArray();
                }
            }
            // Writes the remainder; an empty set writes no file.
            if (jsonArray.length() > 0) {
                saveToFile(className, fileIdx, jsonArray.toString());
            }
        }

        // All buffered events are now on disk, so the buffer and the counter both restart at zero.
        mEvents.clear();
        mEventCounter = 0;
    }

    protected boolean saveToFile(String className, int fileIdx, String msg) {
        return saveToFile(assembleFileName(className, fileIdx), msg);

    }

    protected boolean saveToFile(String filename, String msg) {
        // Creates the cache folder on demand before each write.
        mFileUtils.makeDir(mCacheDir);
        return mFileUtils.saveStringToFile(mCacheDir + filename, msg);
    }

    public void storeEvent(final String className, final String name, final JSONObject eventData) {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                storeEventInternal(className, name, eventData);
            }
        });

    }

    protected void storeEventInternal(String className, String name, JSONObject eventData) {
        try {
            JSONObject json = new JSONObject();
            json.put(PSDK_STORAGE_NAME, name);
            // eventData is optional; without it the stored object has only the name key.
            if (eventData != null) {
                json.put(PSDK_STORAGE_EVENT_DATA, eventData);
            }
            boolean inBackground;
            synchronized (this) {
                inBackground = mInBackground;
            }
            // When backgrounded, each event is appended to disk at once; otherwise it is buffered,
            // and once the total across all classNames reaches 300, everything in memory is
            // written.
            if (inBackground) {
                instantSave(className, json);
            } else {
                Set<JSONObject> events;
                if (mEvents.get(className) == null) {
                    events = new HashSet<JSONObject>();
                    mEvents.put(className, events);
                } else {
                    events = mEvents.get(className);
                }
                events.add(json);
                mEventCounter++;
                if (mEventCounter >= EVENT_COUNT_LIMIT) {
                    saveInternal();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create and store event - " + name + ". exception - " + e.getMessage());
        }
    }
}
