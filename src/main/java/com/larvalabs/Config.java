package com.larvalabs;

import java.util.Date;

/**
 * Global config.
 */
public class Config {

    /**
     * Verbose logging.
     */
    public static final boolean VERBOSE = false;

    /**
     * General debugging.
     */
    public static final boolean DEBUG = true;

    /**
     * Compile-time constant, like the flags above: branches guarded by it are fixed when the app
     * is built, not at runtime.
     */
    public static final boolean BETA_MODE = false;

    public static final boolean SHOW_ADS = false;
    
    /**
     * Expiry date of the free version.
     */
    public static final long EXPIRY_DATE = Date.parse("31 Dec 2012 23:59:00 EST"); 

    /**
     * How many ads to show before refreshing.
     */
    public static final int AD_REFRESH_RATE = 5;
    
    /**
     * The chance of showing an Upgrade panel in the free version after each photo display.
     */
    public static float FREE_VERSION_SHOW_FULL_VERSION_FREQUENCY = 0.01f;

    /**
     * Number of photos to query account for.
     */
    public static final int NUMBER_OF_PHOTOS_TO_QUERY = 200;

    /**
     * For testing, set to true to get static images.
     */
    public static final boolean TESTING_STATIC = false;

    /**
     * For testing, set to true to make the icon appear all the time.
     */
    public static final boolean TESTING_OVERRIDE_ICON_TOUCH = false;

    /**
     * Maximum number of photos to store in the cache database.
     */
    public static int CACHE_MAX_PHOTOS = 100;
    
    /**
     * Unlike the flags above, these are not final, so any code can reassign them at runtime and
     * readers see the current value.
     */
    public static String UPGRADE_PKG_NAME = "com.larvalabs.photowall.unlock";
    public static String UPGRADE_ACTIVITY_NAME = "com.larvalabs.photowall.unlock.Unlocker";
}
