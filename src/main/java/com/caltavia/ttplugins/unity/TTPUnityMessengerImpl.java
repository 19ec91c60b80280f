/*
 * Sends messages into Unity through UnityPlayer.UnitySendMessage. General calls target the
 * TTPluginsGameObject object with a method name and payload, while event-system calls target
 * PsdkEventSystem with an empty payload. The constructor only logs and keeps none of its
 * arguments.
 */
package com.caltavia.ttplugins.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class TTPUnityMessengerImpl implements TTPUnityMessenger {

    private static final String TAG = "TTPUnityMessengerImpl";


    public TTPUnityMessengerImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config){
        Log.d(TAG,"UnityMessenger start.");
    }

    @Override
    public void unitySendMessage(String methodName, String message) {
        UnityPlayer.UnitySendMessage("TTPluginsGameObject", methodName, message);
    }

    @Override
    public void unitySendMessagePsdkEventSystem(String methodName) {
        UnityPlayer.UnitySendMessage("PsdkEventSystem", methodName, "");
    }
}
