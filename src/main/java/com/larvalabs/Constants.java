/*
 * Holds app-wide constants: the base logcat tag, the four layout identifiers, a preference key for
 * the latest photo time and the update interval.
 */
package com.larvalabs;

public class Constants {

    /**
     * Base tag String to use for logging to logcat.
     */
    public static final String TAG_BASE = "PhotoWall";

    public static final String BUGSENSE_KEY = "YOUR_BUGSENSE_KEY";

    public static final String LAYOUT_POLAROID = "polaroid";
    public static final String LAYOUT_WALL = "wall";
    public static final String LAYOUT_PUZZLE = "puzzle";
    public static final String LAYOUT_FADE = "fade";

    /**
     * 60 * 60 gives 3600 seconds, that is one hour.
     */
    public static final int UPDATE_FREQUENCY_SECS = 60 * 60;

    public static final String PREF_LATEST_PHOTO = "LatestPhotoTime";
}
