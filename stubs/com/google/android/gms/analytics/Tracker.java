// Stand-in for Play services' analytics Tracker (not served by a reachable registry; the analytics
// service is not rebuilt): send writes each hit, with the tracker's fields, to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker extends g {
    public static final String LOG_TAG = "Analytics";

    /** Exception reporting on or off. */
    public void c(boolean enableExceptionReporting) {
        fields.put("&exr", String.valueOf(enableExceptionReporting));
    }

    /** Screen name of the following hits. */
    public void a(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<>(fields);
        all.putAll(hit);
        // Hits are only written to the log here, whereas the library's Tracker queues each hit to
        // be sent to Google Analytics.
        Log.i(LOG_TAG, all.toString());
    }
}
