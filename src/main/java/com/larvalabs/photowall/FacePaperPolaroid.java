package com.larvalabs.photowall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.larvalabs.Util;

import java.util.ArrayList;
import java.util.Random;

/**
 * Renders the photos as tilted polaroids on a back buffer 2.5 screens wide, scrolls that buffer
 * with the wallpaper offset, and fades in one new polaroid at a time on top of it.
 */
public class FacePaperPolaroid extends FacePaperRenderer {

    /**
     * Seeded from the clock, so each instance picks different grid cells for new photos.
     */
    private Random mRandom = new Random(System.currentTimeMillis());

    // DEFINE WHERE THE PHOTOS STACK UP
    private static float CENTER_OFFSET_FRACTION_X = 0.5f;
    private static float CENTER_OFFSET_FRACTION_Y = 0.5f;
    /**
     * Not final: setVisibleDimensions overwrites rows and cols from the screen size, and being
     * static they are shared by every instance.
     */
    private static int rows = 3;
    private static int cols = 4;
    private static final float MAX_POLAROID_ROTATION = 10.0f;

    // DEFINE THE BORDERS AND BACKGROUND
    // these are set relative to the width of the polaroid frame
    private static final float OVERSCROLL = 2.5f;
    /**
     * Caption height and shadow margin are pixel values at density 1.5; generatePolaroidPic scales
     * them by mDpi/1.5, so at density 2 the 24 px shadow margin becomes 32 px.
     */
    private static final float POLAROID_CAPTION_HEIGHT = 44.0f;
    private static final float POLAROID_SHADOW_MARGIN = 24.0f;
    /**
     * Fraction of the frame width left on each side of the photo, so the photo is 1 - 2*0.08 =
     * 0.84 of the frame width.
     */
    private static final float POLAROID_MARGIN = 0.08f;
    /**
     * Photo height divided by photo width.
     */
    private static final float POLAROID_HW_RATIO = 1.095f;
    /**
     * Caption text size as a fraction of the frame height, applied in setVisibleDimensions.
     */
    private static final float CAPTION_SIZE_FRACTION = 0.085f;

    // DEFINE FADE
    private static final int GRADUAL_ALPHA_FADE_OUT = 0;

    // Size related stuff
    float mDpi = 1.5f;
    int mVisibleWidth;
    int mVisibleHeight;

    // Offsets of the last draw
    float mXOffset;
    float mYOffset;

    // Total width of the collection of photos, used for scrolling
    float mTotalOffsetWidth;

    // Back buffer bitmaps
    Bitmap mStackBm;
    /**
     * Canvas on mStackBm; every finished polaroid is painted into it permanently, so it keeps all
     * earlier photos underneath.
     */
    Canvas mStackCanvas;

    Bitmap mCurrentPolaroidBm;
    PhotoTile mNextTile;
    /**
     * Starts true so that needsRedraw returns true before any animation exists. While it is true,
     * needsRedraw never reads mPolaroidAnimation.
     */
    boolean mPendingAnimation = true;

    // Static bitmaps/paints
    Bitmap mPolaroidFrameBm;
    Paint mPolaroidPaint;
    Matrix mMatrix;
    PolaroidAnimation mPolaroidAnimation;

    // Size of the photo history kept in memory
    private static final int MAX_HISTORY = rows * cols * 2;
    /**
     * Ordered oldest first, so the newest tile is last, and capped at MAX_HISTORY by dropping the
     * oldest. MAX_HISTORY is computed once at class load from the initial 3 and 4, giving 24; later
     * changes to rows and cols do not alter it.
     */
    ArrayList<PhotoTile> mLastPolaroids = new ArrayList<PhotoTile>(MAX_HISTORY);


    /**
     * Reused for every polaroid so that no Canvas or Rect is allocated per draw.
     */
    Canvas oCanvas = new Canvas();
    Rect oRect = new Rect();
    Typeface mBrisaTypeface;

    /**
     * Arranges them in a gradual stack.
     * @param context the package context of the wallpaper service
     */
    public FacePaperPolaroid(Context context) {
        mContext = context;
        mPhotoPool = new PhotoPool();

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mPolaroidFrameBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_noise_b, bfo);

