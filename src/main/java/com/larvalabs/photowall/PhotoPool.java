/*
 * Holds the ordered list of tiles currently on the wall and creates new tiles around photos drawn
 * at random from Photobase. Callers fill the list with pickMostRecent, getRecentUnused or
 * getRandomUnused, index into it with getTile and replace, and shrink it with trimActive,
 * removeActiveTile and the clear methods. Clearing only empties the list, while clearCachedBitmaps
 * recycles the bitmaps but keeps the tiles.
 */
package com.larvalabs.photowall;

import android.content.Context;

import com.larvalabs.Config;

import java.util.ArrayList;
import java.util.Collections;

public class PhotoPool {
    ArrayList<PhotoTile> mActivePhotos;

    public PhotoPool() {
        mActivePhotos = new ArrayList<PhotoTile>();
    }

    public boolean isEmpty() {
        return mActivePhotos.size() == 0;
    }

    /**
     * The tiles stay in the list; each Photo rebuilds its bitmap on the next getBitmap because it
     * sees the recycled one.
     */
    public void clearCachedBitmaps() {
        for (PhotoTile pt : mActivePhotos) {
            pt.recycle();
        }
    }

    /**
     * Overwrites an existing slot, or appends when tileIdx equals the size; a larger index makes
     * ArrayList.add throw.
     */
    public void replace(int tileIdx, PhotoTile pt) {
        if (tileIdx < mActivePhotos.size()) {
            mActivePhotos.remove(tileIdx);
        }
        mActivePhotos.add(tileIdx, pt);
    }

    public void clear() {
        clearActive();
    }

    public void clearActive() {
        mActivePhotos.clear();
    }

    /**
     * Trims from the end down to num, then tops up with new random tiles. With 5 active and num 3,
     * indices 4 and 3 are removed and 0 is returned; with 1 active and num 3, two tiles are added
     * and 2 is returned. updateAllPhotos replaces every tile and returns num.
     */
    public int pickMostRecent(Context ctx, int num, boolean updateAllPhotos, boolean isRandomWall) {
        int added = 0;
        if (updateAllPhotos) {
            mActivePhotos.clear();
        } else {
            if (mActivePhotos.size() > num) {
                for (int i = mActivePhotos.size() - 1; i >= num; i--) {
                    mActivePhotos.remove(i);
                }
            }
        }

        if (mActivePhotos.size() < num) {
            for (int i = mActivePhotos.size(); i < num; i++) {
                Photo np = new Photo(Photobase.get().getRandomPhoto(), ctx);
                PhotoTile pt = new PhotoTile(np);
                mActivePhotos.add(pt);
                added++;
            }
        }

        if (isRandomWall) {
            // The shuffle runs after the top-up, so new tiles are mixed in as well.
            Collections.shuffle(mActivePhotos);
        }

        return added;
    }

    /**
     * Unlike getRandomUnused, every new tile here also joins the active list.
     */
    public ArrayList<PhotoTile> getRecentUnused(Context ctx, int num) {
        ArrayList<PhotoTile> out = new ArrayList<PhotoTile>();
        for (int i = 0; i < num; i++) {
            Photo np = new Photo(Photobase.get().getRandomPhoto(), ctx);
            PhotoTile pt = new PhotoTile(np);
            mActivePhotos.add(pt);
            out.add(pt);
        }
        return out;
    }

    // Drop the oldest photo when there are more than num active photos
    public boolean trimActive(int num) {
        boolean removed = false;
        // Removes at most one tile per call, so a list two over num needs two calls.
        if (mActivePhotos.size() > 0 && mActivePhotos.size() > num) {
            mActivePhotos.remove(0);
            removed = true;
        }
        return removed;
    }

    public ArrayList<PhotoTile> getRandomUnused(Context ctx, int num, boolean addToActive) {
        ArrayList<PhotoTile> out = new ArrayList<PhotoTile>();
        for (int i = 0; i < num; i++) {
            // In the free version, each tile has a chance of being a full-version link. Such tiles
            // are returned but never added to the active list, whatever addToActive says.
            if (FacePaperSettings.isFreeVersion(ctx) &&
                    Math.random() < Config.FREE_VERSION_SHOW_FULL_VERSION_FREQUENCY) {
                Photo np = new Photo(Photobase.get().getRandomPhoto(), ctx);
                np.setFullVersionLink(true, ctx);
                PhotoTile pt = new PhotoTile(np);
                out.add(pt);
            } else {
                Photo np = new Photo(Photobase.get().getRandomPhoto(), ctx);
                PhotoTile pt = new PhotoTile(np);
                out.add(pt);
                if (addToActive) {
                    mActivePhotos.add(pt);
                }
            }
        }
        return out;
    }

    public boolean removeActiveTile(PhotoTile pt) {
        return mActivePhotos.remove(pt);
    }

    /**
     * An index past the end gives null instead of throwing.
     */
    public synchronized PhotoTile getTile(int idx) {
        PhotoTile out = null;
        try {
            out = idx < mActivePhotos.size() ? mActivePhotos.get(idx) : null;
        } catch (ArrayIndexOutOfBoundsException ae) {
            out = null;
        }
        return out;
    }

    public Photo getRandomUnusedPhoto(Context ctx) {
        // Builds one tile without touching the active list and returns only its Photo; in the free
        // version it may be a full-version link.
        return getRandomUnused(ctx, 1, false).get(0).mPhoto;
    }
}
