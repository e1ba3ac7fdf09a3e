package com.larvalabs.photowall;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Base class, does nothing but provide interface, data and some utility methods.
 */
public abstract class FacePaperRenderer {

    /**
     * PhotoPool holds the valid photos that have been found.
     */
    PhotoPool mPhotoPool;

    Context mContext;

    /**
     * Determines if the services should be paused.
     */
    boolean mPaused;

    /**
     * Set when the photos should be reloaded before the next draw
     */
    boolean mReloadBeforeNextDraw = false;

    /**
     * Used to set the re-shuffle boolean
     */
    boolean mReloadWithShuffle = false;

    /**
     * Paint objects and other reusable draw objects.
     */
    Paint mAAPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mFBPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * FacePaperPolaroid declares its own mMatrix, which hides this one inside that class.
     */
    Matrix mMatrix = new Matrix();
    /**
     * Subclasses set this at the end of each draw; comparing it with the incoming offset tells
     * whether the user is scrolling.
     */
    float mLastXOffset = 0f;
    Camera mCamera = new Camera();

    /**
     * An interface for determining if photos should be updated.
     *
     * @param mXOffsetOld the previous X offset
     * @param mYOffsetOld the previous Y offset
     * @param mXOffset    the current X offset
     * @param mYOffset    the current Y offset
     * @return whether or not the photos should be updated
     */
    public static boolean shouldRender(float mXOffsetOld, float mYOffsetOld, float mXOffset, float mYOffset) {
        // Exact float comparison, so any change in offset, however small, counts as a change.
        return mXOffset != mXOffsetOld || mYOffset != mYOffsetOld;
    }

    /**
     * Reloads the photos first if a reload was scheduled.
     * Subclasses draw their content after calling this.
     *
     * @param c   the canvas to write to
     * @param xOffset  the current x offset from the wallpaper service
     * @param yOffset  the current y offset from the wallpaper service
     */
    public void draw(Canvas c, float xOffset, float yOffset) {

        // While paused, the reload is held back and the flag stays set, so it runs on the first
        // draw after resume.
        if (mReloadBeforeNextDraw && !mPaused) {
            // The shuffle flag is passed as both reset and reshuffle.
            reloadPhotos(mReloadWithShuffle, mReloadWithShuffle);
            clearCurrentAnimation();
            // The flags are cleared only after a successful reload, so if reloadPhotos throws, the
            // reload is tried again on the next draw.
            mReloadBeforeNextDraw = false;
            mReloadWithShuffle = false;
        }

    }

    /**
     * Pause the renderer.
     */
    public void pause() {
        this.mPaused = true;
    }

    /**
     * Resume the renderer.
     */
    public void resume() {
        this.mPaused = false;
    }

    /**
     *
     * @return true if the photo pool is empty
     */
    public boolean isPoolEmpty() {
        return mPhotoPool.isEmpty();
    }

    /**
     * Tell the photo pool to clear all extra cached photos.
     */
    public void clearCachedBitmaps() {
        mPhotoPool.clearCachedBitmaps();
    }

    /**
     * Call this when something changes that should result in the photos reloading.
     */
    public void schedulePhotoReloadBeforeNextDraw(boolean reshuffle) {
        // Toss up the flag for next refresh
        mReloadBeforeNextDraw = true;
        // Toss up the flag for re-shuffle
        mReloadWithShuffle = reshuffle;
    }

    /**
     * Reloads the photo pool
     *
     * @param reset     do a hard reset
     * @param reshuffle reshuffle the list of photos
     */
    public void reloadPhotos(boolean reset, boolean reshuffle) {
        // The pool is emptied and the photo store rescanned before new photos are picked from it.
        mPhotoPool.clear();
        Photobase.get().rescanPhotos();
        // In FacePaperPolaroid this paints over the existing stack without erasing it and appends
        // the new tiles to its history.
        pickPhotos(reset, reshuffle);
    }

    /** Stubs **/

    /**
     * Gets a photo record for an x,y coordinate on the wallpaper.
     *
     * @param xOffset the xOffset as represented by the wallpaper, the number of screens across * xStep
     * @param yOffset yOffset the yOffset as represented by the wallpaper
     * @param x the x touch coordinate in screen coordinates
     * @param y the y touch coordinate in screen coordinates
     * @return a photo record for the x,y coordinate
     */
    public abstract PhotoRecord getPhotoRecordFromScreenPosition(float xOffset, float yOffset, float x, float y);

    /**
     * Gets a photo tile for an x,y coordinate on the wallpaper.
     *
     * @param xOffset the xOffset as represented by the wallpaper, the number of screens across * xStep
     * @param yOffset yOffset the yOffset as represented by the wallpaper
     * @param x the x touch coordinate in screen coordinates
     * @param y the y touch coordinate in screen coordinates
     * @return a photo tile for the x,y coordinate
     */
    public abstract PhotoTile getTileFromScreenPosition(float xOffset, float yOffset, float x, float y);

    /**
     * Is the renderer is done with active animations, and is waiting for a reason to update.
     *
     * @param xOffset the offset from the wallpaper service
     * @param yOffset the offset from the wallpaper service
     * @return true if the renderer needs to draw, false if it can stay idle
     */
    public abstract boolean needsRedraw(float xOffset, float yOffset);

    /**
     *
     * @param reset do a hard reset
     * @param forceShuffle true to force the photos to be re-picked
     * @return how many photos were picked
     */
    public abstract int pickPhotos(boolean reset, boolean forceShuffle);

    /**
     * Steps the active animation once.
     */
    public abstract void stepWithoutDrawing();

    /**
     * Sets the visible dimensions of the wallpaper.
     *
     * @param width the visible dimensions width of the wallpaper
     * @param height   the visible dimensions height of the wallpaper
     */
    public abstract void setVisibleDimensions(int width, int height);

    /**
     * Clears the current animation.
     */
    public abstract void clearCurrentAnimation();

}
