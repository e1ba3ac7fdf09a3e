/*
 * Changes the colour saturation of a bitmap region. The colour-matrix filter is built once in the
 * constructor and set on the caller's paint before the scaled draw, where it remains afterwards.
 */
package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class SaturationEffect extends PhotoEffect {

    private ColorMatrixColorFilter colorMatrixColorFilter;

    public SaturationEffect(float saturationAmount, String name, int descriptionResId) {
        super(name, descriptionResId, false);
        ColorMatrix colorMatrix = new ColorMatrix();
        // 0 gives greyscale, 1 leaves colours unchanged, and values above 1 push them further from
        // grey.
        colorMatrix.setSaturation(saturationAmount);
        colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        paint.setColorFilter(colorMatrixColorFilter);
        toScreenCanvas.drawBitmap(bm, new Rect(sourceX, sourceY, sourceX2, sourceY2), new RectF(0, 0, targetWidth, targetHeight), paint);
    }
}