        mMatrix = new Matrix();
        mPolaroidPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // customize the alignment of typeface drawing
        mPolaroidPaint.setTextAlign(Paint.Align.CENTER);

        // get and assign the Brisa typeface
        mBrisaTypeface = Typeface.createFromAsset(context.getAssets(), "Brisa.ttf");
        mPolaroidPaint.setTypeface(mBrisaTypeface);

        // Get the metrics of the device
        // used to position the caption on the polaroid frame
        final DisplayMetrics realMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(realMetrics);
        // Screen density, for example 1.5 or 2; the caption offsets are scaled by this value
        // divided by 1.5.
        mDpi = realMetrics.density;

    }

    /**
     * Get a photo record from a tap event on this renderer.
     *
     * @param xOffset the xOffset as represented by the wallpaper, the number of screens across * xStep
     * @param yOffset yOffset the yOffset as represented by the wallpaper
     * @param x    the x touch coordinate in screen coordinates
     * @param y    the y touch coordinate in screen coordinates
     * @return the record for the photo the user touched, or null if no photo was touched
     */
    @Override
    public PhotoRecord getPhotoRecordFromScreenPosition(float xOffset, float yOffset, float x, float y) {
        PhotoTile tile = getTileFromScreenPosition(xOffset, yOffset, x, y);
        return tile == null ? null : tile.getPhotoRecord();
    }

    /**
     * Get a photo tile from a tap event on this renderer.
     *
     * @param x    the x touch coordinate in screen coordinates
     * @param y    the y touch coordinate in screen coordinates
     * @return the tile the user touched, or null if none
     */
    @Override
    public PhotoTile getTileFromScreenPosition(float xOffset, float yOffset, float x, float y) {
        PhotoTile touchedTile = null;

        // Check against each tile, newest first, and see if x,y falls inside its boundaries.
        // While an animation runs, the incoming photo is skipped.
        int savedPhotoIndex = mPolaroidAnimation != null ? Math.max(mLastPolaroids.size()-2, 0) : mLastPolaroids.size()-1;
        for (int i = savedPhotoIndex; i >= 0; i--) {
            PhotoTile tile = mLastPolaroids.get(i);
            // Adding mTotalOffsetWidth * xOffset converts the screen x into back-buffer x; y needs
            // no conversion because the stack never scrolls vertically.
            if (tile != null && isTouchInside(tile, x + (mTotalOffsetWidth * xOffset), y)) {
                touchedTile = tile;
                break;
            }
        }
        return touchedTile;
    }

    /**
     *
     * @param tile the input tile
     * @param x the screen x coordinate
     * @param y the screen y coordinate
     * @return true if (x,y) lies within the polaroid tile
     */
    private boolean isTouchInside(PhotoTile tile, float x, float y) {

        // The test box covers only the photo area, ignoring rotation and the frame border. For a
        // 300 px frame the box is 252 px wide and 275 px high.
        float newPicWidth = mPolaroidFrameBm.getWidth() * (1.0f - 2.0f * POLAROID_MARGIN);
        int width = (int) newPicWidth;
        int height = (int) (width * POLAROID_HW_RATIO);

        return (Math.abs(x-tile.mCenterX) < 0.5f*width &&
                Math.abs(y-tile.mCenterY) < 0.5f*height);

    }

    @Override
    public int pickPhotos(boolean reset, boolean forceShuffle) {
        // mStackBm must already exist, which means setVisibleDimensions has run; the existing
        // stack content is not erased.
        mStackCanvas = new Canvas();
        mStackCanvas.setBitmap(mStackBm);

        ArrayList<PhotoTile> tiles;

        // Pick photos and paint them onto bitmap one row at a time, in random positions
        Util.debug("Polaroid Layout: Pick photos");
        // Tiles drawn later overlap earlier ones.
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            for (int columnIndex = 0; columnIndex < cols; columnIndex++) {
                Util.debug("Picking photo for " + rowIndex + ", " + columnIndex);
                tiles = mPhotoPool.getRandomUnused(mContext, 1, true);
                // Throws if the pool returns an empty list.
                PhotoTile tile = tiles.get(0);

                // Prevent too much memory usage
                mPhotoPool.trimActive(MAX_HISTORY);
                mLastPolaroids.add(tile);
                if (mLastPolaroids.size() > MAX_HISTORY) {
                    mLastPolaroids.remove(0);
                }

                tile.mAngleZ = getAngleZ(rowIndex, columnIndex);
                tile.mCenterX = getCenterX(rowIndex, columnIndex);
                tile.mCenterY = getCenterY(rowIndex, columnIndex);

                // Only the newest polaroid bitmap is kept; the previous one is freed before it is
                // replaced.
                if (mCurrentPolaroidBm != null && !mCurrentPolaroidBm.isRecycled()) {
                    mCurrentPolaroidBm.recycle();
                }
                mCurrentPolaroidBm = generatePolaroidPic(tile);

                // no need to scale or preTranslate by total offset per screen
                // since these are paintings on the backing surface (not for scrolling)
                mMatrix.reset();
                mMatrix.preTranslate(tile.mCenterX-0.5f*mCurrentPolaroidBm.getWidth(),
                        tile.mCenterY-0.5f*mCurrentPolaroidBm.getHeight());
                mMatrix.postRotate(tile.mAngleZ, 0.5f*mCurrentPolaroidBm.getWidth(),
                        0.5f*mCurrentPolaroidBm.getHeight());
                mPolaroidPaint.setAlpha(255);
                mStackCanvas.drawBitmap(mCurrentPolaroidBm, mMatrix, mPolaroidPaint);
                mPolaroidPaint.setAlpha(255);
            }

        }
        // Reports the grid size, whether or not all the tiles were drawn.
        return rows * cols;
    }

    /**
     * @return random rotation of the frame in degrees; leaning mostly positive
     * (-0.1 to 1.0 times MAX_POLAROID_ROTATION) on even rows and mostly negative
     * (-1.0 to 0.1 times MAX_POLAROID_ROTATION) on odd rows.
     */
    private float getAngleZ(int row, int column) {
        // Math.random() is in [0, 1). A draw of 0.5 gives 4.5 degrees on even rows and -4.5
        // degrees on odd rows.
        return (row % 2 == 0) ?
                (float) ((-0.1 + Math.random() * 1.1) * MAX_POLAROID_ROTATION) :
                (float) ((-1.0 + Math.random() * 1.1) * MAX_POLAROID_ROTATION);
    }

    /**
     * @return final column center (plus random offset) in the back buffer
     */
    private float getCenterX(int row, int column) {
        // Columns are spread across the 2.5-screen buffer, but the jitter is based on one screen.
        // With width 480 and 4 columns, column 0 is centred at 150 with up to ±60 px of jitter.
        return (float) (mVisibleWidth * OVERSCROLL * (column + 0.5f) / cols + (-1.0 + 2.0*Math.random()) * CENTER_OFFSET_FRACTION_X * mVisibleWidth/(float)cols);
    }

    /**
     * @return final row center (plus random offset) in the back buffer
     */
    private float getCenterY(int row, int column) {
        // With height 800 and 3 rows, row 0 is centred at about 133 with up to ±67 px of jitter.
        return (float) (mVisibleHeight * (row + 0.5f) / rows + (-1.0 + 2.0*Math.random()) * CENTER_OFFSET_FRACTION_Y * mVisibleHeight/(float)rows);
    }

    @Override
    public void setVisibleDimensions(int width, int height) {
        mVisibleWidth = width;
        mVisibleHeight = height;
        Bitmap stockBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.stock1);
        // cut in half to cover whole wallpaper with overscroll
        cols = mVisibleWidth / (stockBitmap.getWidth()/2);
        // Integer division: a 480 px wide screen with a 200 px stock image gives 480 / 100 = 4
        // columns. A screen smaller than half the stock image gives 0; pickPhotos then draws
        // nothing and Random.nextInt(0) throws.
        rows = mVisibleHeight / (stockBitmap.getHeight()/2);

        Util.debug("stock image width: " + stockBitmap.getWidth() + " stock height: "+stockBitmap.getHeight());
        Util.debug("width: " + width + " height: " + height);
        Util.debug("rows: " + rows + ", cols: "+cols);

        // scrollable distance: the stack width minus one visible screen
        mTotalOffsetWidth = 1.5f * width;
        // Must run after mVisibleWidth and mVisibleHeight are set, because the stack is sized from
        // them.
        createCacheBitmaps();
        // Must be set before generatePolaroidPic measures any caption.
        mPolaroidPaint.setTextSize(mPolaroidFrameBm.getHeight()*CAPTION_SIZE_FRACTION);
    }

    private void createCacheBitmaps() {
        // The old stack is freed before it is replaced. The new stack is black, so previously
        // drawn polaroids are gone until pickPhotos repaints.
        if (mStackBm != null && !mStackBm.isRecycled()) {
            mStackBm.recycle();
            mStackBm = null;
        }
        // Create an empty bitmap big enough to hold all the pics
        mStackBm = Bitmap.createBitmap((int) (OVERSCROLL * mVisibleWidth), mVisibleHeight, Bitmap.Config.ARGB_8888);

        // Fill the stack with black
        mStackBm.eraseColor(0xff000000);
        // A 1200 by 800 stack in ARGB_8888 takes 1200 * 800 * 4 = 3,840,000 bytes.
        mStackCanvas = new Canvas();
        mStackCanvas.setBitmap(mStackBm);
    }


    private void prepareNextPolaroid() {

        ArrayList<PhotoTile> tiles;

        try {
            tiles = mPhotoPool.getRandomUnused(mContext, 1, true);
            PhotoTile tile = tiles.get(0);
            // Ensure that we're not using more than our share of memory
            mPhotoPool.trimActive(MAX_HISTORY);

            // Apply random transformations
            int rowIndex = mRandom.nextInt(rows);
            // The new photo reuses a random grid cell, with fresh jitter and rotation.
            int columnIndex = mRandom.nextInt(cols);
            tile.mAngleZ = getAngleZ(rowIndex,columnIndex);
            tile.mCenterX = getCenterX(rowIndex,columnIndex);
            tile.mCenterY = getCenterY(rowIndex,columnIndex);
            mNextTile = tile;

            // The interval is stored as a string; a non-numeric value makes Long.valueOf throw
            // NumberFormatException, which the catch below does not handle.
            String delay = mContext.getSharedPreferences(AppSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString(AppSettings.SETTING_ANIMATION_ITVL, ""+AppSettings.SETTING_ANIMATION_INTERVAL_DEFAULT.getUpdateMillis());

            mPolaroidAnimation = new PolaroidAnimation(mNextTile, 999f, Long.valueOf(delay));
            mCurrentPolaroidBm = generatePolaroidPic(tile);
            // Added last so that getTileFromScreenPosition can skip it while mPolaroidAnimation is
            // set.
            mLastPolaroids.add(tile);
            if (mLastPolaroids.size() > MAX_HISTORY) {
                mLastPolaroids.remove(0);
            }

        } catch (NullPointerException npe) {
            npe.printStackTrace();
            // Only when there are active photos does the catch drop the last one and clear the
            // animation; otherwise mPolaroidAnimation keeps whatever value it had.
            if (mPhotoPool.mActivePhotos.size() > 0) {
                mPolaroidAnimation = null;
                mPhotoPool.mActivePhotos.remove(mPhotoPool.mActivePhotos.size() - 1);
            }
        }
    }

    /**
     * Scale the passed photo to fit on the polariod pic, create and return a new bitmap.
     * Also update the caption on the pic if desired.
     *
     * @param tile the photo to put on the polariod pic
     * @return a new bitmap which is the polariod pic
     */
    private Bitmap generatePolaroidPic(PhotoTile tile) {

        // The caller owns the returned bitmap; pickPhotos recycles it before making the next one.
        Bitmap bm = Bitmap.createBitmap(mPolaroidFrameBm.getWidth(),
                mPolaroidFrameBm.getHeight(), Bitmap.Config.ARGB_8888);
        oCanvas.setBitmap(bm);

        // compute the width and height of the pictures
        // to be placed onto the polaroid frame
        float newPicMarginX = mPolaroidFrameBm.getWidth()*POLAROID_MARGIN;
        float newPicMarginY = mPolaroidFrameBm.getWidth()*POLAROID_MARGIN;
        float newPicWidth = mPolaroidFrameBm.getWidth() * (1.0f - 2.0f * POLAROID_MARGIN);
        int width = (int) newPicWidth;
        int height = (int) (width * POLAROID_HW_RATIO);

        // scale the photo to size width by height and draw
        Bitmap photoBm = tile.getBitmap(width, height, null);
        // The photo is drawn before the frame, so it shows only where the frame bitmap is
        // transparent.
        oCanvas.drawBitmap(photoBm, newPicMarginX, newPicMarginY, mPolaroidPaint);

        // recycle the photo's bitmap
        if (tile.mPhoto.mBitmap != null) {
            // tile.mPhoto.mBitmap is released once the photo has been drawn onto the polaroid.
            tile.mPhoto.mBitmap.recycle();
            tile.mPhoto.mBitmap = null;
        }

        // put the frame on top of the image
        oCanvas.drawBitmap(mPolaroidFrameBm, 0, 0, mPolaroidPaint);

        // take the photo name
        String caption = null;
        if (tile.getPhotoRecord() != null) {
            caption = tile.getPhotoRecord().getCaption();
        }

        // draw the caption if it is not empty
        if (caption != null && !caption.equals("")) {
            // get caption bounding box
            mPolaroidPaint.getTextBounds(caption, 0, caption.length(), oRect);

            // if caption is too long truncate caption
            if (oRect.width() > mPolaroidFrameBm.getWidth()*0.825f) {
                final int captionLength = caption.length();
                final float scaleLength = mPolaroidFrameBm.getWidth()*0.825f;
                // Keeps the share of characters that fits, less 3 for the "...". With a 300 px
                // frame the limit is 247.5 px, so a 40-character caption measuring 330 px keeps
                // floor(40 * 247.5 / 330) - 3 = 27 characters.
                int fragmentTo = (int) Math.floor(((captionLength * scaleLength)/oRect.width()))-3;
                caption = caption.substring(0,fragmentTo)+"...";

            }

            // Measures the baseline up from the bottom edge. ascent() is negative, so subtracting
            // half of it moves the text higher.
            oCanvas.drawText(caption, mPolaroidFrameBm.getWidth()*0.5f, mPolaroidFrameBm.getHeight() -
                    mDpi/1.5f*(POLAROID_SHADOW_MARGIN +
                            (POLAROID_CAPTION_HEIGHT - oRect.height())*0.5f - mPolaroidPaint.ascent()*0.5f), mPolaroidPaint);

        }
        return bm;
    }

    /**
     * Paints the animated polaroid into the stack at its final position, so the photo remains
     * visible after the animation is discarded.
     */
    private synchronized void clearPolaroidAnimation() {
        // Last frame
        if (mPolaroidAnimation != null) {
            mMatrix.reset();
            mMatrix.preTranslate(mNextTile.mCenterX-0.5f *mCurrentPolaroidBm.getWidth(),
                    mNextTile.mCenterY-0.5f * mCurrentPolaroidBm.getHeight());
            mMatrix.postRotate(mNextTile.mAngleZ, 0.5f*mCurrentPolaroidBm.getWidth(),
                    0.5f* mCurrentPolaroidBm.getHeight());
            mPolaroidPaint.setAlpha(255);
            // GRADUAL_ALPHA_FADE_OUT is 0, so this rectangle is drawn with alpha 0.
            mPolaroidPaint.setAlpha((int) (mPolaroidAnimation.getAlpha() * GRADUAL_ALPHA_FADE_OUT));
            mStackCanvas.drawRect(0, 0, mStackCanvas.getWidth(), mStackCanvas.getHeight(), mPolaroidPaint);
            mPolaroidPaint.setAlpha(255);
            mStackCanvas.drawBitmap(mCurrentPolaroidBm, mMatrix, mPolaroidPaint);
            mPolaroidPaint.setAlpha(255);

        }

        mPolaroidAnimation = null;

    }

    /**
     * A missing animation, as after a failed prepareNextPolaroid, counts as pending: draw then
     * prepares the next one.
     */
    @Override
    public boolean needsRedraw(float xOffset, float yOffset) {
        // If the photo is animating, we need to redraw it. If the user is scrolling, we need to redraw.
        return mPendingAnimation || mPolaroidAnimation == null || (mPolaroidAnimation.hasStarted() && !mPolaroidAnimation.isDone()) ||
                xOffset != mXOffset || yOffset != mYOffset;
    }

    @Override
    public void stepWithoutDrawing() {
        // If there is a current animation
        if (mPolaroidAnimation != null) {
            // While paused, the current animation keeps stepping, but no new photo is started.
            if (mPaused || !mPolaroidAnimation.isDone()) {
                mPolaroidAnimation.step();
            } else {
                clearPolaroidAnimation();
                prepareNextPolaroid();
            }
        } else {
            if (!mPaused) {
                clearPolaroidAnimation();
                prepareNextPolaroid();
            }
        }
    }

    @Override
    public void draw(Canvas c, float xOffset, float yOffset) {
        // The base class performs any scheduled reload first.
        super.draw(c, xOffset, yOffset);
        // Kept for needsRedraw to compare against the next offsets.
        mXOffset = xOffset;
        mYOffset = yOffset;

        // Generate first active polaroid
        if (mPolaroidAnimation != null) {
            mPolaroidAnimation.step();
            if (mPolaroidAnimation.isDone()) {
                clearPolaroidAnimation();
                // Set while a new photo is wanted but deferred. It is cleared only once
                // prepareNextPolaroid has run.
                mPendingAnimation = true;

                // Prepare the next animation pic if we're not scrolling
                if (!mPaused && mLastXOffset == xOffset) {
                    // mLastXOffset still holds the previous frame's offset here, so equality means
                    // the user is not scrolling.
                    prepareNextPolaroid();
                    mPendingAnimation = false;
                }
            }
        } else {
            mPendingAnimation = true;

            // Prepare the next animation pic if we're not scrolling
            if (!mPaused && mLastXOffset == xOffset) {
                prepareNextPolaroid();
                mPendingAnimation = false;
            }
        }
        c.drawColor(Color.TRANSPARENT);
        // At xOffset 0.5 with a 720 px offset width, the stack is drawn 360 px to the left.
        c.drawBitmap(mStackBm, -xOffset * mTotalOffsetWidth, 0, mPolaroidPaint);

        // Draw active animation
        if (mPolaroidAnimation != null) {
            if (mNextTile != null && mCurrentPolaroidBm != null && mPolaroidAnimation.hasStarted() && !mPolaroidAnimation.isDone()) {
                // Drawn with alpha 0 because GRADUAL_ALPHA_FADE_OUT is 0.
                mPolaroidPaint.setAlpha((int) (mPolaroidAnimation.getAlpha() * GRADUAL_ALPHA_FADE_OUT));
                c.drawRect(0, 0, c.getWidth(), c.getHeight(), mPolaroidPaint);
                mPolaroidPaint.setAlpha(255);
                mMatrix.reset();
                c.save();
                // Uses the same shift as the stack, so the tile centres are in back-buffer
                // coordinates.
                c.translate(-xOffset * mTotalOffsetWidth, 0);
                mMatrix.preTranslate(mNextTile.mCenterX-0.5f *mCurrentPolaroidBm.getWidth(),
                        mNextTile.mCenterY-0.5f * mCurrentPolaroidBm.getHeight());
                mMatrix.postRotate(mNextTile.mAngleZ, 0.5f*mCurrentPolaroidBm.getWidth(),
                        0.5f* mCurrentPolaroidBm.getHeight());
                // getAlpha() is scaled by 255 for the paint's 0–255 alpha range.
                mPolaroidPaint.setAlpha((int) (mPolaroidAnimation.getAlpha() * 255));
                c.drawBitmap(mCurrentPolaroidBm, mMatrix, mPolaroidPaint);
                c.restore();
                // Besides step() above, the animation also advances by its own increment on every
                // frame in which it is drawn.
                mPolaroidAnimation.addIncrement(mPolaroidAnimation.getIncrement());
                mPolaroidPaint.setAlpha(255);
            }
        }

        // Updated last, so the next frame compares against this one.
        mLastXOffset = xOffset;
    }

    /**
     * Called by the base draw after a reload; this renderer leaves its animation untouched.
     */
    @Override
    public void clearCurrentAnimation() {

    }

}
