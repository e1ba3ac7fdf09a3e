/*
 * Draws a grid of square photo tiles that is wider than the screen, pans it sideways with the
 * wallpaper offset, and from time to time flips one tile over to show another photo.
 * setVisibleDimensions must run first, because it sets the row and column counts and the tile size
 * that photo picking, hit testing and drawing all use. On each frame, draw or stepWithoutDrawing
 * advances the running FlipperAnimation and calls prepareOrStartNextFlip. That call takes turns
 * between queuing a Flip with a new photo and, once the flip is due, handing it to a new
 * FlipperAnimation.
 */
package com.larvalabs.photowall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.larvalabs.Util;

/**
 * Main rendering code for drawing the photowall.
 */
public class FacePaperWallFlip extends FacePaperRenderer {

    private static final String TAG = "FaceWall";
    private int mTotalWidth;


    /**
	 * Offset to account for the fact that the width of the wall is probably not an even multiple of the fixed photo
	 * widths.
	 */
    private float mTotalOffsetWidth = 0;

    /**
	 * The flipper animation that is currently actively playing, or null if there is none.
	 */
    FlipperAnimation mFlipperAnimation;

    /**
	 * Used to decide the fixed number of rows to show.
	 */
    static int FIXED_ROWS = 4;

    /**
	 * How many extra columns to provide to enable panning.
	 */
    static final int EXTRA_COLUMNS = 4;

    private int mVisibleWidth;
    private int mVisibleHeight;
    private int mRows = 0;
    private int mColumns = 0;
    private boolean mPendingFlip;
    private int mPhotoHeight;
    private int mPhotoWidth;

    /**
	 * The next queued flip, or null if none has been prepared yet.
	 */
    Flip mNextFlip;

    public FacePaperWallFlip(Context ctx) {
        mContext = ctx;
        mPhotoPool = new PhotoPool();
    }

    @Override
    public void setVisibleDimensions(int width, int height) {
        // we need to decide if rows or columns are multiplied so that things look ok. if width > height, we either have less rows or more columns.
        if (width > height) {
            // Landscape gets 2 rows and portrait gets 4. FIXED_ROWS is static, so every instance
            // sees this value.
            FIXED_ROWS = 2;
        } else {
            FIXED_ROWS = 4;
        }
        mVisibleWidth = width;
        mVisibleHeight = height;

        // Tiles are square and their height comes from the row count. For example, 1080 x 1920
        // gives 4 rows of 480 px tiles, and 1080 / 480 = 2.25 rounds up to 3 visible columns, plus
        // 4 extra, for 7 columns.
        mPhotoHeight = height / FIXED_ROWS;
        mPhotoWidth = mPhotoHeight;
        mRows = FIXED_ROWS;
        mColumns = (int) Math.ceil(((float)width / (float)mPhotoWidth)) + EXTRA_COLUMNS;
        // This is the pan range, the wall width minus the visible width: (3 - 2.25 + 4) * 480 =
        // 2280 px, which matches 7 * 480 - 1080. At offset 1.0 the wall's right edge meets the
        // screen's right edge.
        mTotalOffsetWidth = (float)(Math.ceil((float)width / (float)mPhotoWidth) - ((float)width / (float)mPhotoWidth)) + EXTRA_COLUMNS;
        mTotalOffsetWidth *= mPhotoWidth;
    }

    @Override
    public int pickPhotos(boolean reset, boolean forceReshuffle) {
        // Asks the pool for one photo per grid slot.
        return mPhotoPool.pickMostRecent(mContext, mRows * mColumns, reset, forceReshuffle);
    }

    @Override
    public PhotoRecord getPhotoRecordFromScreenPosition(float offsetXPercentage, float offsetYPercentage, float x, float y) {
        PhotoTile tile = getTileFromScreenPosition(offsetXPercentage, offsetYPercentage, x, y);
        return tile == null ? null : tile.getPhotoRecord();
    }

