/*
 * Turns a received broadcast into a call to PhotoUpdateService.queueAllUpdates with the given
 * context. Because runUpdate is static, the same queuing can also be started directly without a
 * broadcast.
 */
package com.larvalabs.photowall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.Util;
import com.larvalabs.photowall.photoservice.PhotoUpdateService;

/** Responds to system alarms to start the update process. */
public class SystemAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Util.debug("Received system alarm update request.");

        runUpdate(context);
    }

    /** Queues all photo updates. */
    public static void runUpdate(Context context) {
        Util.debug("Starting the photo update service for all updates.");

        PhotoUpdateService.queueAllUpdates(context);
    }
}
