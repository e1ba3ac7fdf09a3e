/*
 * Lays out photo tiles in a grid two rows high and a few columns wider than the screen, scrolls it
 * sideways with the wallpaper offset, and now and then cross-fades one tile into a new photo.
 * setVisibleDimensions must run first, since it sets tile size, column count, scroll range and the
 * shared fade shader that tile bitmaps are built with. draw and stepWithoutDrawing advance the
 * current MorphingAnimation and call prepareOrStartNextMorphing, which in turn either schedules a
 * Morphing for a later time or starts the one that is due. Every tile is looked up in PhotoPool at
 * index row * mColumns + column.
 */
package com.larvalabs.photowall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.larvalabs.Util;

public class FacePaperMorph extends FacePaperRenderer {

    private static final String TAG = "FaceMorph";

    /**
     * The row factor sets the inner stops of the vertical fade gradient, 0.2 and 0.8 of the photo
     * height.
     */
    static final float OVERLAP_FACTOR_ROWS = 0.2f;
    static final float OVERLAP_FACTOR_COLUMNS = 0.3f;

    /**
     * Rows stay at two in either orientation; tile height and touch row mapping both divide the
     * visible height by this.
     */
    static final int FIXED_ROWS = 2;
    /**
     * These columns lie off screen, giving the grid room to scroll; they add to mColumns and to
     * the scroll range.
     */
    static final int EXTRA_COLUMNS = 2;

    /**
     * Null when no morph is running; draw clears it once the animation reports done.
     */
    MorphingAnimation mMorphingAnimation;
    /**
     * Null means nothing is scheduled, so the next prepareOrStartNextMorphing call schedules one.
     */
    Morphing mNextMorphing;

    int VISIBLE_COLUMNS = 0;

    private int mRows = 0;
    private int mColumns = 0;

    private int mVisibleWidth;
    private int mVisibleHeight;
    private int mTotalWidth;
    private int mPhotoWidth;
    private int mPhotoHeight;

    /**
     * Pixels the grid moves as xOffset goes from 0 to 1.
     */
    private float mTotalOffsetWidth = 0;

    private LinearGradient mMorphHorizGradient;
    private LinearGradient mMorphVertGradient;
    private ComposeShader mMorphShader;

    public FacePaperMorph(Context context) {
        this.mContext = context;
        this.mPhotoPool = new PhotoPool();
    }

