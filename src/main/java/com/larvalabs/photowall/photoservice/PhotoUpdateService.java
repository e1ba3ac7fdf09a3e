/*
 * Runs photo refreshes off the main thread. Callers use the static queue methods, which start this
 * service with one action per source. onStartCommand checks whether that source is enabled, then
 * posts a matching message to a background HandlerThread unless one of that kind is already
 * waiting. The handler runs the gallery update against the shared Photobase, broadcasts the change
 * and trims the local cache. onBind returns null, so the service is driven only through start
 * intents.
 */
package com.larvalabs.photowall.photoservice;

import android.accounts.NetworkErrorException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.photowall.AppSettings;
import com.larvalabs.photowall.FacePaperSettings;
import com.larvalabs.photowall.IPC;
import com.larvalabs.photowall.Photobase;
import com.larvalabs.photowall.R;

/**
 * This service is the core dispatcher for updating the photos in the photobase.
 */
public class PhotoUpdateService extends Service {

    /**
     * Intent actions, one per source; onStartCommand maps each one to a handler message code.
     */
    public static final String ACTION_UPDATE_FACEBOOK = "com.larvalabs.UPDATE_FACEBOOK";
    public static final String ACTION_UPDATE_GALLERY = "com.larvalabs.UPDATE_GALLERY";
    public static final String ACTION_UPDATE_PICASA = "com.larvalabs.UPDATE_PICASA";
    public static final String ACTION_UPDATE_INSTAGRAM = "com.larvalabs.UPDATE_INSTAGRAM";

    /**
     * Bound to the background thread's looper in onCreate, so posted updates run there one at a
     * time, in the order they were posted.
     */
    private Handler updateHandler;
    /**
     * Shared Photobase instance, fetched in onCreate and used by the handler thread.
     */
    private Photobase photobase;

    /**
     * Queues all four sources; onStartCommand filters each by its own setting, so disabled sources
     * are dropped there.
     */
    public static void queueAllUpdates(Context context) {
        queueGalleryUpdate(context);
        queueFacebookUpdate(context);
        queuePicasaUpdate(context);
        queueInstagramUpdate(context);
    }

    public static void queueGalleryUpdate(Context context) {
        queueUpdate(context, ACTION_UPDATE_GALLERY);
    }

    public static void queueFacebookUpdate(Context context) {
        queueUpdate(context, ACTION_UPDATE_FACEBOOK);
    }

    public static void queuePicasaUpdate(Context context) {
        queueUpdate(context, ACTION_UPDATE_PICASA);
    }

    public static void queueInstagramUpdate(Context context) {
        queueUpdate(context, ACTION_UPDATE_INSTAGRAM);
    }

    /**
     * Explicit intent to this service. startService creates the service on first use and delivers
     * the action to onStartCommand.
     */
    private static void queueUpdate(Context context, String actionType) {
        Intent updateIntent = new Intent(context, PhotoUpdateService.class);
        updateIntent.setAction(actionType);
        context.startService(updateIntent);
    }

