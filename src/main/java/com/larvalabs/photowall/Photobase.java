package com.larvalabs.photowall;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.larvalabs.Config;
import com.larvalabs.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents the photo cache.  It holds one photobase instance per photo type.
 */
public class Photobase {

    private static final String TAG = "Photobase";
    public static final String DATABASE_VERSION = "v3";

    /** Singleton. */
    private static Photobase photobase;

    /**
	 * Enum identifying the different photo types.
	 */
	public enum PhotoType {
		LOCAL("local"),
		FACEBOOK("facebook"),
		PICASA("picasa"),
		INSTAGRAM("instagram");
		private String name;

		private PhotoType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private AppSettings settings;

    /**
     * The constructor fills only LOCAL. Lookups for other types return null, which is why most
     * methods here check for null.
     */
    private HashMap<PhotoType, PhotobaseImpl> photobaseMap = null;
    private PhotobaseImpl lastRandomPhotobase;

    /**
     * Initiate singleton instance.
     */
    public static void init(AppSettings settings) {
        // Replaces any earlier instance; get returns null until this has been called.
        photobase = new Photobase(settings);
    }

    /**
     * Get singleton instance.
     *
     * @return Photobase singleton
     */
    public static Photobase get() {
        return photobase;
    }

    public Photobase(AppSettings settings) {
		this.settings = settings;
    	photobaseMap = new HashMap<PhotoType, PhotobaseImpl>();
    	photobaseMap.put(PhotoType.LOCAL, makePhotobaseForType(PhotoType.LOCAL, settings));
    }

    /**
     * Factory method for making new photobase instances.
     *
     * @param type photobase type to make
     * @return Photobase instance
     */
    private static PhotobaseImpl makePhotobaseForType(PhotoType type, AppSettings settings) {
    	// Each type gets its own cache subdirectory named by getName, for example
    	// ".../cache/local/", holding up to Config.CACHE_MAX_PHOTOS.
    	File baseDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+ File.separatorChar + "com.larvalabs.photowallv3" + File.separatorChar + "cache"+ File.separatorChar+type.getName()+File.separatorChar);
    	return new PhotobaseImpl(Config.CACHE_MAX_PHOTOS, baseDirectory, type, settings);
    }

    /**
     * Get a list of random photos.
     *
     * @param numPhotos number of photos to get
     * @return list with photo records
     */
    public synchronized List<PhotoRecord> getRandomPhotos(int numPhotos) {
    	// Always returns numPhotos entries, which are null when no SD card is present. Zero gives
    	// an empty list, and a negative count makes ArrayList throw.
    	List<PhotoRecord> photos = new ArrayList<PhotoRecord>(numPhotos);
    	for (int i=0; i<numPhotos; i++) {
			photos.add(getRandomPhoto());
    	}
    	return photos;
	}


    /**
     * Get a random photo suitable for display on the wallpaper.
     *
     * @return photo record, or null if no SD card is present or no photo is available
     */
    public synchronized PhotoRecord getRandomPhoto() {
        if (!Util.isSdPresent()) {
            return null;
        }
        // Round-robin that starts after the photobase used last time.
        PhotobaseImpl pbase = nextPhotobase(lastRandomPhotobase);
		int numTypes = photobaseMap.size();
        // Cycle through the photobases until we get one with photos.
        int tries = 0;
        // Skips at most numTypes empty photobases. If all are empty, the photobase last reached is
        // asked anyway. With only LOCAL mapped, numTypes is 1 and the next after LOCAL is LOCAL.
        while (pbase.getNumberOfCachedPhotos() == 0 && tries < numTypes) {
            Log.d(TAG, "Skipped " + pbase.getType().getName() + " because it had no photos.");
            pbase = nextPhotobase(pbase);
            tries++;
        }
        lastRandomPhotobase = pbase;
        Log.d(TAG, "Returning random photo from " + pbase.getType().getName());
        return pbase.getRandomPhoto();

    }
    /**
     * With null, returns the first value in map order; otherwise returns the next value, wrapping
     * around. For example, with 3 entries, pos 2 gives (2 + 1) % 3 = 0.
     */
    private PhotobaseImpl nextPhotobase(PhotobaseImpl pbase) {
        if (pbase == null) {
            pbase = photobaseMap.values().iterator().next();
        } else {
            pbase.getRandomPhoto();
            ArrayList<PhotobaseImpl> list = new ArrayList<PhotobaseImpl>(photobaseMap.values());
            int pos = list.indexOf(pbase);
            int nextPos = (pos + 1) % list.size();
            pbase = list.get(nextPos);
        }
        return pbase;
    }

    /**
     * Add a photo record to the photobase of its type, if that type is enabled.
     *
     * @param id photo id
     * @param uri photo uri of local photo
     * @param type photo type
     * @param downloadUrl photo url on server
     * @param date time photo created
     * @param caption photo caption text
     * @param albumId id of the photo's album
     * @param ownerId id of photo owner
     * @param title title of photo
     */
    public void addPhoto(String id, String uri, PhotoType type, String downloadUrl, long date, String caption, String albumId, String ownerId, String title) {
    	// Photos of disabled types are dropped, leaving only a debug log.
    	if (settings.isSourceTypeEnabled(type)) {
	    	Util.debug("Adding photo record: "+id+": '"+downloadUrl+"'.");
			if(type == PhotoType.LOCAL)
			{
				// The date argument is ignored for LOCAL photos and replaced with the current
				// time.
				Util.debug(" * Overriding date for local photo!");
				date = System.currentTimeMillis();
			}
			photobaseMap.get(type).addPhoto(id, uri, type, downloadUrl, date, caption, albumId, ownerId, title);
    	} else {
    		Util.debug("Not adding photo of type "+type+" from scan because photo type is disabled.");
    	}
    }

    /**
     * Does the photo base contain this photo?
     *
     * @param id photo id
     * @param type photo type
     * @return true if photo is available
     */
    public synchronized boolean hasPhoto(String id, PhotoType type) {
    	// Checks that the cached image file exists on disk, not just the record.
    	return (photobaseMap.get(type) != null && photobaseMap.get(type).getImageFile(id).exists());
    }

	public int trimPhotos(Context context, PhotoType type) {
    	return photobaseMap.get(type) == null ? 0 : photobaseMap.get(type).trimPhotos(context);
	}

	public synchronized int getNumberOfCachedPhotos(PhotoType type) {
		return photobaseMap.get(type) == null ? 0 : photobaseMap.get(type).getNumberOfCachedPhotos();
	}


	public synchronized int getNumberOfCachedPhotos() {
		int num = 0;
		for (PhotobaseImpl photobase : photobaseMap.values()) {
			num += photobase.getNumberOfCachedPhotos();
		}
		return num;
	}


	public synchronized void clearPhotosOfType(PhotoType type) {
		if (photobaseMap.get(type) != null)  photobaseMap.get(type).clearAllPhotos();
	}

	public synchronized void clearAllPhotos() {
		for (PhotobaseImpl photobase : photobaseMap.values()) {
			photobase.clearAllPhotos();
		}
	}


	public void rescanPhotos() {
		for (PhotobaseImpl photobase : photobaseMap.values()) {
			photobase.rescanPhotos();
		}
	}

    /**
     * Returns null without an SD card or when the type has no photobase.
     */
    public Bitmap getBitmap(PhotoRecord photo) {
        if (!Util.isSdPresent()) {
            return null;
        }
    	return photobaseMap.get(photo.getType()) != null ? photobaseMap.get(photo.getType()).getBitmap(photo.getId()) : null;
    }
}
