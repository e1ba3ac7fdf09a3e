/*
 * Draws a bitmap region in sepia with added contrast. A colour filter built once per instance from
 * a fixed matrix is set on the caller's paint, where it stays after the draw.
 */
package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.larvalabs.photowall.AppSettings;
import com.larvalabs.photowall.R;

public class SepiaEffect extends PhotoEffect {

    public final static float mContrastScale = 1.5f;
    /**
     * This offset sits in the constant column, so after the 1.5× weighting 80 is subtracted from
     * each channel in 0–255 units, whatever the alpha.
     */
    public final static float mContrastOffset = -80.0f;

    /**
     * For grey 128 the rows give about 179, 151 and 100, a brown, while white overflows in every
     * channel and clamps to 255.
     */
    public final static ColorMatrix SEPIA_CM = new ColorMatrix(new float[] {
            .393f * mContrastScale, .769f * mContrastScale, .189f * mContrastScale, 0, mContrastOffset,
            .349f * mContrastScale, .686f * mContrastScale, .168f * mContrastScale, 0, mContrastOffset,
            .272f * mContrastScale, .534f * mContrastScale, .131f * mContrastScale, 0, mContrastOffset,
            0, 0, 0, 1, 0
    });

        private ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(SEPIA_CM);

        public SepiaEffect() {
            super(AppSettings.FX_SEPIA, R.string.pref_fx_sepia, true);
        }

        public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
            paint.setColorFilter(colorMatrixColorFilter);
            toScreenCanvas.drawBitmap(bm, new Rect(sourceX, sourceY, sourceX2, sourceY2), new RectF(0, 0, targetWidth, targetHeight), paint);
        }
}
