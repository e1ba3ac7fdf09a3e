package com.crashlytics.android;

/**
 * STAND-IN for the Crashlytics crash-reporting kit: it reports nothing; Fabric logs that it started.
 */
public class Crashlytics {
}
