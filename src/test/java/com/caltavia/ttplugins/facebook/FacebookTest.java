package com.caltavia.ttplugins.facebook;

import com.caltavia.ttplugins.core.StartTest;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Test
    public void installedEventLoggedAtStart() throws Exception {
        AppEventsLogger.events.clear();
        StartTest.startAsUnity();
        assertEquals(Collections.singletonList("ttpFacebookInstalled"), AppEventsLogger.events);
    }
}
