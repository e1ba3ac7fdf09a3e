/*
 * Drives the gallery update end to end. Each test writes JPEGs into external storage, queues the
 * update through PhotoUpdateService, and lets Host run the started service and its handler. It
 * then checks what Photobase holds, the files in the cache folder and the broadcasts sent. The
 * last two tests work on PhotobaseImpl and PhotoRecord directly: trimming by date, reading a cache
 * folder back, and the record format.
 */
package com.larvalabs.photowall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;

import com.larvalabs.photowall.photoservice.PhotoUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery update, from the media store to the photo cache, and the cache's records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryUpdateTest {

    private Host host;
    private Application app;
    private AppSettings settings;
    /**
     * A folder outside the camera folder, which the folder setting must name before its photos are
     * cached.
     */
    private File otherFolder;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        // One red camera photo and one blue photo elsewhere, so a test can tell from the file name
        // which folder was cached.
        Host.writeJpeg(Host.cameraFolder(), "camera.jpg", 64, 48, Color.RED);
        otherFolder = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        Host.writeJpeg(otherFolder, "trip.jpg", 64, 48, Color.BLUE);
    }

    /** The file name of the one photo the cache holds. */
    private static String cachedPhoto() {
        // Fails unless exactly one photo is cached; the last part of its download URL is the
        // source file name.
        assertEquals(1, Photobase.get().getNumberOfCachedPhotos());
        return new File(Photobase.get().getRandomPhoto().getDownloadUrl()).getName();
    }

    private void runGalleryUpdate() {
        PhotoUpdateService.queueGalleryUpdate(app);
        // Queuing only starts the service; nothing runs until the host delivers it.
        host.deliverServices();
    }

    @Test
    public void theGalleryUpdateCachesCameraPhotosAndBroadcasts() {
        runGalleryUpdate();

        assertEquals("camera.jpg", cachedPhoto());
        PhotoRecord record = Photobase.get().getRandomPhoto();
        // The image is stored under the record's id in the app's external cache folder, with a
        // .dat file of the same id beside it.
        File image = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.larvalabs.photowallv3/cache/local/" + record.getId() + ".jpg");
        assertTrue(image.exists());
        assertTrue(new File(image.getParent(), record.getId() + ".dat").exists());
        // Width 64 is the source JPEG's, as this photo carries no orientation tag.
        assertEquals(64, record.getWidth());
        // The URI points into the media store, not at the file.
        assertTrue(record.getUri().startsWith("content://media/external/images/media/"));
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= IPC.PHOTOS_UPDATED_INTENT.equals(intent.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void outsideCameraOnlyTheChosenFoldersAreCachedAndNoneWithoutAChoice() {
        // With camera-only off and no folder chosen, nothing is cached, not even the camera photo.
        settings.getPrefs().edit().putBoolean(AppSettings.SETTING_CAMERA_PHOTOS_ONLY, false).commit();
        runGalleryUpdate();
        assertEquals(0, Photobase.get().getNumberOfCachedPhotos());

        // Choosing the trip folder caches its photo alone; the camera photo stays out because the
        // camera folder is not in the set.
        settings.getPrefs().edit().putString(AppSettings.SETTING_GALLERY_FOLDERSET, otherFolder.getPath()).commit();
        runGalleryUpdate();
        assertEquals("trip.jpg", cachedPhoto());
    }

    @Test
    public void aDisabledGalleryRunsNothing() {
        settings.getPrefs().edit().putBoolean(AppSettings.SETTING_GALLERY_PHOTOS_ENABLED, false).commit();

        runGalleryUpdate();

        assertEquals(0, Photobase.get().getNumberOfCachedPhotos());
        // A disabled gallery sends no broadcast at all, not even the update notice.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void photosAreStoredUprightByTheirExifOrientation() throws Exception {
        // Overwrites the camera photo from setUp under the same name, so it stays the only photo,
        // now tagged as turned 90 degrees.
        File sideways = Host.writeJpeg(Host.cameraFolder(), "camera.jpg", 64, 48, Color.RED);
        ExifInterface exif = new ExifInterface(sideways.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        runGalleryUpdate();

        PhotoRecord record = Photobase.get().getRandomPhoto();
        // Turned 90 degrees, the 64 x 48 source is stored as 48 x 64, and the cached bitmap has
        // the stored width too.
        assertEquals(48, record.getWidth());
        assertEquals(64, record.getHeight());
        assertEquals(48, Photobase.get().getBitmap(record).getWidth());
    }

    @Test
    public void theCacheKeepsTheNewestUpToItsSizeDeletesTheRestAndIsFoundAgain() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "cache-test");
        // A cache of size 2 in its own folder, apart from the app's Photobase.
        PhotobaseImpl cache = new PhotobaseImpl(2, dir, Photobase.PhotoType.LOCAL, settings);
        for (int i = 1; i <= 3; i++) {
            File photo = Host.writeJpeg(Host.cameraFolder(), "p" + i + ".jpg", 32, 32, Color.GREEN);
            // Dates are 1000, 2000 and 3000, so id1 is the oldest and is the one trimmed.
            cache.addPhoto("id" + i, "content://media/" + i, Photobase.PhotoType.LOCAL, photo.getPath(), i * 1000L,
                    null, null, null, "p" + i);
        }
        cache.trimPhotos(app);
        assertEquals(2, cache.getNumberOfCachedPhotos());
        assertFalse(cache.hasPhoto("id1"));

        File photo = Host.writeJpeg(Host.cameraFolder(), "p4.jpg", 32, 32, Color.GREEN);
        // id4 at 4000 makes id2 the oldest, so this trim drops id2.
        cache.addPhoto("id4", "content://media/4", Photobase.PhotoType.LOCAL, photo.getPath(), 4000L, null, null, null, "p4");
        cache.trimPhotos(app);
        // The files are deleted on the cache's own thread, while this one waits.
        for (int wait = 0; new File(dir, "id2.dat").exists() && wait < 100; wait++) {
            Thread.sleep(20);
        }

        assertEquals(2, cache.getNumberOfCachedPhotos());
        assertTrue(cache.hasPhoto("id4"));
        assertTrue(cache.hasPhoto("id3"));
        assertFalse(cache.hasPhoto("id2"));
        assertFalse(new File(dir, "id2.dat").exists());

        // A new cache over the same folder must find the two kept records from their files; the
        // titles are sorted so the check does not depend on the order getRandomPhotos returns.
        PhotobaseImpl reopened = new PhotobaseImpl(2, dir, Photobase.PhotoType.LOCAL, settings);
        List<String> titles = new ArrayList<String>();
        for (PhotoRecord found : reopened.getRandomPhotos(2)) {
            titles.add(found.getTitle());
        }
        java.util.Collections.sort(titles);
        assertEquals(Arrays.asList("p3", "p4"), titles);
    }

    @Test
    public void aRecordIsReadBackAsWrittenAndMayEndBeforeItsOptionalFields() throws Exception {
        // The album id is null, which must read back as null.
        PhotoRecord record = new PhotoRecord(Photobase.PhotoType.LOCAL, "7", "content://media/7", "/sdcard/7.jpg", 1234L,
                "A caption", null, "owner", "Title");
        record.setWidth(640);
        record.setHeight(480);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.write(new DataOutputStream(bytes));

        PhotoRecord read = new PhotoRecord("7", new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("content://media/7", read.getUri());
        assertEquals("/sdcard/7.jpg", read.getDownloadUrl());
        assertEquals(1234L, read.getDate());
        assertEquals(640, read.getWidth());
        assertEquals(480, read.getHeight());
        assertEquals("A caption", read.getCaption());
        assertEquals(Photobase.PhotoType.LOCAL, read.getType());
        assertNull(read.getAlbumId());
        assertEquals("owner", read.getOwnerId());
        assertEquals("Title", read.getTitle());

        // Cut off after the type: an older record without album (1 byte), owner and title (1 + 2 + 5 each).
        byte[] shorter = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 17);
        PhotoRecord old = new PhotoRecord("7", new DataInputStream(new java.io.ByteArrayInputStream(shorter)));
        assertEquals(Photobase.PhotoType.LOCAL, old.getType());
        assertEquals("A caption", old.getCaption());
        assertNull(old.getOwnerId());
        assertNull(old.getTitle());

        // Cut off before its type, a record is refused rather than read in part.
        byte[] broken = Arrays.copyOf(bytes.toByteArray(), 20);
        try {
            new PhotoRecord("7", new DataInputStream(new java.io.ByteArrayInputStream(broken)));
            // Reaching here means the broken record was read, which fails the test.
            fail();
        } catch (IOException expected) {
        }
    }
}
