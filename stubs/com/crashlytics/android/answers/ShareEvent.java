package com.crashlytics.android.answers;

/**
 * STAND-IN for an Answers share event.
 */
public class ShareEvent {
}