    @Override
    public PhotoTile getTileFromScreenPosition(float offsetXPercentage, float offsetYPercentage, float x, float y) {
        // Adds the pan shift to x before dividing by the tile width. With a 2280 px range, offset
        // 0.5 and x = 100 give (100 + 1140) / 480 = 2.58, so column 2. Rows do not pan, so y = 500
        // gives row 1 and slot 1 * 7 + 2 = 9.
        int column = (int) Math.floor((x + mTotalOffsetWidth * offsetXPercentage) / mPhotoWidth);
        int row = (int) Math.floor((y + 0) / mPhotoHeight);
        Util.debug("row: " + row + " column: " + column);
        return mPhotoPool.getTile(row * mColumns + column);
    }

    public void flipOne() {
        // Picks a slot from 0 to rows * columns - 1 and queues a flip that is due in 2 seconds.
        int position = (int)Math.round(Math.random() * (mRows * mColumns - 1));
        prepareNextFlip(position, 2000);
    }

    public void prepareNextFlip(int position, double delay) {
        Photo newPhoto = mPhotoPool.getRandomUnusedPhoto(mContext);
        // If there is no unused photo, nothing is queued and mNextFlip keeps its old value. When
        // called from prepareOrStartNextFlip that value is null, so the next call tries again.
        if (newPhoto != null) {
            // Prepare the bitmap of the new photo ahead of time.
            newPhoto.prepareForShowingInFrame(mPhotoWidth, mPhotoHeight, null);
            mNextFlip = new Flip(position, newPhoto, System.currentTimeMillis() + delay);
        }
    }

    public void startFlip(Flip flip) {
        // The animation spins the tile at the flip's position and swaps in the prepared photo
        // halfway through. The interpolator is set before start, which would otherwise fall back
        // to linear.
        mFlipperAnimation = new FlipperAnimation(2000, mPhotoPool.getTile(flip.mPosition), flip.mPhoto);
        mFlipperAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mFlipperAnimation.start();
    }

