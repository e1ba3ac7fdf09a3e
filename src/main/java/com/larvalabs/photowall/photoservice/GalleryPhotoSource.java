/*
 * Supplies photos from the device's own image store. updateWithLatestPhotos builds a
 * GalleryScanner over MediaStore and takes a random sample limited by Config.CACHE_MAX_PHOTOS and
 * the camera-only or folder settings. It registers each image the Photobase does not yet hold as a
 * LOCAL photo. Later, getPhotoData reads one such record's file, downsamples it toward MAX_SIZE,
 * applies the EXIF rotation, and returns it as an in-memory JPEG stream.
 */
package com.larvalabs.photowall.photoservice;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.larvalabs.Config;
import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.photowall.AppSettings;
import com.larvalabs.photowall.PhotoRecord;
import com.larvalabs.photowall.Photobase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GalleryPhotoSource implements PhotoSource {

    /**
     * Target edge in pixels for downsampling in getPhotoData. The sample factor keeps each decoded
     * side at or above this value when the source is larger, so it is not an exact output size.
     */
    public static final int MAX_SIZE = 480; // TODO base this on current screen resolution?
    /**
     * Medium date with short time in the default locale, used to turn each photo's date taken into
     * the title passed to addPhoto.
     */
    DateFormat photoTitleDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    public GalleryPhotoSource() {
    }

    /**
     * Identity mapping, because gallery photos are keyed by their MediaStore image id, which
     * updateWithLatestPhotos passes through here when checking the Photobase.
     */
    public String getIdForUrl(String photoUrl) {
        return photoUrl;
    }

    /**
     * The record's download URL is used directly as a file path for both ExifInterface and
     * BitmapFactory.decodeFile.
     */
    public InputStream getPhotoData(PhotoRecord record) throws Exception {
        String data = record.getDownloadUrl();
        Util.debug("Image data is: '" + data + "'.");

        // Get the EXIF orientation tag so we can rotate the bitmap.
        int orientation = 0;
        // EXIF read failures are logged and leave orientation at 0, which the rotation check below
        // treats as no rotation.
        try {
            ExifInterface exif = new ExifInterface(data);
            if (exif == null) {
                Util.debug("Warning: exif was null.");
            } else {
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // A missing tag counts as ORIENTATION_NORMAL (1).
                orientation = (orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL);
                Util.debug("  Image orientation: " + orientString);
            }
        } catch (IOException e) {
            Log.e(Constants.TAG_BASE, e.getMessage(), e);
        }

        // Attempt to get a lightweight bitmap.
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inInputShareable = true;
        // The first pass decodes only the header, so outWidth and outHeight are filled without
        // allocating pixels; the same options object is then reused for the real decode.
        opts.inJustDecodeBounds = true;
        opts.inPurgeable = true;

        BitmapFactory.decodeFile(data, opts);
        // Integer division per side, keeping the smaller ratio. A 3264x2448 photo gives min(6, 5)
        // = 5, while an image under 480 on either side gives 0.
        int minSide = Math.min(opts.outWidth / MAX_SIZE, opts.outHeight / MAX_SIZE);
        // The clamp to 1 makes small images decode at full size. BitmapFactory rounds inSampleSize
        // down to a power of two, so a value of 5 decodes at 1/4, giving 816x612.
        int scale = Math.max(1, minSide);

        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;

        // Returns null if the file cannot be decoded; when no rotation applies, that null reaches
        // the exception below.
        Bitmap originalBitmap = BitmapFactory.decodeFile(data, opts);

        // Rotate appropriately if necessary.
        Bitmap rotatedBitmap = null;
        // Only values 3, 6 and 8 set a rotation. Other values above 1 (the mirrored variants)
        // leave the matrix as identity, so the bitmap is just copied.
        if (orientation > ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            Util.debug("  Rotating " + matrix.toShortString() + " to achieve orientation");
            // A rotation of 90 or 270 degrees swaps width and height in the new bitmap.
            rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                    originalBitmap.getHeight(), matrix, false);
            Util.debug("  Rotated bitmap for orientation dimensions: " + rotatedBitmap.getWidth() + ", " + rotatedBitmap.getHeight());
        } else {
            // Not rotating, so leave it as it is.
            rotatedBitmap = originalBitmap;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (rotatedBitmap != null) {
            // Re-encoded as JPEG at quality 80 into memory, so the returned stream does not depend
            // on the source file.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        } else {
            throw new Exception("Bitmap was null.");
        }
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * Returns how many sampled photos are now in the Photobase, counting ones already present as
     * well as new ones. Entries whose check or add throws are logged and not counted. AppSettings
     * and GalleryScanner are rebuilt on each call, so every update reads the settings again and
     * runs a fresh MediaStore query.
     */
    public int updateWithLatestPhotos(Context context, Photobase photobase) throws AuthException, NetworkErrorException {
        AppSettings settings = new AppSettings(context);
        GalleryScanner scanner = new GalleryScanner(context);
        Util.debug("Loading photos from gallery, isCamera: " + settings.isCameraPhotosOnly());
        if (settings.getFolderSetToScan() != null) {
            Util.debug("Folders to scan:");
            for (String folder : settings.getFolderSetToScan()) {
                Util.debug("  " + folder);
            }
        }
        int photoCount = 0;
        // Random sample of at most CACHE_MAX_PHOTOS. With camera-only off and no folders chosen,
        // the list is empty and the method returns 0.
        ArrayList<GalleryScanner.PhotoEntry> photos = scanner.getPhotosRandomly(Config.CACHE_MAX_PHOTOS, settings.isCameraPhotosOnly(), settings.getFolderSetToScan());
        Util.debug("Recent Photo Count: " + photos.size());
        for (GalleryScanner.PhotoEntry photo : photos) {
            // Content URI for the image; for example, id 42 becomes the external images URI with
            // /42 appended.
            Uri imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + photo.imageId);
            Util.debug("Data is " + photo.path);
            Util.debug("Uri is " + imgUri.toString());
            try {
                // This duplicate check stops repeated scans from adding the same image twice.
                if (!photobase.hasPhoto(getIdForUrl(photo.imageId), Photobase.PhotoType.LOCAL)) {
                    Util.debug("Adding thumbnail with id " + photo.imageId);
                    File f = new File(photo.path);
                    // The title is the date taken, formatted with the formatter above; the three
                    // null arguments are left empty for local photos.
                    photobase.addPhoto(photo.imageId, imgUri.toString(), Photobase.PhotoType.LOCAL, photo.path, photo.dateTaken, null, null, null, photoTitleDateTimeFormat.format(new Date(photo.dateTaken)));
                } else {
                    Util.debug("Photobase already has photo: " + photo.imageId);
                }
                photoCount++;
            } catch (Exception e) {
                Log.e(Constants.TAG_BASE, e.getMessage(), e);
                continue;
            }
        }

        return photoCount;
    }

}
