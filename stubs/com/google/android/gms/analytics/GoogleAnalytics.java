// Stand-in for Play services' GoogleAnalytics (not served by a reachable registry; the analytics
// service is not rebuilt): it makes trackers whose hits are written to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /**
     * Ignores the context, unlike Play services, which initializes its instance from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read: nothing is sent anywhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
