package com.larvalabs.photowall;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.larvalabs.photowall.photoservice.PhotoUpdateService;

/**
 * Asks before clearing the photo cache. Confirming deletes every cached photo, tells the
 * wallpaper to reload, and queues updates so the cache fills again.
 */
public class ClearCachePreference extends DialogPreference {

    public ClearCachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Photobase.get().clearAllPhotos();
            getContext().sendBroadcast(new Intent(IPC.PHOTO_CACHE_CLEARED_INTENT));
            PhotoUpdateService.queueAllUpdates(getContext());
        }
    }
}
