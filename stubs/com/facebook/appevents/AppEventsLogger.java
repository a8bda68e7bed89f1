// Stand-in for Facebook's app events (an ads-measurement service): events go to the Android log only.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name) {
        Log.d("AppEventsLogger", name);
    }
}