    private void prepareOrStartNextFlip() {
        // Works in two phases: with nothing queued, it queues a flip after the configured
        // interval; otherwise it starts the queued flip once it is due.
        if (mNextFlip == null) {
            SharedPreferences prefs = mContext.getSharedPreferences(AppSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // The interval is stored as a string of milliseconds, and Long.valueOf throws
            // NumberFormatException if it is not a number.
            String updateIntervalString = prefs.getString(AppSettings.SETTING_ANIMATION_ITVL, "" + AppSettings.SETTING_ANIMATION_INTERVAL_DEFAULT.getUpdateMillis());
            long delay = Long.valueOf(updateIntervalString);
            int position = (int)Math.round(Math.random() * (mColumns * mRows - 1));
            prepareNextFlip(position, delay);
        } else if (mNextFlip.shouldFlip(System.currentTimeMillis())
                || mNextFlip.isTooFarAwayInTheFuture(System.currentTimeMillis())) {
            // A flip that is due more than 30 s ahead is also started here, so intervals over
            // 30000 ms run on the next call. Clearing mNextFlip makes the following call queue
            // another flip.
            startFlip(mNextFlip);
            mNextFlip = null;
        }
    }

    @Override
    public void clearCurrentAnimation() {
        mFlipperAnimation = null;
    }

    @Override
    public boolean needsRedraw(float offsetXPercentage, float offsetYPercentage) {
        // && binds tighter than ||, so this redraws while an unfinished flip runs with none
        // queued, or whenever the pan offset differs from the one last drawn.
        return mNextFlip == null && mFlipperAnimation != null && !mFlipperAnimation.isDone() ||
               offsetXPercentage != mLastXOffset;
    }

    @Override
    public void stepWithoutDrawing() {
        // Advances the timed state for callers that skip drawing. While paused, neither the
        // animation nor the flip schedule moves.
        if (!mPaused && mFlipperAnimation != null && !mFlipperAnimation.isDone()) {
            mFlipperAnimation.step();
        }
        if (!mPaused) {
            prepareOrStartNextFlip();
        }
    }



    /**
     * Scratch values that draw overwrites for each tile.
     */
    PhotoTile tile;
    Bitmap bitmap;

    float centerX;
    float centerY;

    @Override
    public void draw(Canvas c, final float offsetXPercentage, float offsetYPercentage) {
        super.draw(c, offsetXPercentage, offsetYPercentage);
        c.drawColor(Color.BLACK);
        if (mFlipperAnimation != null) {
            if (!mFlipperAnimation.isDone()) {
                mFlipperAnimation.step();
            } else {
                // New flips are scheduled only if the offset is unchanged since the last frame, so
                // none start while the wall is panning.
                if (!mPaused && mLastXOffset == offsetXPercentage) {
                    prepareOrStartNextFlip();
                }
            }
        } else {
            if (!mPaused && mLastXOffset == offsetXPercentage) {
                prepareOrStartNextFlip();
            }
        }
        // Draw all the bitmaps that are not participating in the currently active flip slot. See the second loop
        // for the flip slot.

        // AntiAlias!
        for (int i = 0; i < mRows; i++) {
            for (int j = 0; j < mColumns; j++) {
                tile = mPhotoPool.getTile((i * mColumns) + j);
                // The first pass draws only tiles at rest, using the anti-aliased paint. Rotated
                // tiles are drawn in the second pass, so a flipping tile lands on top of its
                // neighbours.
                if (tile != null && tile.mAngleX == 0 && tile.mAngleY == 0 && tile.mAngleZ == 0) {
                    bitmap = tile.getBitmap(mPhotoWidth, mPhotoHeight, null);
                    // Gives the tile centre in wall space, shifted left by the pan. With 480 px
                    // tiles, column 2 at offset 0.5 of 2280 sits at 1200 - 1140 = 60 px.
                    centerX = (j + 0.5f) * mPhotoWidth - (mTotalOffsetWidth * offsetXPercentage);
                    centerY = (i + 0.5f) * mPhotoHeight;

                    c.save();
                    c.translate(centerX, centerY);
                    if (bitmap != null) {
                        c.drawBitmap(bitmap, -mPhotoWidth * 0.5f, -mPhotoHeight * 0.5f, mAAPaint);
                    } else {
                        Util.debug("BITMAP IS NULL");
                        // Puts another photo into the slot so a later frame can draw it. In this
                        // frame the slot stays black.
                        tile.setPhoto(mPhotoPool.getRandomUnusedPhoto(mContext));
                    }

                    c.restore();
                }

            }

        }

        // FastBitmap
        for (int i = 0; i < mRows; i++) {
            for (int j = 0; j < mColumns; j++) {
                tile = mPhotoPool.getTile((i * mColumns) + j);
                if (tile != null && (tile.mAngleX != 0 || tile.mAngleY != 0 || tile.mAngleZ != 0)) {
                    bitmap = tile.getBitmap(mPhotoWidth, mPhotoHeight, null);
                    centerX = (j + 0.5f) * mPhotoWidth - (mTotalOffsetWidth * offsetXPercentage);
                    centerY = (i + 0.5f) * mPhotoHeight;

                    c.save();
                    c.translate(centerX, centerY);
                    if (bitmap != null) {
                        // Camera save and restore keep one tile's rotations from adding onto the
                        // next tile's. applyToCanvas rotates about the translated tile centre.
                        mCamera.save();
                        mCamera.rotateX(tile.mAngleX);
                        mCamera.rotateY(tile.mAngleY);
                        mCamera.rotateZ(tile.mAngleZ);
                        mCamera.applyToCanvas(c);

                        c.drawBitmap(bitmap, -mPhotoWidth * 0.5f, -mPhotoHeight * 0.5f, mFBPaint);
                        mCamera.restore();
                    }
                    c.restore();
                }

            }

        }
        // Stored after drawing so that the next frame and needsRedraw can tell whether the wall
        // has panned.
        mLastXOffset = offsetXPercentage;
    }
}
