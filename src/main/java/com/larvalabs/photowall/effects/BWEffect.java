/*
 * Draws a region of a bitmap in greyscale with extra contrast. Every output channel gets the same
 * weighted sum of red, green and blue, through one colour filter built per instance from that
 * matrix. The filter is set on the caller's paint and stays there after the draw.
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

public class BWEffect extends PhotoEffect {

    /**
     * Each channel weight is .33 × 1.2 = .396, so opaque white sums to about 303; minus .1 × 255
     * alpha that is about 277, clamped to 255.
     */
    public final static float mContrastScale = 1.2f;
    public final static float mContrastOffset = -0.100000024f;

    // The contrast offset sits in the alpha column, so it scales with the pixel's alpha.
    public final static ColorMatrix BW_CM = new ColorMatrix(new float[] {
            .33f * mContrastScale, .33f * mContrastScale, .33f * mContrastScale, mContrastOffset, 0,
            .33f * mContrastScale, .33f * mContrastScale, .33f * mContrastScale, mContrastOffset, 0,
            .33f * mContrastScale, .33f * mContrastScale, .33f * mContrastScale, mContrastOffset, 0,
            0, 0, 0, 1, 0
    });

    private ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(BW_CM);

    public BWEffect() {
        super(AppSettings.FX_BW, R.string.pref_fx_bw, true);
    }

    /**
     * Stretches the source rectangle onto (0,0)–(targetWidth, targetHeight) of the canvas.
     */
    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        paint.setColorFilter(colorMatrixColorFilter);
        toScreenCanvas.drawBitmap(bm, new Rect(sourceX, sourceY, sourceX2, sourceY2), new RectF(0, 0, targetWidth, targetHeight), paint);
    }
}
