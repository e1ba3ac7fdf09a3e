package com.google.android.apps.analytics;

import android.util.Log;

/**
 * STAND-IN for Google Analytics' tracker: it logs the page views it is handed.
 */
public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackPageView(String page) {
        Log.i("Analytics", "page view " + page);
    }
}
