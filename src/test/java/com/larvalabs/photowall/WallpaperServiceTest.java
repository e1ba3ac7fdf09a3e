/*
 * Robolectric tests that drive the wallpaper service and its engine through the Host helper, with
 * native graphics and shadowed surface holder and engine classes. Each test starts from setUp's
 * wall layout and checks one behaviour. Those behaviours are the crash-reporting start, what
 * service creation schedules and registers, what the alarm receiver starts, how update and
 * cache-clear broadcasts set the renderer's reload flags, and when a tap on the wall opens
 * PhotoViewActivity.
 */
package com.larvalabs.photowall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.larvalabs.photowall.photoservice.PhotoUpdateService;

import com.larvalabs.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The wallpaper service: its start, its alarm, its broadcasts and the taps on its engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.ShadowSurfaceHolder.class, Host.ShadowEngine.class})
public class WallpaperServiceTest {

    private Host host;
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        // Each test starts in the wall layout, so the tap tests hit a grid tile at (10, 10).
        settings.setLayoutType(Constants.LAYOUT_WALL);
    }

    @Test
    public void applicationStartStartsCrashReporting() {
        boolean started = false;
        // The Fabric stub logs "Starting kit <class name>" under this tag for each kit it is
        // handed, so a message naming Crashlytics shows the application passed that kit when
        // Robolectric created it before the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fabric")) {
            started |= item.msg.contains("Crashlytics");
        }
        assertTrue(started);
    }

    @Test
    public void startWithAnEmptyCacheScansTheGalleryAndSchedulesTheAlarmAndRegistersReceivers() {
        // Only onCreate runs here. No photo has been written, so the cache is empty and the
        // service is expected to ask for a gallery scan.
        Robolectric.buildService(FacePaperService.class).create();

        assertTrue(Host.startedServiceActions().contains(PhotoUpdateService.ACTION_UPDATE_GALLERY));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // No update frequency is set in these prefs, and the alarm repeats at the HOUR interval.
        assertEquals(AppSettings.UpdateFrequency.HOUR.getUpdateMillis(), alarm.getIntervalMs());
        // The alarm's PendingIntent wraps an intent aimed at SystemAlarmReceiver.
        assertEquals(SystemAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Set<String> actions = new HashSet<String>();
        // Actions are pooled from every registered filter, so the check holds whichever receiver
        // carries which action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.getIntentFilter().countActions(); i++) {
                actions.add(wrapper.getIntentFilter().getAction(i));
            }
        }
        assertTrue(actions.contains(IPC.PHOTOS_UPDATED_INTENT));
        assertTrue(actions.contains(IPC.PHOTO_CACHE_CLEARED_INTENT));
        assertTrue(actions.contains(Intent.ACTION_MEDIA_EJECT));
        assertTrue(actions.contains(Intent.ACTION_MEDIA_MOUNTED));
    }

    @Test
    public void theAlarmQueuesAllUpdatesAndOnlyTheGalleryRuns() throws Exception {
        // The media store stub lists this 64x48 JPEG as the only image on the emulated storage.
        Host.writeJpeg(Host.cameraFolder(), "a.jpg", 64, 48, Color.RED);

        new SystemAlarmReceiver().onReceive(app, new Intent("ReplaceWithConstant"));

        Set<String> actions = new HashSet<String>();
        // The shadow records start intents without running them. The set ignores their order and
        // any repeats.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            actions.add(intent.getAction());
        }
        assertEquals(new HashSet<String>(Arrays.asList(PhotoUpdateService.ACTION_UPDATE_GALLERY,
                PhotoUpdateService.ACTION_UPDATE_FACEBOOK, PhotoUpdateService.ACTION_UPDATE_PICASA,
                PhotoUpdateService.ACTION_UPDATE_INSTAGRAM)), actions);
        // Once the queued starts run, exactly one photo is cached: the JPEG written above.
        host.deliverServices();
        assertEquals(1, Photobase.get().getNumberOfCachedPhotos());
    }

    @Test
    public void aPhotoUpdateReloadsWithoutReshuffleAndAClearedCacheWithIt() {
        host.startWallpaper(480, 800);
        FacePaperRenderer renderer = host.renderer();

        app.sendBroadcast(new Intent(IPC.PHOTOS_UPDATED_INTENT));
        // Broadcasts go to receivers only when the main looper runs, so the flags are read after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(renderer.mReloadBeforeNextDraw);
        assertFalse(renderer.mReloadWithShuffle);

        // A cleared cache must also reshuffle, unlike the plain update above.
        app.sendBroadcast(new Intent(IPC.PHOTO_CACHE_CLEARED_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(renderer.mReloadWithShuffle);
    }

    private FacePaperService.FacePaperEngine wallWithPhotos() throws Exception {
        Host.writeJpeg(Host.cameraFolder(), "a.jpg", 64, 48, Color.RED);
        // The interval is stored as a string, as the prefs keep it.
        settings.getPrefs().edit().putString(AppSettings.SETTING_ANIMATION_ITVL, "20000").commit();
        FacePaperService.FacePaperEngine engine = host.startWallpaper(480, 800);
        // Drops any activity started while the wallpaper came up, so the next started activity can
        // only come from the tap.
        shadowOf(app).clearNextStartedActivities();
        return engine;
    }

    @Test
    public void aSingleTapOpensThePhotoWhenDoubleTapIsOff() throws Exception {
        FacePaperService.FacePaperEngine engine = wallWithPhotos();
        // The setting is changed after the engine has started, so the tap must read it when it
        // happens.
        settings.getPrefs().edit().putBoolean(AppSettings.SETTING_DOUBLE_TAP, false).commit();

        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The photo came from the gallery, so the record is LOCAL.
        PhotoRecord record = (PhotoRecord) viewer.getSerializableExtra(PhotoViewActivity.INTENT_EXTRA_PHOTO_RECORD);
        assertEquals(Photobase.PhotoType.LOCAL, record.getType());
    }

    @Test
    public void inDoubleTapModeOnlyADoubleTapOpensThePhoto() throws Exception {
        FacePaperService.FacePaperEngine engine = wallWithPhotos();
        settings.getPrefs().edit().putBoolean(AppSettings.SETTING_DOUBLE_TAP, true).commit();

        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);
        // In double-tap mode a single tap command opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Two down/up pairs at the same point. The second down comes 100 ms after the first up
        // (t+50 to t+150), which the engine must take as one double tap.
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void aLoadingTileOpensNothing() {
        // No JPEG is written here, so the tile under (10, 10) has no photo record to open.
        settings.getPrefs().edit().putBoolean(AppSettings.SETTING_DOUBLE_TAP, false).commit();
        FacePaperService.FacePaperEngine engine = host.startWallpaper(480, 800);
        shadowOf(app).clearNextStartedActivities();

        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
