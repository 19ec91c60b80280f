/*
 * Robolectric tests for push notifications: a push delivered to TTPMessagingService and then used
 * to launch the player activity, and the FCM token reaching callbacks and listeners. The messaging
 * service's companion holds a cached token and a token listener list. setUp resets both before
 * each test, so no earlier test's state reaches this one. Messages sent to Unity are read back
 * through the harness.
 */
package com.caltavia.ttplugins.pushnotifications;

import android.content.Intent;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.PushNotifications;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Jobs 27 and 28: an app opened from a push, and the FCM token. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    @Before
    public void setUp() {
        TTPMessagingService.Companion.setCachedToken("");
        TTPMessagingService.Companion.getTokenListeners().clear();
    }

    /** FCM delivering a message to the app's messaging service. */
    private static void fcmDelivers(Intent intent) {
        // Creating the service and starting it with the intent hands it the message as FCM
        // delivery would.
        Robolectric.buildService(TTPMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void openingFromAPushTellsUnity() throws Exception {
        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("google.message_id", "m-1")
                .putExtra("gcm.notification.title", "Daily gift")
                .putExtra("reward", "gems");
        // The launch intent below carries only the message ID, so the title and data Unity gets
        // must come from this delivered push.
        fcmDelivers(push);

        // The notification's tap starts the player activity with the message id.
        startAsUnity(new Intent().putExtra("google.message_id", "m-1"));

        // Unity gets the title at the top level and the push's data extras, including its message
        // ID, under "data".
        JSONObject used = new JSONObject(unityMessage("OnPushNotificationUsed"));
        assertEquals("Daily gift", used.getString("title"));
        assertEquals("gems", used.getJSONObject("data").getString("reward"));
        assertEquals("m-1", used.getJSONObject("data").getString("google.message_id"));

        // The same launch intent is not reported twice.
        com.unity3d.player.UnityPlayer.messages.clear();
        TTPServiceManager manager = com.caltavia.ttplugins.core.TTPCommunicationInterface.getInstance().getServiceManager();
        // Processing the same launch extras again must send nothing.
        manager.getPushNotificationsService().processOnStart(manager.getActivity().getIntent().getExtras());
        assertNull(unityMessage("OnPushNotificationUsed"));
    }

    @Test
    public void fcmTokenReachesCallbacksAndListeners() throws Exception {
        PushNotifications push = startAsUnity().getPushNotificationsService();
        // getResult needs the task already complete.
        String firebaseToken = FirebaseMessaging.getInstance().getToken().getResult();
        List<String> got = new CopyOnWriteArrayList<>();

        push.fetchFCMToken(got::add);
        push.addTokenListener(got::add);
        idle();
        // After idle, the fetch callback and the new listener each hold the current token: two
        // entries.
        assertEquals(List.of(firebaseToken, firebaseToken), got);

        // FCM hands the service a new token: the listener hears it and later fetches get it at once.
        fcmDelivers(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "new-token"));
        push.fetchFCMToken(got::add);
        // Delivering the new token reached the listener, and the next fetch answers with it
        // without waiting.
        assertEquals(List.of(firebaseToken, firebaseToken, "new-token", "new-token"), got);
        assertFalse(got.contains(""));
    }
}
