package com.crashlytics.android.answers;

/**
 * STAND-IN for an Answers content-view event.
 */
public class ContentViewEvent {
}
