package com.larvalabs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Logging, storage, version and alarm helpers shared by the app.
 */
public class Util {

    /**
     * Debug lines are written only while Config.DEBUG is on.
     */
    public static void debug(String message) {
        debug(Constants.TAG_BASE, message);
    }

    public static void debug(String tag, String message) {
        if (Config.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void error(String message) {
        Log.e(Constants.TAG_BASE, message);
    }

    public static void error(String message, Throwable t) {
        error(Constants.TAG_BASE, message, t);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * True when external storage is mounted, which the photo cache lives on.
     */
    public static boolean isSdPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies every byte of in to out; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The package's version name, or an empty string when the package is not installed.
     */
    public static String getVersionNumber(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            error("Package not found: " + packageName, e);
            return "";
        }
    }

    /**
     * Broadcasts the intent first after firstDelayMillis and then every intervalMillis. An alarm
     * set before for the same intent is replaced.
     */
    public static void scheduleRepeatingAlarm(Context context, long firstDelayMillis, long intervalMillis, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + firstDelayMillis,
                intervalMillis, pendingIntent);
    }

    /**
     * Whether the named activity of the named package is installed.
     */
    public static boolean appExists(Context context, String packageName, String activityName) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(packageName, activityName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
