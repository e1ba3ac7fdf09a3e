package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for Fabric's kit loader: it only logs the kits it is handed.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Starting kit " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
