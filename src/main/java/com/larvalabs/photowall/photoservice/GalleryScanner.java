package com.larvalabs.photowall.photoservice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.larvalabs.Constants;
import com.larvalabs.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Snapshot of the device's JPEG images, read once from MediaStore in the constructor. Later
 * changes to the gallery need a new instance.
 */
public class GalleryScanner {

    /**
     * Matched anywhere in the path, case-insensitively, because paths are upper-cased before the
     * check.
     */
    private static final String CAMERA_ONLY_PREFIX = "/DCIM/";

    private Context context;
    private HashMap<String,PhotoFolder> folders = new HashMap<String,PhotoFolder>();
    private ArrayList<PhotoEntry> photosByDate = new ArrayList<PhotoEntry>();

    /**
     * A failed query is logged and leaves the scanner empty instead of throwing. A bad row is
     * skipped on its own.
     */
    public GalleryScanner(Context context) {
        this.context = context;
        Cursor imagecursor = null;
        try {
            // Find all image files on the phone.
            String[] columns = {BaseColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_TAKEN };
            ContentResolver cr = context.getContentResolver();

            Util.debug("About to query: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Sorted by descending _ID, so photosByDate follows insertion order, not DATE_TAKEN.
            imagecursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media._ID + " desc");

            // A null cursor throws here and is handled below as a provider failure.
            Util.debug("Image cursor has count " + imagecursor.getCount());

            for (imagecursor.moveToFirst(); !imagecursor.isAfterLast(); imagecursor.moveToNext()) {

                try {
                    String imageId = imagecursor.getString(imagecursor.getColumnIndex(BaseColumns._ID));
                    String path = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String title = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                    long dateTaken = imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

                    // Only .jpg and .jpeg files are kept, judged by extension. A null DATA path
                    // throws, which skips the row.
                    if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
                        photosByDate.add(new PhotoEntry(title, imageId, path, dateTaken));

                        File imgFile = new File(path);
                        // Folder counts are keyed on the parent directory path.
                        String folderPath = imgFile.getParent();
                        PhotoFolder folder = folders.get(folderPath);
                        if (folder == null) {
                            folder = new PhotoFolder(folderPath, 0);
                        }
                        folder.photoCount++;
                        folders.put(folderPath, folder);
                    }
                } catch (Exception e) {
                    Util.error("Error processing image file, skipping but continuing to process other images.", e);
                }
            }
        } catch (Exception t) {
            Util.error("Error when trying to contact gallery content provider, postponing update.", t);
        } finally {
            if (imagecursor != null) {
                imagecursor.close();
            }
        }
    }

    /**
     * Returns a fresh list of folders sorted by descending photo count.
     */
    public List<PhotoFolder> getTopPhotoFolders() {
        ArrayList<PhotoFolder> folderList = new ArrayList<PhotoFolder>(folders.values());
        Collections.sort(folderList);
        return folderList;
    }

    public ArrayList<PhotoEntry> getPhotosByDate() {
        // Returns the live list, not a copy, so a caller's changes affect later selections.
        return photosByDate;
    }


    /**
     * This function utilizes a random distribution over all photos to limit to the max number of photos while giving
     * a random sample.
     *
     * @param maxCount The maximum number of photos to return.
     * @param cameraOnly  If true, then only photos from the camera DCIM folder will be scanned.  If false, then only photos
     *                    in the given "folders" array will be scanned.
     * @param folders An array of fully qualified paths to scan.
     * @return An ArrayList of photo entries that represent the subsection of photos that was randomly selected from the
     * scanning process.
     */
    public ArrayList<PhotoEntry> getPhotosRandomly(int maxCount, boolean cameraOnly, String[] folders) {
        // Outside camera-only mode, the folder list alone decides matches. With no folders,
        // nothing could match.
        if (!cameraOnly && (folders == null || folders.length == 0)) {
            // Fast exit.
            Log.w(Constants.TAG_BASE, "Fast fail: not limited to camera folder, but no folders selected, no photos will be scanned.");
            return new ArrayList<PhotoEntry>();
        }

        Random rand = new Random();
        ArrayList<PhotoEntry> selectedPhotos = new ArrayList<PhotoEntry>();
        int totalCount = 0;
        for (int i = 0; i < photosByDate.size(); i++) {
            PhotoEntry entry = photosByDate.get(i);
            boolean pathMatches = false;
            if (!cameraOnly) {
                for (String folder : folders) {
                    Util.debug("=== Entry path: " + entry.path);
                    if (entry.path.startsWith(folder + File.separator)) {
                        pathMatches = true;
                        break;
                    }
                }
            } else {
                if (entry.path.toUpperCase().contains(CAMERA_ONLY_PREFIX)) {
                    pathMatches = true;
                }
            }
            if (pathMatches) {
                totalCount++;
                // With maxCount 0 or less, nothing is ever added and the result is empty.
                if (selectedPhotos.size() < maxCount) {
                    // Haven't scanned enough yet, just add them to the array as we get them.
                    selectedPhotos.add(entry);
                } else {
                    // We have enough, so the probability of adding them to the array is inversely proportional
                    // to the number we've seen.
                    int value = (int) (rand.nextDouble() * totalCount);
                    // This is reservoir sampling. The n-th match takes a random slot with
                    // probability maxCount/n, so every match ends up selected with equal chance.
                    // For example, with maxCount 100 the 400th match is kept 1 time in 4. The
                    // order of the result is not random.
                    if (value < maxCount) {
                        selectedPhotos.set(value, entry);
                    }
                }
            }
        }
        return selectedPhotos;
    }

    /**
     * @param maxCount The maximum number of photos to return.
     * @param cameraOnly  If true, then only photos from the camera DCIM folder will be scanned.  If false, then only photos
     *                    in the given "folders" array will be scanned.
     * @param folders An array of fully qualified paths to scan.
     * @return An ArrayList of photo entries that represent the subsection of photos that was selected by
     * iterating over all photos in the order they were scanned.
     */
    public ArrayList<PhotoEntry> getPhotosByDate(int maxCount, boolean cameraOnly, String[] folders) {
        // Takes the first maxCount matches in photosByDate order, so the highest ids come first.
        if (!cameraOnly && (folders == null || folders.length == 0)) {
            // Fast exit.
            Log.w(Constants.TAG_BASE, "Fast fail: not limited to camera folder, but no folders selected, no photos will be scanned.");
            return new ArrayList<PhotoEntry>();
        }

        ArrayList<PhotoEntry> selectedPhotos = new ArrayList<PhotoEntry>();
        for (int i = 0; i < photosByDate.size(); i++) {
            PhotoEntry entry = photosByDate.get(i);
            // Checked before matching so the list never exceeds maxCount. A maxCount of 0 yields
            // an empty list.
            if (selectedPhotos.size() >= maxCount) {
                break;
            }
            if (!cameraOnly) {
                for (String folder : folders) {
                    Util.debug("=== Entry path: " + entry.path);
                    if (entry.path.startsWith(folder + File.separator)) {
                        selectedPhotos.add(entry);
                        break;
                    }
                }
            } else {
                if (entry.path.toUpperCase().contains(CAMERA_ONLY_PREFIX)) {
                    selectedPhotos.add(entry);
                }
            }
        }
        return selectedPhotos;
    }

    /**
     * Ordered by descending photoCount. This ordering is not consistent with equals, which stays
     * identity.
     */
    public static class PhotoFolder implements Comparable<PhotoFolder> {

        public String path;
        public int photoCount;

        public PhotoFolder(String path, int photoCount) {
            this.path = path;
            this.photoCount = photoCount;
        }

        public int compareTo(PhotoFolder photoFolder) {
            // Negated so larger counts sort first. Comparing 12 with 3 gives -1, so the 12-photo
            // folder comes first.
            return (-1) * Integer.valueOf(photoCount).compareTo(Integer.valueOf(photoFolder.photoCount));
        }
    }

    /**
     * One MediaStore image row. imageId is its _ID as a string.
     */
    public static class PhotoEntry {

        public String title;
        public String imageId;
        public String path;
        public long dateTaken;

        public PhotoEntry(String title, String imageId, String path, long dateTaken) {
            this.title = title;
            this.imageId = imageId;
            this.path = path;
            this.dateTaken = dateTaken;
        }
    }

}
