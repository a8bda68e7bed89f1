// Replacement for the tracking library's Tracker (not served): writes to the Android log.
package com.tracking.core;

import android.util.Log;

public class Tracker {
    public static void log(String message) {
        log("Tracker", message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
