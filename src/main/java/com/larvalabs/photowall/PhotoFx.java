/*
 * Maps a photo-effect name to a color filter, and draws a blocky, pixelated version of a bitmap
 * region. readFx loads the name from shared preferences into the static mCurrentFx, which
 * getCurrentFx returns afterwards and getCurrentColorFilter passes on. One of those two methods
 * must therefore run before the filter lookup. Sepia and black-and-white use fixed color matrices
 * that also raise contrast; the other names give no filter.
 */
package com.larvalabs.photowall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class PhotoFx {
    public static final String TEST = "test";
    public static final String NO_FX = "no_fx";
    public static final String SEPIA = "sepia";
    public static final String BW = "bw";
    public static final String EIGHT_BIT = "eight_bit";

    /**
     * Each matrix multiplies its channel weights by this scale and adds the offset, on the 0 to
     * 255 scale. In black-and-white, a mid grey of 100 in each channel gives 0.33*1.5*300 - 80 =
     * 68.5.
     */
    public static final float mContrastScale = 1.5f;
    public static final float mContrastOffset = -80f;  // For lighter photos.

    private static String mCurrentFx = null;

    public static final ColorMatrix SEPIA_CM = new ColorMatrix(new float[] {
            .393f*mContrastScale,  .769f*mContrastScale,  .189f*mContrastScale,  0f,     mContrastOffset,    // Red
            .349f*mContrastScale,  .686f*mContrastScale,  .168f*mContrastScale,  0f,     mContrastOffset,    // Green
            .272f*mContrastScale,  .534f*mContrastScale,  .131f*mContrastScale,  0f,     mContrastOffset,    // Blue
            0f,     0f,     0f,     1f,     0f });
    public static final ColorMatrix BW_CM = new ColorMatrix(new float[] {
            .33f*mContrastScale,  .33f*mContrastScale,  .33f*mContrastScale,  0f,     mContrastOffset,    // Red
            .33f*mContrastScale,  .33f*mContrastScale,  .33f*mContrastScale,  0f,     mContrastOffset,    // Green
            .33f*mContrastScale,  .33f*mContrastScale,  .33f*mContrastScale,  0f,     mContrastOffset,    // Blue
            0f,     0f,     0f,     1f,     0f });

    public static String getCurrentFx(Context ctx) {
        // Without a context, the cached value is returned even while it is still null.
        if (mCurrentFx == null && ctx != null) {
            return readFx(ctx);
        }
        return mCurrentFx;
    }

    public static String readFx(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(AppSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // A missing preference reads as TEST, which getColorFilter maps to no filter.
        mCurrentFx = prefs.getString("photofx", TEST);
        return mCurrentFx;
    }

    public static ColorMatrixColorFilter getCurrentColorFilter() {
        return getColorFilter(mCurrentFx);
    }

    /**
     * photoFx must be non-null, since equals is called on it. Names other than sepia and bw,
     * including EIGHT_BIT, give null.
     */
    public static ColorMatrixColorFilter getColorFilter(String photoFx) {
        ColorMatrixColorFilter cf = null;
        if (photoFx.equals(NO_FX)) {
            cf = null;
        } else if (photoFx.equals(SEPIA)) {
            cf = new ColorMatrixColorFilter(SEPIA_CM);
        } else if (photoFx.equals(BW)) {
            cf = new ColorMatrixColorFilter(BW_CM);
        }
        return cf;
    }

    private static int EIGHT_BIT_BLOCK_SIZE = 5;


    /**
     * Draws the bitmap as solid blocks, each colored with the pixel at the block's center.
     */
    public static void doEightBit(Bitmap bm, Canvas c, Paint p, int left, int top, int right, int bottom, int width, int height) {
        int blockSizeFinal = EIGHT_BIT_BLOCK_SIZE;
        // Converts the output block size to source pixels. For a 1000-pixel-wide source region
        // drawn 500 wide, one 5-pixel block spans 10 source pixels, and block 0 samples x = left +
        // 5. Rows use the same horizontal scale.
        final float blockSizeOriginal = blockSizeFinal * (right - left) / ((float) width);
        final float blockCountH = (float) width / blockSizeFinal;
        final float blockCountV = (float) height / blockSizeFinal;
        // The block counts are floats, so a partial block at the edge is still drawn: a width of
        // 502 gives 100.4, hence 101 columns.
        for (int i = 0; i < blockCountH; i++) {
            for (int j = 0; j < blockCountV; j++) {
                int x = left + (int)((i + .5f)  * blockSizeOriginal);
                int y = top + (int)((j + .5f)  * blockSizeOriginal);

                // TODO: average a block rather than taking the center pixel
                x = Math.min(x, bm.getWidth() - 1);
                // Together with the x clamp above, this keeps the sample inside the bitmap when
                // rounding or a partial block lands past the last row or column.
                y = Math.min(y, bm.getHeight() - 1);

                int color = bm.getPixel(x, y);

                p.setColor(color);
                c.drawRect(i*blockSizeFinal, j*blockSizeFinal, (i+1)*blockSizeFinal, (j+1)*blockSizeFinal, p);
            }
        }
    }

}
