// Stand-in for the Google Analytics tracker (the analytics service is not available here): it logs
// every hit it is sent, and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private String screenName;

    /**
     * Public here, while real trackers come from GoogleAnalytics.newTracker.
     */
    public Tracker() {
    }

    /** Hits sent afterwards are logged under this screen. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "screen " + screenName + ": " + hit);
    }
}
