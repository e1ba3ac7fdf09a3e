package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Chains effects so each one's output feeds the next. Only the last effect draws to the screen
 * canvas, and each stage gets the same paint, cleared of any colour filter before it.
 */
public class CompoundEffect extends PhotoEffect {

    PhotoEffect[] fx;

    public CompoundEffect(String name, int descriptionResId, PhotoEffect ... fx) {
        super(name, descriptionResId, false);
        this.fx = fx;
    }

    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        // The region is scaled to target size first, so every later stage reads the full bitmap
        // from (0,0). A filter left on the paint must not tint this copy, nor a stage that sets none.
        paint.setColorFilter(null);
        Bitmap tempBitmap = EffectUtils.writeToBitmap(bm, paint, sourceX, sourceY, sourceX2, sourceY2, targetWidth, targetHeight);
        Bitmap tempBitmap2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        Canvas tempCanvas2 = new Canvas(tempBitmap2);
        // The two buffers swap roles after each stage. With a single effect, the loop is skipped.
        for (int i = 0; i < fx.length - 1; i++) {
            fx[i].drawWithEffect(tempBitmap, tempCanvas2, paint, 0, 0, targetWidth, targetHeight, targetWidth, targetHeight);
            Bitmap temp = tempBitmap;
            Canvas tempC = tempCanvas;
            tempBitmap = tempBitmap2;
            tempCanvas = tempCanvas2;
            tempBitmap2 = temp;
            tempCanvas2 = tempC;
            paint.setColorFilter(null);
        }
        fx[fx.length - 1].drawWithEffect(tempBitmap, toScreenCanvas, paint, 0, 0, targetWidth, targetHeight, targetWidth, targetHeight);
    }
}
