/*
 * Checks that a start logs exactly one Facebook app event, ttpFacebookInstalled.
 */
package com.caltavia.ttplugins.facebook;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Test
    public void installedEventLoggedAtStart() throws Exception {
        // The event list outlives a single start, so it is emptied first to count only this
        // start's events.
        AppEventsLogger.events.clear();
        startAsUnity();
        assertEquals(Collections.singletonList("ttpFacebookInstalled"), AppEventsLogger.events);
    }
}