    @Override
    public void setVisibleDimensions(int width, int height) {
        if (width > height) {
            VISIBLE_COLUMNS = 3;
        } else {
            VISIBLE_COLUMNS = 2;
        }
        this.mVisibleWidth = width;
        this.mVisibleHeight = height;

        // Photos are 1.4 times the row height and 1.6 times the column width, so neighbours
        // overlap and blend through the faded edges. For 1080x1920 portrait: cell 540x960, photo
        // 864x1344.
        mPhotoHeight = Math.round(1.4f * (height / FIXED_ROWS));
        mPhotoWidth = Math.round(1.6f * mVisibleWidth / VISIBLE_COLUMNS);

        mRows = FIXED_ROWS;
        mColumns = VISIBLE_COLUMNS + EXTRA_COLUMNS;

        // For 1080 wide and 2 columns this is ceil(2.0) - 2.0 = 0, so the scroll range is 2 * 540
        // = 1080 px, exactly the width of the two extra columns.
        double partialColumns = Math.ceil((float) width / (mVisibleWidth / VISIBLE_COLUMNS)) - ((float) width / (mVisibleWidth / VISIBLE_COLUMNS));

        mTotalOffsetWidth = (float) (EXTRA_COLUMNS + partialColumns) * (mVisibleWidth / VISIBLE_COLUMNS);

        // Alpha rises from 0 to 255 and falls back across the photo width.
        mMorphHorizGradient = new LinearGradient(0, 0, mPhotoWidth, 0,
                new int[]{Color.argb(0, 255, 255, 255),
                        Color.argb(192, 255, 255, 255),
                        Color.argb(255, 255, 255, 255),
                        Color.argb(192, 255, 255, 255),
                        Color.argb(0, 255, 255, 255)},
                new float[]{0, 0.25f, 0.5f, 0.75f, 1}, Shader.TileMode.CLAMP);
        mMorphVertGradient = new LinearGradient(0, 0, 0, mPhotoHeight,
                new int[]{Color.argb(0, 255, 255, 255),
                        Color.argb(192, 255, 255, 255),
                        Color.argb(255, 255, 255, 255),
                        Color.argb(192, 255, 255, 255),
                        Color.argb(0, 255, 255, 255)},
                new float[]{0, 1 * OVERLAP_FACTOR_ROWS, 0.5f, 1.0f - 1 * OVERLAP_FACTOR_ROWS, 1}, Shader.TileMode.CLAMP);
        // MULTIPLY makes the final alpha the product of both ramps, so the centre is opaque and
        // every edge fades to transparent.
        mMorphShader = new ComposeShader(mMorphHorizGradient, mMorphVertGradient, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public int pickPhotos(boolean reset, boolean forceShuffle) {
        // Asks for one photo per grid cell.
        return mPhotoPool.pickMostRecent(mContext, mRows * mColumns, reset, forceShuffle);
    }

    @Override
    public PhotoRecord getPhotoRecordFromScreenPosition(float xOffset, float yOffset, float xScreen, float yScreen) {
        PhotoTile tile = getTileFromScreenPosition(xOffset, yOffset, xScreen, yScreen);
        return tile == null ? null : tile.getPhotoRecord();
    }

    @Override
    public PhotoTile getTileFromScreenPosition(float xOffset, float yOffset, float xScreen, float yScreen) {
        // Offset scroll plus touch x, over the cell width. With mTotalOffsetWidth 1080, xOffset
        // 0.5 and xScreen 100: 640 / 540 = 1.18, so column 1.
        int column = (int) Math.floor((mTotalOffsetWidth * xOffset + xScreen) / (mVisibleWidth / VISIBLE_COLUMNS));
        int row = (int) Math.floor((0.0f + yScreen) / (mVisibleHeight / FIXED_ROWS));

        Util.debug("row: " + row + " column: " + column);
        return mPhotoPool.getTile(row * mColumns + column);
    }

    public void morphOne() {
        // Rounding a value in 0..n-1 means the first and last cells come up about half as often as
        // the others.
        int toReplacePosition = (int) Math.round(Math.random() * (mRows * mColumns - 1));
        prepareNextMorphing(toReplacePosition, 5000f);
    }

    /**
     * When the pool returns no photo, nothing is scheduled and mNextMorphing keeps its old value.
     * Otherwise any pending morph is replaced. The frame is prepared now with the same size and
     * shader that draw uses.
     */
    public void prepareNextMorphing(int position, double delayFromNow) {
        Photo newPhoto = mPhotoPool.getRandomUnusedPhoto(mContext);
        PhotoTile newPhotoTile = new PhotoTile(newPhoto);

        if (newPhoto != null) {
            newPhoto.prepareForShowingInFrame(mPhotoWidth, mPhotoHeight, mMorphShader);
            mNextMorphing = new Morphing(position, newPhotoTile, System.currentTimeMillis() + delayFromNow);
        }
    }

    public void startMorphing(Morphing morphing) {
        // The animation receives the tile now at the position, the incoming tile, the pool and the
        // position.
        mMorphingAnimation = new MorphingAnimation(1333.0, mPhotoPool.getTile(morphing.mPosition), morphing.mPhotoTile, mPhotoPool, morphing.mPosition);
        mMorphingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mMorphingAnimation.start();
    }

    private void prepareOrStartNextMorphing() {
        if (mNextMorphing == null) {
            SharedPreferences sharedPreferences = mContext
                    .getSharedPreferences(AppSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // The interval is stored as a string; Long.valueOf throws NumberFormatException if it
            // is not numeric.
            String millisBetweenString = sharedPreferences.getString(AppSettings.SETTING_ANIMATION_ITVL, ""
                    + AppSettings.SETTING_ANIMATION_INTERVAL_DEFAULT.getUpdateMillis());

            long millisBetween = Long.valueOf(millisBetweenString);
            int position = (int) Math.round(Math.random() * (mColumns * mRows - 1));
            // The extra 1500 is added on top of the configured interval.
            prepareNextMorphing(position, millisBetween + 1500);
        } else if (mNextMorphing.shouldMorph(System.currentTimeMillis()) ||
                mNextMorphing.isTooFarAwayInTheFuture(System.currentTimeMillis())) {
            // Clearing mNextMorphing after starting means the following call schedules a new one,
            // so scheduling and starting alternate.
            startMorphing(mNextMorphing);
            mNextMorphing = null;
        }
    }

    @Override
    public void clearCurrentAnimation() {
        mMorphingAnimation = null;
    }

    @Override
    public boolean needsRedraw(float xOffset, float yOffset) {
        // Keeps redrawing while a morph runs with nothing yet scheduled, or whenever the scroll
        // offset changed since the last frame.
        return (mNextMorphing == null && mMorphingAnimation != null && !mMorphingAnimation.isDone()) || xOffset != mLastXOffset;
    }

    @Override
    public void stepWithoutDrawing() {
        // While paused, the animation is neither stepped nor is a new morph scheduled or started.
        if (!mPaused && mMorphingAnimation != null && !mMorphingAnimation.isDone()) {
            mMorphingAnimation.step();
        }
        if (!mPaused) {
            prepareOrStartNextMorphing();
        }
    }

    @Override
    public void draw(Canvas canvas, float xOffset, float yOffset) {
        super.draw(canvas, xOffset, yOffset);
        if (mMorphingAnimation != null) {
            if (!mMorphingAnimation.isDone()) {
                mMorphingAnimation.step();
            } else {
                // Cleared first, so a morph that is due starts here and is kept.
                mMorphingAnimation = null;
                if (!mPaused && mLastXOffset == xOffset) {
                    prepareOrStartNextMorphing();
                }
            }
        } else {
            // A morph is only scheduled or started on a frame whose offset matches the previous
            // one, so nothing begins mid-scroll.
            if (!mPaused && mLastXOffset == xOffset) {
                prepareOrStartNextMorphing();
            }
        }

        // Black shows through the transparent edges of the tiles.
        canvas.drawColor(Color.BLACK);

        for (int row = 0; row < mRows; row++) {
            for (int col = 0; col < mColumns; col++) {
                oTile = mPhotoPool.getTile(row * mColumns + col);

                if (oTile == null) continue;

                // Cell centre. Column 0 in portrait is at x = 270 before scrolling.
                oCenterX = ((float) col + 0.5f) * mVisibleWidth / VISIBLE_COLUMNS;
                oCenterY = ((float) row + 0.5f) * mVisibleHeight / (float) FIXED_ROWS;

                oCenterX -= mTotalOffsetWidth * xOffset;

                // Turns the centre into the photo's top-left corner; for column 0 that is 270 -
                // 432 = -162, so the photo spills past the left edge.
                oCenterX -= (float) mPhotoWidth * 0.5f;
                oCenterY -= (float) mPhotoHeight * 0.5f;

                // Only draw tiles that are at least partly on screen
                if (oCenterX > -mPhotoWidth && oCenterX < mVisibleWidth) {
                    // A NullPointerException skips only that tile, and restore in finally keeps
                    // save and restore balanced.
                    try {
                        canvas.save();
                        canvas.translate(oCenterX, oCenterY);
                        // Tile alpha runs 0..1; the shared paint goes back to 255 afterwards so no
                        // alpha carries into the next tile.
                        mAAPaint.setAlpha((int) (oTile.mAlpha * 255));
                        Bitmap frame = oTile.getBitmap(mPhotoWidth, mPhotoHeight, mMorphShader);
                        canvas.drawBitmap(frame, 0, 0, mAAPaint);
                        mAAPaint.setAlpha(255);

                        // During a morph the incoming tile is drawn over the old one in the same
                        // cell, each at its own alpha.
                        if (mMorphingAnimation != null && !mMorphingAnimation.isDone()
                                && mMorphingAnimation.mMorphingPoolPosition == row * mColumns + col) {
                            oTile = mMorphingAnimation.mNewPhotoTile;
                            mAAPaint.setAlpha((int) (oTile.mAlpha * 255));
                            frame = oTile.getBitmap(mPhotoWidth, mPhotoHeight, mMorphShader);
                            canvas.drawBitmap(frame, 0, 0, mAAPaint);
                            mAAPaint.setAlpha(255);
                        }
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();

                    } finally {
                        canvas.restore();
                    }
                }

            }
        }

        // Compared by needsRedraw and by the next frame's check for a still offset.
        mLastXOffset = xOffset;
    }

    Bitmap oBitmap;

    /**
     * Per-tile scratch values, overwritten on each pass of the draw loop.
     */
    float oCenterX, oCenterY;

    PhotoTile oTile;

    Rect oSrcRect  = new Rect();
    Rect oDstRect = new Rect();
}
