package com.larvalabs.photowall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.photowall.photoservice.GalleryPhotoSource;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Stores photos fetched by the photo services, and keeps track of what photos are no longer needed and can be deleted
 * due to falling out of the cache.
 * <p/>
 * File deletions run in a background thread.
 *
 */
public class PhotobaseImpl {

    private static final Random RANDOM = new Random();

    /** Debugging tag. */
    private static final String TAG = "Photowall-Photobase";

    /** Version of the on-disk database. */
    private static final String DATABASE_VERSION = "v2";

    /** Image file extension used when stored on SD card. */
    private static final String EXT_IMG = ".jpg";

    /** Metadata file extension used when stored on SD card. */
    private static final String EXT_METADATA = ".dat";

    /** Target image size used to compute the decode sample size. */
    private static final int MAX_IMAGE_SIZE = 480;

    /** Maximum number of photos to keep in the cache. */
    private int maxSize;

    /** If SD card is available, files are stored here. */
    private File path;
    /** The type of photo that is stored in this instance. */
    private Photobase.PhotoType type;
    /** Settings for the application. */
    private AppSettings settings;

    /** Holds the full list of {@link PhotoRecord}s saved on the SD card in memory. */
    private ArrayList<PhotoRecord> photos;
    /**
     * Holds the list of new {@link PhotoRecord}s until they are processed. This is kept separate from the photos
     * variable to account for synchronization issues.
     */
    private ArrayList<PhotoRecord> newPhotos;

    /** The random ordering of photo indices. */
    private int[] indices = null;

    /** Current position in the random ordering. */
    private int pos = 0;

    /** A background thread used for cleaning up the photo cache. */
    private ProcessingThread backgroundThread = new ProcessingThread();

    /** Generates a random permutation of the provided size. */
    private static int[] createRandomOrdering(int n) {
        // Fisher-Yates shuffle: position i swaps with a random index in [i, n), so every
        // permutation is equally likely. For example, with n = 3, i = 0 picks r from 0..2 and i =
        // 1 picks from 1..2. An n of 0 returns an empty array.
        int temp;
        final int[] ordering = new int[n];
        for (int i = 0; i < n; i++) {
            ordering[i] = i;
        }
        for (int i = 0; i < n; i++) {
            final int r = RANDOM.nextInt(n - i) + i;
            temp = ordering[i];
            ordering[i] = ordering[r];
            ordering[r] = temp;
        }
        return ordering;
    }

    /**
     * Creates a new instance.
     *
     * @param newMaxSize      The maximum number of photos to hold in this instance.
     * @param newPath         Where the images and metadata will be stored.
     * @param newType         The type of photo stored in this instance.
     * @param newSourceConfig The application settings.
     */
    public PhotobaseImpl(int newMaxSize, File newPath, Photobase.PhotoType newType, AppSettings newSourceConfig) {
        Util.debug(TAG, "Initializing new Photobase with max size " + newMaxSize + " and cache dir '" + newPath + "'.");
        this.maxSize = newMaxSize;
        this.path = newPath;
        this.type = newType;
        this.settings = newSourceConfig;
        // A failed mkdirs is only logged and construction goes on; scan then sees no files.
        if (!path.exists() && !path.mkdirs()) {
            Util.debug(TAG, "ERROR: Unable to create cache directory!");
        }
        // The .nomedia marker keeps the Android media scanner from indexing cached images.
        // createNewFile returns false rather than throwing when the file already exists, so
        // building this object again is harmless.
        final File nomedia = new File(path, ".nomedia");
        try {
            nomedia.createNewFile();
        } catch (IOException e) {
            Util.debug(TAG, "Couldn't create .nomedia file.");
            e.printStackTrace();
        }
        newPhotos = new ArrayList<PhotoRecord>();
        photos = scan();
    }

    /** Gets the type of photo this instance stores. */
    public Photobase.PhotoType getType() {
        return type;
    }

