package com.caltavia.ttplugins.core;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Unity's start: the player activity runs, then C# calls setup() on the singleton. */
    public static TTPServiceManager startAsUnity() throws Exception {
        Field field = TTPCommunicationInterface.class.getDeclaredField("mServiceManager");
        field.setAccessible(true);
        field.set(TTPCommunicationInterface.getInstance(), null);
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        TTPCommunicationInterface.getInstance().setup();
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    @Before
    public void setUp() throws Exception {
        startAsUnity();
    }

    @Test
    public void setupRegistersTheCoreAndTellsUnity() {
        assertNotNull(TTPCommunicationInterface.getInstance().getServiceManager().getSessionMgr());
        assertTrue(UnityPlayer.messages.contains("PsdkEventSystem.OnNativeAndroidResume()"));
        // no remote config module in the build: an empty update is sent
        assertTrue(UnityPlayer.messages.contains("TTPluginsGameObject.OnRemoteConfigUpdate()"));
        assertTrue(TTPCommunicationInterface.getInstance().getPackageInfo().contains("Service -  TTPServiceManager"));
    }
}
