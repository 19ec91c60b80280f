/*
 * Narrows Android's activity lifecycle callbacks to the one activity given at construction and
 * passes its start, resume, pause, stop and destroy events to TTPAppLifeCycleMgr. After the
 * manager has handled a start, resume, stop or destroy, it also sends a matching message to
 * Unity's event system; a pause sends no message. Pause and resume events from any other activity
 * reach the manager, tagged with that activity's class name, only while an ad show listener is
 * registered. All other events from other activities are only logged.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/**
 * Handles messages from the Android system.
 */

public class TTPActivityLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks {

    /**
     * The resume constant is public because TTPCommunicationInterface.setup sends it directly.
     */
    private static final String ON_NATIVE_ANDROID_DESTROY = "OnNativeAndroidDestroy";
    public static final String ON_NATIVE_ANDROID_RESUME = "OnNativeAndroidResume";
    public static final String ON_NATIVE_ANDROID_START = "OnNativeAndroidStart";
    public static final String ON_NATIVE_ANDROID_STOP = "OnNativeAndroidStop";
    private static final String TAG = "TTPActivityLifecycleCallbacks";

    /**
     * The activity whose events drive the manager. Each callback compares against it with equals,
     * so events from other activities never reach the main lifecycle path.
     */
    private final Activity mActivity;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private final TTPUnityMessenger mUnityMessenger;

    public TTPActivityLifecycleCallbacks(Activity activity, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger unityMessenger) {
        mActivity = activity;
        mAppLifeCycleMgr = appLifeCycleMgr;
        mUnityMessenger = unityMessenger;
    }

    private void psdkUnitySendMessage(String method) {
        Log.d(TAG, "psdkUnitySendMessage::method=" + method);
        mUnityMessenger.unitySendMessagePsdkEventSystem(method);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated::activity=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            mAppLifeCycleMgr.onDestroy();
            psdkUnitySendMessage(ON_NATIVE_ANDROID_DESTROY);
        } else {
            Log.d(TAG, "onActivityDestroyed::ignoring");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            mAppLifeCycleMgr.onPaused();
        } else if (mAppLifeCycleMgr.isAdShowListenerRegistered()) {
            mAppLifeCycleMgr.onPaused(activity.getLocalClassName());
        } else {
            Log.d(TAG, "onActivityPaused::ignoring");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            // The manager runs first, so its state is already RUNNING and the session resume is
            // done before Unity gets OnNativeAndroidResume.
            mAppLifeCycleMgr.onResume();
            psdkUnitySendMessage(ON_NATIVE_ANDROID_RESUME);
        } else if (mAppLifeCycleMgr.isAdShowListenerRegistered()) {
            mAppLifeCycleMgr.onResume(activity.getLocalClassName());
        } else {
            Log.d(TAG, "onActivityResumed::ignoring");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState::activity=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            // getExtras returns null when the launching intent carries no extras, so onStart
            // listeners can receive a null bundle.
            Bundle bundle = activity.getIntent().getExtras();
            mAppLifeCycleMgr.onStart(bundle);
            psdkUnitySendMessage(ON_NATIVE_ANDROID_START);
        } else {
            Log.d(TAG, "onActivityStarted::ignoring");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            mAppLifeCycleMgr.onStop();
            psdkUnitySendMessage(ON_NATIVE_ANDROID_STOP);
        } else {
            Log.d(TAG, "onActivityStopped::ignoring");
        }
    }
}