    /**
     * Scans the cache directory for images that have a metadata file and loads their records.
     */
    private ArrayList<PhotoRecord> scan() {
        // Scan never touches the pending records.
        ArrayList<PhotoRecord> scannedPhotos;
        // A disabled type gets an empty list without reading the directory, and any files for it
        // stay on disk.
        if (settings.isSourceTypeEnabled(type)) {
            scannedPhotos = new ArrayList<PhotoRecord>();

            final File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only .jpg files are considered. The id is the name up to the last dot, so
                    // "a.b.jpg" gives "a.b".
                    if (file.getName().endsWith(EXT_IMG)) {
                        String id = file.getName();
                        final int split = id.lastIndexOf('.');
                        if (split != -1) {
                            id = id.substring(0, split);
                        }
                        final File metadataFile = getMetadataFile(id);
                        // An image with no metadata is skipped and left on disk.
                        if (!metadataFile.exists()) {
                            Util.debug(TAG, "Problem: found image file but no associated metadata file: '" + metadataFile + "'.");
                        } else {
                            // We have both the image and its metadata on SD card. The file is
                            // closed after reading, and an unreadable record is skipped.
                            try (DataInputStream dataInput = new DataInputStream(new FileInputStream(metadataFile))) {
                                PhotoRecord newRecord = new PhotoRecord(id, dataInput);
                                scannedPhotos.add(newRecord);
                            } catch (IOException e) {
                                Util.debug(TAG, "Error, couldn't open metadata file '" + metadataFile + "'.");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                Util.debug(TAG, "No files found-- SD card not mounted?");
            }
        } else {
            Util.debug(TAG, "Type " + type + " not enabled in settings, not folder scan and returning empty list.");
            scannedPhotos = new ArrayList<PhotoRecord>();
        }
        return scannedPhotos;
    }

    /** Returns a random set of photo records from the photobase. */
    public synchronized List<PhotoRecord> getRandomPhotos(int n) {
        ArrayList<PhotoRecord> photos = new ArrayList<PhotoRecord>(n);
        for (int i = 0; i < n; i++) {
            photos.add(getRandomPhoto());
        }
        return photos;
    }

    /** Returns a random photo record from the photobase. */
    public synchronized PhotoRecord getRandomPhoto() {
        PhotoRecord photo = null;
        if (Util.isSdPresent()) {
            // Only a size change is detected. A new list of the same size keeps the old ordering
            // and its position.
            if (indices == null || pos == indices.length || indices.length != photos.size()) {
                // Ordering is missing, used up, or out of date with the photo list.
                Util.debug(TAG, "Recreating permuted indices for " + type.getName());
                indices = createRandomOrdering(photos.size());
                pos = 0;
            }
            // An empty list yields null instead of indexing into a zero-length ordering.
            if (indices.length != 0) {
                photo = photos.get(indices[pos]);
                Util.debug(TAG, "Next random photo at index: " + indices[pos] + " of " + photos.size());
                pos++;
            }
        }
        return photo;
    }

    /** Records a new photo. */
    public void addPhoto(String id, String uri, Photobase.PhotoType type, String downloadUrl, long date, String caption, String albumId, String ownerId, String title) {
        Util.debug(TAG, "Adding photo record: " + id + ": '" + downloadUrl + "'.");
        PhotoRecord photo = new PhotoRecord(type, id, uri, downloadUrl, date, caption, albumId, ownerId, title);
        newPhotos.add(photo);
    }

    /** Checks to see if a photo has been stored. */
    public synchronized boolean hasPhoto(String pid) {
        final File imageFile = getImageFile(pid);
        return imageFile.exists();
    }

    /** Rebuilds the photo records and removes outdated photos. */
    public int trimPhotos(Context context) {
        GalleryPhotoSource gps = new GalleryPhotoSource();
        // Merge the current photos into the new ones.
        synchronized (this) {
            newPhotos.addAll(photos);
        }

        // Sort photo records.
        Collections.sort(newPhotos);

        // Now we're ready to store the best photos we got. We take a maximum of maxSize
        // photos from the photos fetched.
        int maxCacheSize = Math.min(newPhotos.size(), maxSize);
        int successfulProcessed = 0;
        int i = 0;
        final ArrayList<PhotoRecord> failedPhotos = new ArrayList<PhotoRecord>();
        // Failures don't count toward maxSize, so more candidates are tried. With maxSize 10 and 2
        // failures, up to 12 records are examined.
        while (successfulProcessed < maxSize && i < newPhotos.size()) {
            PhotoRecord photo = newPhotos.get(i);
            File imageFile = getImageFile(photo.getId());

            // An existing image counts as a success without fetching it again or rewriting its
            // metadata.
            if (!imageFile.exists()) {
                int newWidth = 0;
                int newHeight = 0;
                // Don't have this photo yet, fetch it.
                try { // In case photo isn't there or something happened trying to get it.
                    // Only LOCAL photos are fetched. Other types are logged and neither counted
                    // nor marked failed, so they stay in the list.
                    if (photo.getType() == Photobase.PhotoType.LOCAL) {
                        // Both streams are closed whether or not the copy succeeds.
                        try (InputStream in = gps.getPhotoData(photo);
                             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile))) {
                            Util.copy(in, bufferedOutputStream);
                        }
                        // Store image size metadata.
                        final BitmapFactory.Options dbo = new BitmapFactory.Options();
                        dbo.inInputShareable = true;
                        // A bounds-only decode reads the dimensions without allocating pixels.
                        dbo.inJustDecodeBounds = true;
                        dbo.inPurgeable = true;
                        BitmapFactory.decodeFile(imageFile.getPath(), dbo);
                        newWidth = dbo.outWidth;
                        newHeight = dbo.outHeight;

                        // Update photo width/height and push the updated photo record to the file.
                        photo.setWidth(newWidth);
                        photo.setHeight(newHeight);
                        // Metadata is written after the image. scan loads only images that have a
                        // metadata file, so an interruption before this point leaves an image that
                        // scan skips.
                        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(getMetadataFile(photo.getId())))) {
                            photo.write(dataOutputStream);
                        }

                        final Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(photo.getDate());

                        final String caption = photo.getCaption();
                        Util.debug(TAG, "Saved photo of type " + photo.getType() + "'" + photo.getId() + "' with dimensions (" + newWidth + ", " + newHeight + "), date " + c.getTime() + " and " +
                                (caption == null ? "no caption." : "caption '" + caption + "'."));
                        // Mark this photo as successfully processed.
                        successfulProcessed++;
                    } else {
                        // Not a recognized photo.
                        Util.debug(TAG, "Photo source DOES NOT MATCH LOCAL/FACEBOOK/PICASA");
                    }
                } catch (Exception e) {
                    // Couldn't get image data for some reason-- remove this one from the storage.
                    Util.error(TAG, "Failed to get image data for '" + photo.getId() + "'.", e);
                    // Any exception, including one after a partial copy, sends this record to
                    // trimList, which deletes both of its files.
                    failedPhotos.add(photo);
                }
            } else {
                // If there is already an image for the selected id, consider it successful.
                successfulProcessed++;
            }
            i++;
        }
        Util.debug(TAG, "Successfully processed " + successfulProcessed + " after attempting to process " + i);

        Util.debug(TAG, "Number of failed downloads: " + failedPhotos.size() + ", removing from newPhotos size " + newPhotos.size());
        // Remove all of the failed downloads and add the rest to the cached photos list.
        newPhotos.removeAll(failedPhotos);

        // These photos all need to be removed from the cache. Photos beyond maxSize are added below.
        final List<PhotoRecord> trimList = new ArrayList<PhotoRecord>();
        trimList.addAll(failedPhotos);

        // Trim down to max size.
        Util.debug(TAG, "Now have " + newPhotos.size() + " photos for type " + type.getName());
        // Everything past index maxSize is trimmed. With 15 remaining records and maxSize 10, the
        // last 5 go.
        if (newPhotos.size() > maxSize) {
            trimList.addAll(newPhotos.subList(maxSize, newPhotos.size()));
            Util.debug(TAG, "Removing " + trimList.size() + " photos from current list and photobase.");
            newPhotos.removeAll(trimList);
        }
        // The list is swapped under the lock so readers never see it half-built. The size change
        // makes getRandomPhoto rebuild its ordering.
        synchronized (this) {
            // Setup the new list of photos for use.
            photos = newPhotos;
            newPhotos = new ArrayList<PhotoRecord>();
        }

        if (trimList.size() > 0) {
            Util.debug(TAG, "Scheduling the deletion of " + trimList.size() + " photos from cache.");
            // Deletion runs off the caller, on a list that no other code changes after this point.
            backgroundThread.post(new Runnable() {
                public void run() {
                    doCacheTrim(trimList);
                }
            });
        }
        return trimList.size();
    }

    /** Deletes de-referenced photo files. This is run asynchronously. */
    private void doCacheTrim(List<PhotoRecord> trimList) {
        for (PhotoRecord photo : trimList) {
            {
                final File file = getImageFile(photo.getId());
                if (file.exists()) {
                    Util.debug(TAG, "Asynchronously deleting photo '" + photo.getId() + "'.");
                    file.delete();
                }
            }
            {
                final File metadata = getMetadataFile(photo.getId());
                if (metadata.exists()) {
                    Util.debug(TAG, "Asynchronously deleting metadata '" + photo.getId() + "'.");
                    metadata.delete();
                }
            }
        }
        Util.debug(TAG, "Finished asynchronously deleting files.");
    }

    /** Gets the number of photos currently in this instance. */
    public synchronized int getNumberOfCachedPhotos() {
        return photos.size();
    }

    /** Removes all photos of the given type from the cache. */
    public synchronized void clearPhotosOfType(Photobase.PhotoType type) {
        final ArrayList<PhotoRecord> trimList = new ArrayList<PhotoRecord>();
        final Iterator<PhotoRecord> it = photos.iterator();
        while (it.hasNext()) {
            PhotoRecord photoRecord = it.next();
            if (photoRecord.getType() == type) {
                trimList.add(photoRecord);
                it.remove();
            }
        }
        Util.debug(TAG, "Removed " + trimList.size() + " photos of type '" + type + "', now asynchronously deleting...");
        backgroundThread.post(new Runnable() {
            public void run() {
                doCacheTrim(trimList);
            }
        });
    }

    /** Removes all photos from the cache. Deletes are issued in the background. */
    public synchronized void clearAllPhotos() {
        // The copy is taken before clear so the deletion task keeps its own list.
        final ArrayList<PhotoRecord> trimList = new ArrayList<PhotoRecord>(photos);
        photos.clear();
        backgroundThread.post(new Runnable() {
            public void run() {
                doCacheTrim(trimList);
            }
        });
    }

    /** Refreshes internal storage. */
    public void rescanPhotos() {
        // The scan runs outside the lock; only the assignment is synchronized, and pending records
        // are untouched.
        final ArrayList<PhotoRecord> scannedPhotos = scan();
        synchronized (this) {
            photos = scannedPhotos;
        }
    }

    /** Gets a bitmap from disk for the given photo record. */
    public Bitmap getBitmap(PhotoRecord record) {
        // Returns null when no SD card is present.
        return !Util.isSdPresent() ? null : getBitmap(record.getId());
    }

    public Bitmap getBitmap(String id) {
        Bitmap bitmap;
        try {
            final BitmapFactory.Options dbo = new BitmapFactory.Options();
            dbo.inInputShareable = true;
            dbo.inJustDecodeBounds = true;
            dbo.inPurgeable = true;
            final String path = getImageFile(id).getPath();

            BitmapFactory.decodeFile(path, dbo);
            // The sample size is the smaller of the two ratios, floored, and at least 1. For
            // example, 2000x1500 gives min(4, 3) = 3, and any side under 480 gives 1.
            int sampleSize = Math.max(1, Math.min(dbo.outWidth / MAX_IMAGE_SIZE, dbo.outHeight / MAX_IMAGE_SIZE));
            dbo.inJustDecodeBounds = false;
            dbo.inSampleSize = sampleSize;

            // Only OutOfMemoryError is caught; a file that can't be decoded returns whatever
            // decodeFile gives.
            bitmap = BitmapFactory.decodeFile(path, dbo);
        } catch (OutOfMemoryError e) {
            // Not enough memory to decode; give up on this bitmap.
            Log.w(Constants.TAG_BASE, "OutOfMemoryError trying to load bitmap in PhotobaseImpl.getBitmap(), returning null.");
            bitmap = null;
        }
        return bitmap;
    }

    /** Gets the image file for a photo id. */
    public File getImageFile(String id) {
        return new File(path, id + EXT_IMG);
    }

    /** Gets the metadata file for a photo id. */
    private File getMetadataFile(String id) {
        return new File(path, id + EXT_METADATA);
    }

    /** A simple processing thread, started with the instance that owns it. */
    private static class ProcessingThread extends Thread {
        Handler handler; // bound to this thread once run has prepared its looper

        ProcessingThread() {
            start();
        }

        public void run() {
            Looper.prepare(); // sets up the message loop for this thread
            synchronized (this) {
                handler = new Handler();
                notifyAll();
            }
            Looper.loop(); // Blocks until the looper quits
        }

        /** Waits, if need be, until the thread's looper is ready. */
        synchronized void post(Runnable runnable) {
            boolean wasInterrupted = false;
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    wasInterrupted = true;
                }
            }
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
            handler.post(runnable);
        }

        void quit() {
            handler.getLooper().quit();
        }
    }
}
