/*
 * Tints a bitmap region with one colour. The constructor turns the packed RGB value into a
 * colour-matrix filter. That filter first reduces each pixel to an equal sum of its channels, then
 * maps mid grey to the chosen colour. The draw sets the filter on the caller's paint and leaves it
 * there.
 */
package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class ColorEffect extends PhotoEffect {

    private ColorMatrixColorFilter colorMatrixColorFilter;

    public ColorEffect(int colorValue, String name, int descriptionResId) {
        super(name, descriptionResId, false);
        float r0 = 0;
        float r1 = 0;
        float r2 = 0;
        float g0 = 0;
        float g1 = 0;
        float g2 = 0;
        float b0 = 0;
        float b1 = 0;
        float b2 = 0;

        float bw = 0.5f;
        float nbw = 1.0f - bw;
        // Only the low 24 bits are read, and each channel becomes a fraction in 0..1.
        float r = (colorValue & 0x00ff0000) >> 16;
        r = r / 255;
        float g = (colorValue & 0x0000ff00) >> 8;
        g = g / 255;
        float b = (colorValue & 0x000000ff);
        b = b / 255;
        float numWhiteRed = ((1.0f - r) * (1.0f - r) + nbw * nbw);
        float numRed = (r * r + bw * bw);
        // The bw and nbw terms are equal, so this holds exactly when the channel is below .5. Then
        // an opaque grey X gives 2(1 − r)X + (2r − 1)·255, which is 255 for white; otherwise the
        // output is 2rX.
        if (numWhiteRed > numRed) {
            r1 = (1.0f - r) / 3.0f / nbw;
            r2 = (r - 1.0f) / nbw + 1.0f;
            r0 = r1;
        } else {
            r1 = r / 3.0f / bw;
            r2 = 0.0f;
            r0 = r1;
        }
        float numWhiteGreen = ((1.0f - g) * (1.0f - g) + nbw * nbw);
        float numGreen = (g * g + bw * bw);
        if (numWhiteGreen > numGreen) {
            g1 = (1.0f - g) / 3.0f / nbw;
            g2 = (g - 1.0f) / nbw + 1.0f;
            g0 = g1;
        } else {
            g1 = g / 3.0f / bw;
            g2 = 0.0f;
            g0 = g1;
        }
        float numWhiteBlue = ((1.0f - b) * (1.0f - b) + nbw * nbw);
        float numBlue = (b * b + bw * bw);
        if (numWhiteBlue > numBlue) {
            b1 = (1.0f - b) / 3.0f / nbw;
            b2 = (b - 1.0f) / nbw + 1.0f;
            b0 = b1;
        } else {
            b1 = b / 3.0f / bw;
            b2 = 0.0f;
            b0 = b1;
        }
        // Example 0x336699: red is .2, so r1 ≈ .533 and r2 = −.6. Opaque grey 127.5 then gives
        // .533 × 382.5 − 153 ≈ 51, which is 0x33.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                r0, r1, r1, r2, 0,
                g0, g1, g1, g2, 0,
                b0, b1, b1, b2, 0,
                0, 0, 0, 1, 0
        });
        colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        paint.setColorFilter(colorMatrixColorFilter);
        toScreenCanvas.drawBitmap(bm, new Rect(sourceX, sourceY, sourceX2, sourceY2), new RectF(0, 0, targetWidth, targetHeight), paint);
    }
}
