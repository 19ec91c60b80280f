/*
 * Gives Unity one singleton entry point into the native plugin layer. setup finds the activity
 * that is currently resumed by reading the framework's internal activity records through
 * reflection. On the first call where such an activity is found, it creates and sets up a
 * TTPServiceManager. Every successful call then replays a resume: it calls the app lifecycle
 * manager's onResume and sends OnNativeAndroidResume to Unity. getServiceManager and
 * getPackageInfo only show a manager after a successful setup.
 */
package com.caltavia.ttplugins.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

public class TTPCommunicationInterface {
    private static final String TAG = "TTPCommunicationInterface";

    /**
     * Built eagerly when the class loads. The constructor is private, so all callers share this
     * one instance.
     */
    private static final TTPCommunicationInterface INSTANCE = new TTPCommunicationInterface();

    private TTPServiceManager mServiceManager;

    private static final String[] testModeBundleIds = new String[] {
            "com.tabtaleint.uptaiap",
            "com.tabtaleint.ttplugins",
            "com.sunstorm.ttplugins",
            "com.sunstorm.uptaiap"};

    private TTPCommunicationInterface() {}

    public static TTPCommunicationInterface getInstance(){
        return INSTANCE;
    }

    /**
     * Reads ActivityThread's private mActivities map by reflection, because the public SDK has no
     * call that returns the current activity.
     */
    public static Activity getRunningActivity() {
        Activity activity = null;
        try {
            @SuppressLint("PrivateApi") Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // Returns the first record whose paused flag is false and stops there. When every
                // record is paused, the result is null.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            Log.d(TAG, "getActivity::error=" + e.getMessage());
        }

        return activity;
    }

    /**
     * Exact package-name match against the fixed list. Any other package name runs in normal mode.
     */
    private boolean isTestMode(Activity activity){
        if (Arrays.asList(testModeBundleIds).contains(activity.getPackageName()))
            return true;
        return false;
    }

    public String getPackageInfo(){
        if(mServiceManager != null){
            return mServiceManager.getPackageInfo();
        }
        else
            return "Service Manager Null";
    }

    public TTPServiceManager getServiceManager() {
        return mServiceManager;
    }

    public void setup(){
        Log.d(TAG, "setup::");

        Activity unityActivity = TTPCommunicationInterface.getRunningActivity();

        // When no activity is found, setup returns early. mServiceManager stays null, so
        // getPackageInfo keeps returning "Service Manager Null".
        if (unityActivity == null) {
            Log.e(TAG, "setup::failed to get running activity");
            return;
        }

        // The manager is created and set up only once. Later setup calls reuse it and keep the
        // test-mode flag from the first call.
        if (mServiceManager == null) {
            mServiceManager = new TTPServiceManager();
            mServiceManager.setup(unityActivity, isTestMode(unityActivity));
        }

        // Runs on every successful setup, even when the manager already existed. Each call
        // therefore increments the manager's background counter and sets its state to RUNNING.
        mServiceManager.getAppLifeCycleMgr().onResume();

        TTPUnityMessenger unityMessenger = mServiceManager.getUnityMessenger();

        if (unityMessenger != null) {
            unityMessenger.unitySendMessagePsdkEventSystem(TTPActivityLifecycleCallbacks.ON_NATIVE_ANDROID_RESUME);
        }
    }
}
