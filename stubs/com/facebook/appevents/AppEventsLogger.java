// Stand-in for the Facebook SDK app events (com.facebook.appevents), which need Facebook's servers: events
// are dropped.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context, String applicationId) {
    }

    public void logEvent(String eventName, Bundle parameters) {
    }
}
