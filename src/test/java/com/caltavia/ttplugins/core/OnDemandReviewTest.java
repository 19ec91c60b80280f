package com.caltavia.ttplugins.core;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnDemandReviewTest {

    /** Job 10: without the Play Store the install fails with its error code; shipped bundles are read. */
    @Test
    public void onDemandResources() throws Exception {
        TTPOnDemandResources resources = startAsUnity().getOnDemandResources();
        resources.installBundle("levels");
        // -14: PLAY_STORE_NOT_FOUND, from the Play feature-delivery package
        assertTrue(waitFor(10, () -> "{\"bundleName\":\"levels\", \"errorCode\":-14}".equals(unityMessage("OnODRFailed"))));
        assertFalse(resources.isBundleInstalled("levels"));
        // The install failed, but the data still comes from the bundle shipped with the app.
        assertTrue(new String(resources.getBundleData("levels"), StandardCharsets.UTF_8).startsWith("{\"bundle\":\"levels\""));
        // An unknown bundle gives null, not an empty array.
        assertNull(resources.getBundleData("missing"));
    }

    /** Job 11: the in-app review can't run without the Play Store, so the store page opens. */
    @Test
    public void inAppReviewFallsBackToTheStore() throws Exception {
        startAsUnity().ShowInAppReview();
        // Peek leaves the intent queued, so the wait does not consume the one read below.
        assertTrue(waitFor(10, () -> shadowOf(activity.get()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.calnorex.bombevolution", intent.getDataString());
    }
}
