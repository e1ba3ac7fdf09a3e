/*
 * Tests the settings activity, whose preference tree is built in code, and the effect of each
 * preference. setUp creates the Host and initializes the photo store with the app's settings
 * before any screen opens. find walks the whole tree, depth first, to look up preferences by
 * title. Tests then act through the real listeners or dialogs and check stored preferences, the
 * photo cache, alarms, broadcasts, and started services and activities. startedServiceActions is
 * called once before an action so the later call reports only what that action started.
 */
package com.larvalabs.photowall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.larvalabs.photowall.photoservice.PhotoUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The settings screen, built in code, and what each of its preferences does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private Host host;
    private Application app;
    private FacePaperSettings screen;

    @Before
    public void setUp() {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        // The store is initialized before the screen opens, because the cache tests read it
        // through Photobase.get.
        Photobase.init(new AppSettings(app));
    }

    private FacePaperSettings open() {
        screen = Robolectric.buildActivity(FacePaperSettings.class).setup().get();
        return screen;
    }

    /**
     * Looks up a preference by its displayed title anywhere in the tree; a missing title fails the
     * test with an AssertionError naming it.
     */
    private Preference find(String title) {
        for (Preference preference : all(screen.getPreferenceScreen())) {
            if (title.equals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
        }
        throw new AssertionError("No preference " + title);
    }

    /**
     * Depth first: each group comes before its own children, and nested groups are expanded
     * recursively.
     */
    private static List<Preference> all(PreferenceGroup group) {
        List<Preference> preferences = new ArrayList<Preference>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preferences.add(preference);
            if (preference instanceof PreferenceGroup) {
                preferences.addAll(all((PreferenceGroup) preference));
            }
        }
        return preferences;
    }

    /** Taps a dialog preference and confirms its dialog. */
    private static AlertDialog openDialog(Preference preference) {
        // Preference.onClick is protected, so it is called by reflection; the dialog it shows is
        // then the latest one.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a new value, as a tap on the preference does before storing it. */
    private static boolean change(Preference preference, Object value) {
        // Calls the change listener directly; its boolean result says whether the new value would
        // be kept, and nothing is written to the preference here.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void theScreenOpensWithEveryPreferenceAndTheVersion() {
        PreferenceScreen preferences = open().getPreferenceScreen();

        // Four top-level groups; the total of 18 counts those four plus the 6, 4, 1 and 3
        // preferences they hold.
        assertEquals(4, preferences.getPreferenceCount());
        assertEquals(4 + 6 + 4 + 1 + 3, all(preferences).size());
        assertEquals("1.0 (upgraded)", find("Version").getSummary().toString());
        // With external storage present the screen opens without a warning dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void withoutAnSdCardTheScreenWarns() {
        // Storage reported as removed makes the screen open with the "No SD card" dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        open();

        assertEquals("No SD card", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void choosingTwoFoldersStoresBothAndQueuesAGalleryUpdate() throws Exception {
        File trip = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        File home = new File(Environment.getExternalStorageDirectory(), "Pictures/Home");
        Host.writeJpeg(trip, "a.jpg", 8, 8, Color.RED);
        Host.writeJpeg(trip, "b.jpg", 8, 8, Color.RED);
        Host.writeJpeg(home, "c.jpg", 8, 8, Color.RED);
        open();
        // Clears the record of started services so the later check sees only what the folder
        // dialog starts.
        Host.startedServiceActions();

        AlertDialog dialog = openDialog(find("Folders"));
        // Checks list items 0 and 1; the stored set is expected in the order Trip, Home.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 1, 1);
        confirm(dialog);

        // Reads the raw stored string so the test can check the path is in the preference as well
        // as in the parsed set.
        String stored = new AppSettings(app).getPrefs().getString(AppSettings.SETTING_GALLERY_FOLDERSET, null);
        assertArrayEquals(new String[] {trip.getPath(), home.getPath()}, new AppSettings(app).getFolderSetToScan());
        assertTrue(stored.contains(trip.getPath()));
        assertTrue(Host.startedServiceActions().contains(PhotoUpdateService.ACTION_UPDATE_GALLERY));
    }

    @Test
    public void shareSendsTheAppsMessageThroughAChooser() {
        open();
        Preference share = find("Share Photo Wall");

        share.getOnPreferenceClickListener().onPreferenceClick(share);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Try Photo Wall", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.larvalabs.photowall"));
    }

    @Test
    public void clearCacheEmptiesTheCacheReloadsAndQueuesTheUpdate() throws Exception {
        Host.writeJpeg(Host.cameraFolder(), "a.jpg", 8, 8, Color.RED);
        PhotoUpdateService.queueGalleryUpdate(app);
        host.deliverServices();
        assertEquals(1, Photobase.get().getNumberOfCachedPhotos());
        open();

        Preference clear = find("Clear cache");
        // Cancelling the dialog leaves the one cached photo in place.
        openDialog(clear).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Photobase.get().getNumberOfCachedPhotos());

        confirm(openDialog(clear));

        assertEquals(0, Photobase.get().getNumberOfCachedPhotos());
        // The most recent broadcast must be the cache-cleared intent, sent once the cache is
        // emptied.
        assertEquals(IPC.PHOTO_CACHE_CLEARED_INTENT, shadowOf(app).getBroadcastIntents().get(
                shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertTrue(Host.startedServiceActions().contains(PhotoUpdateService.ACTION_UPDATE_GALLERY));
    }

    @Test
    public void frequencyGalleryUpdateNowAndSuggestActAtOnce() throws Exception {
        Host.writeJpeg(Host.cameraFolder(), "a.jpg", 8, 8, Color.RED);
        PhotoUpdateService.queueGalleryUpdate(app);
        host.deliverServices();
        open();

        // 7200000 ms is two hours; the new frequency reschedules the repeating alarm with that
        // interval.
        change(find("Update frequency"), "7200000");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(7200000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        Preference gallery = find("Gallery photos");
        // Turning gallery photos off is accepted, empties the cache and disables the camera-only
        // option that depends on it.
        assertTrue(change(gallery, false));
        assertEquals(0, Photobase.get().getNumberOfCachedPhotos());
        assertFalse(find("Camera photos only").isEnabled());

        // Clears earlier service starts, so the next started service is the one Update now
        // triggers.
        Host.startedServiceActions();
        Preference updateNow = find("Update now");
        updateNow.getOnPreferenceClickListener().onPreferenceClick(updateNow);
        assertEquals(PhotoUpdateService.ACTION_UPDATE_GALLERY, shadowOf(app).getNextStartedService().getAction());

        Preference suggest = find("Suggest a feature");
        suggest.getOnPreferenceClickListener().onPreferenceClick(suggest);
        // Suggest a feature opens a page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
