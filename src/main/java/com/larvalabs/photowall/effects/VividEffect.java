package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.larvalabs.photowall.AppSettings;
import com.larvalabs.photowall.R;

public class VividEffect extends PhotoEffect {

    private int brightness;

    public VividEffect(int brightness) {
        super(AppSettings.FX_VIVID, R.string.pref_fx_vivid, false);
        this.brightness = brightness;
    }

    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        // brightness is a percentage added to HSB brightness. A value of 0 or less leaves
        // brightness unchanged.
        float b = brightness / 100f;
        float[] hsv = new float[3];
        // Each target pixel reads the source pixel it maps to, scaling the source rectangle to
        // the target size.
        for (int y = 0; y < targetHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                // Alpha is dropped here, and every point drawn is opaque.
                int v = bm.getPixel(sourceX + x * (sourceX2 - sourceX) / targetWidth, sourceY + y * (sourceY2 - sourceY) / targetHeight);
                int red = (v & 0x00ff0000) >> 16;
                int green = (v & 0x0000ff00) >> 8;
                int blue = (v & 0x000000ff);
                EffectUtils.RGBtoHSB(red, green, blue, hsv);
                // Saturation
                // Increase saturation for all colors with lots of diminishing returns. Basically, as saturation approaches 1.0, the increase is minimal.
                hsv[1] = (float) Math.sqrt(hsv[1]);
                // Brightness
                if (b > 0) {
                    // Brightness increases linearly.
                    hsv[2] += b;
                    // HSBtoRGB throws above 1, so the sum is capped.
                    if (hsv[2] > 1.0f) hsv[2] = 1.0f;
                }
                v = EffectUtils.HSBtoRGB(hsv[0], hsv[1], hsv[2]);
                paint.setColor(v);
                toScreenCanvas.drawPoint(x, y, paint);
            }
        }
    }

}
