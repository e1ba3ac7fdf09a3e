/*
 * Recolours a bitmap region with a fresh random colour matrix on every draw, so the same photo
 * comes out in different hues each time. The matrix array is static, so each call rewrites it and
 * all instances share it. The resulting filter is left on the caller's paint.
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

import java.util.Random;

public class WildEffect extends PhotoEffect {

    public final static float mContrastScale = 1.5f;
    public final static float mContrastOffset = -80.0f;

    private final static float[] matrix = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 1, 0
    };

    private final static Random RANDOM = new Random();

    public WildEffect() {
        super(AppSettings.FX_WILD, R.string.pref_fx_wild, false);
    }

    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        final float[] v = new float[4];
        for (int i = 0; i < 3; i++) {
            float t = 0.0f;
            for (int j = 0; j < 4; j++) {
                v[j] = RANDOM.nextFloat() - 0.5f;
                t += v[j];
            }
            // Dividing by the row sum makes the four weights for red, green, blue and alpha total
            // 1, so opaque white stays white. A sum near zero would blow the weights up, so the
            // row's own channel first gets an extra 1. For example, .3, −.2, .05, −.1 (sum .05)
            // becomes 1.238, −.190, .048, −.095.
            if (Math.abs(t) > 0.1) {
                v[0] /= t;
                v[1] /= t;
                v[2] /= t;
                v[3] /= t;
            } else {
                v[i] += 1.0f;
                t += 1.0f;
                v[0] /= t;
                v[1] /= t;
                v[2] /= t;
                v[3] /= t;
            }
            for (int j = 0; j < 4; j++) {
                matrix[i * 5 + j] = v[j];
            }
        }
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
        paint.setColorFilter(colorMatrixColorFilter);
        toScreenCanvas.drawBitmap(bm, new Rect(sourceX, sourceY, sourceX2, sourceY2), new RectF(0, 0, targetWidth, targetHeight), paint);
    }
}