    @Override
    public void onCreate() {
        HandlerThread updateThread = new HandlerThread("Photo update thread");
        updateThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler can take
        // messages as soon as it is built.
        updateHandler = new UpdateHandler(updateThread.getLooper(), new AppSettings(this));
        // Background priority so we do not interfere with UI or other foreground processes.
        Process.setThreadPriority(updateThread.getThreadId(), Process.THREAD_PRIORITY_BACKGROUND);
        Photobase.init(new AppSettings(this)); // Ensure there is an instance available.
        photobase = Photobase.get();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unknown action falls through every branch and does
        // nothing.
        if (intent != null) {
            AppSettings settings =  new AppSettings(this);
            if (ACTION_UPDATE_FACEBOOK.equals(intent.getAction())) {
                if (!settings.isFacebookPhotosEnabled()) {
                    Util.debug("Facebook photos disabled in settings, not running facebook update.");
                } else {
                    Util.debug("Posting facebook update to handler in service.");
                    // hasMessages sees only messages still waiting. A new update can therefore be
                    // queued while one of the same kind is running, but two can never be waiting
                    // at once.
                    if (!updateHandler.hasMessages(UpdateHandler.WHAT_FACEBOOK)) {
                        updateHandler.sendEmptyMessage(UpdateHandler.WHAT_FACEBOOK);
                    } else {
                        Util.debug("Not running Facebook update because one is already pending.");
                    }
                }
            } else if (ACTION_UPDATE_GALLERY.equals(intent.getAction())) {
                if (!settings.isGalleryPhotosEnabled()) {
                    Util.debug("Gallery photos disabled in settings, not running gallery scan.");
                } else {
                    Util.debug("Triggering new gallery image update");
                    if (!updateHandler.hasMessages(UpdateHandler.WHAT_GALLERY)) {
                        updateHandler.sendEmptyMessage(UpdateHandler.WHAT_GALLERY);
                    } else {
                        Util.debug("Not running Gallery update because one is already pending.");
                    }

                }
            } else if (ACTION_UPDATE_PICASA.equals(intent.getAction())) {
                if (!settings.isPicasaPhotosEnabled()) {
                    Util.debug("Picasa photos disabled in settings, not running picasa update.");
                } else {
                    Util.debug("Posting picasa update to handler in service.");
                    if (!updateHandler.hasMessages(UpdateHandler.WHAT_PICASA)) {
                        updateHandler.sendEmptyMessage(UpdateHandler.WHAT_PICASA);
                    } else {
                        Util.debug("Not running Picasa update because one is already pending.");
                    }
                }
            } else if (ACTION_UPDATE_INSTAGRAM.equals(intent.getAction())) {
                if (!settings.isInstagramPhotosEnabled()) {
                    Util.debug("Instagram photos disabled in settings, not running update.");
                } else {
                    Util.debug("Posting instagram update to handler in service.");
                    if (!updateHandler.hasMessages(UpdateHandler.WHAT_INSTAGRAM)) {
                        updateHandler.sendEmptyMessage(UpdateHandler.WHAT_INSTAGRAM);
                    } else {
                        Util.debug("Not running Instagram update because one is already pending.");
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the last update time for a source type. A zero or negative value re-stores the
     * existing time, so the earlier value stays in place.
     */
    private static void setLastUpdate(Context context, long updateTimeMillis, String type) {
        AppSettings settings = new AppSettings(context);
        if (updateTimeMillis <= 0) {
            updateTimeMillis = settings.getLastUpdated(type); // Re-set the last updated time.
        }
        settings.setLastUpdated(type, updateTimeMillis);
    }

    /**
     * Carries no extras; receivers only learn that photos changed.
     */
    public static void broadcastPhotosUpdated(Context context) {
        Intent intent = new Intent(IPC.PHOTOS_UPDATED_INTENT);
        context.sendBroadcast(intent);
    }

    public static void broadcastCacheTrimmed(Context context) {
        Intent intent = new Intent(IPC.PHOTO_CACHE_TRIMMED_INTENT);
        context.sendBroadcast(intent);
    }

    /**
     * Builds a notification from a custom status bar layout. It uses id 0, so each new one
     * replaces any earlier one from this method.
     */
    private static void showErrorNotification(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.statusbar);
        updateViews.setImageViewResource(R.id.icon, android.R.drawable.stat_notify_error);
        updateViews.setTextViewText(R.id.title, context.getString(R.string.title_short) + " error");
        updateViews.setTextViewText(R.id.description, "Failed to retrieve photos from facebook.");
        Notification status = new Notification();
        status.contentView = updateViews;
        // Auto-cancel removes the notification once the user taps it.
        status.flags = status.flags | Notification.FLAG_AUTO_CANCEL;
        status.icon = android.R.drawable.stat_sys_warning; // TODO create icons for different states, perhaps show network icon over main one
        // Tapping opens FacePaperSettings. Request code 0 and flags 0 mean repeated calls return
        // the matching existing PendingIntent.
        status.contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, FacePaperSettings.class), 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nm.notify(0, status);
    }


    private class UpdateHandler extends Handler {

        /**
         * Message codes; onStartCommand tests these with hasMessages so that duplicates are not
         * queued.
         */
        public static final int WHAT_FACEBOOK = 1;
        public static final int WHAT_GALLERY = 2;
        public static final int WHAT_PICASA = 3;
        public static final int WHAT_INSTAGRAM = 4;
        /**
         * Created once in onCreate and reused for every message this handler processes.
         */
        private AppSettings settings;

        private UpdateHandler(Looper looper, AppSettings settings) {
            super(looper);
            this.settings = settings;
        }

        @Override
        public void handleMessage(Message msg) {
            Util.debug("Posting an update: " + msg.what);
            // Only gallery updates are handled here; other sources are ignored.
            if (msg.what == WHAT_GALLERY) {
                // The source type is checked again when the message runs, in addition to the check
                // made when it was queued.
                if (!settings.isSourceTypeEnabled(Photobase.PhotoType.LOCAL)) {
                    Util.debug("Not triggering gallery scan because photo type is disabled.");
                } else {
                    try {
                        Util.debug("Entering the gallery loop: " + msg.what);
                        GalleryPhotoSource gps = new GalleryPhotoSource();
                        gps.updateWithLatestPhotos(PhotoUpdateService.this, photobase);
                        // Sent only when the update completes without throwing.
                        broadcastPhotosUpdated(PhotoUpdateService.this);
                    } catch (AuthException e) {
                        Log.e(Constants.TAG_BASE, e.getMessage(), e);
                    } catch (NetworkErrorException e) {
                        Log.e(Constants.TAG_BASE, e.getMessage(), e);
                    } finally {
                        // Trims local photos after every attempt, including failed ones, whenever
                        // the source type is enabled.
                        photobase.trimPhotos(PhotoUpdateService.this, Photobase.PhotoType.LOCAL);
                    }
                }
            }

        }
    }
}
