package com.crashlytics.android.answers;

import android.util.Log;

/**
 * STAND-IN for the Answers event service: it logs each event it is handed.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event " + event);
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "content view");
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "share");
    }
}
