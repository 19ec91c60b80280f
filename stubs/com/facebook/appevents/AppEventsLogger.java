// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core, not served
// here), called members only: each logged event is kept in `events`.
package com.facebook.appevents;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    /** Every event name logged so far. */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        events.add(eventName);
    }
}
