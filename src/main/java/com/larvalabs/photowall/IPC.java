/*
 * Action strings for broadcasts saying the photo cache was cleared, trimmed or moved to another
 * storage type, or that the photo database changed.
 */
package com.larvalabs.photowall;

/**
 * Intents used for communication within the app.
 */
public class IPC {

    public static final String PHOTO_CACHE_CLEARED_INTENT = "com.larvalabs.facewall.cachecleared";
    public static final String PHOTO_CACHE_STORAGE_TYPE_CHANGE = "com.larvalabs.facewall.storagetypechange";
    public static final String PHOTO_CACHE_TRIMMED_INTENT = "com.larvalabs.facewall.cachetrimmed";
    public static final String PHOTOS_UPDATED_INTENT = "com.larvalabs.facewall.photodbupdate";
    
}
