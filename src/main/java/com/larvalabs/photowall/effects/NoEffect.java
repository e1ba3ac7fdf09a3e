/*
 * Draws a bitmap region unchanged, scaled to fill the target area, as a free effect.
 */
package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.larvalabs.photowall.AppSettings;
import com.larvalabs.photowall.R;

public class NoEffect extends PhotoEffect {

    public NoEffect() {
        super(AppSettings.FX_NONE, R.string.pref_fx_none, true);
    }

    /**
     * Sets no colour filter, so one already on the paint still applies.
     */
    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        toScreenCanvas.drawBitmap(bm, new Rect(sourceX, sourceY, sourceX2, sourceY2), new RectF(0, 0, targetWidth, targetHeight), paint);
    }
}
