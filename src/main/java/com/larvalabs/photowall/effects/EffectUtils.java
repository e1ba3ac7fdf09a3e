/*
 * Static colour helpers. writeToBitmap copies a scaled source region into a new ARGB_8888 bitmap.
 * RGBtoHSB and HSBtoRGB convert between 0–255 channels and hue, saturation and brightness
 * fractions, and HSBtoRGB packs its result through convert as an opaque colour int.
 */
package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class EffectUtils {

    /**
     * The paint's current colour filter applies to the copy, so a caller wanting unchanged pixels
     * clears it first.
     */
    public static Bitmap writeToBitmap(Bitmap bm, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        Bitmap tempBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawBitmap(bm, new Rect(sourceX, sourceY, sourceX2, sourceY2), new RectF(0, 0, targetWidth, targetHeight), paint);
        return tempBitmap;
    }

    /**
     * Hue comes out in [0, 1), not degrees. A non-null hsbvals is filled and returned, so one
     * array can serve a whole loop.
     */
    public static float[] RGBtoHSB(int r, int g, int b, float[] hsbvals) {
        float hue, saturation, brightness;
        if (hsbvals == null) {
            hsbvals = new float[3];
        }
        int cmax = (r > g) ? r : g;
        if (b > cmax) cmax = b;
        int cmin = (r < g) ? r : g;
        if (b < cmin) cmin = b;

        brightness = ((float) cmax) / 255.0f;
        if (cmax != 0)
            saturation = ((float) (cmax - cmin)) / ((float) cmax);
        else
            saturation = 0;
        if (saturation == 0)
            hue = 0;
        else {
            // Each colour sector spans a sixth of the hue range. For 255, 128, 0, red is the
            // maximum, delta is 1530 and hue is 128 / 1530 ≈ .084.
            float delta = (cmax - cmin) * 6;
            if (r == cmax)
                hue = (g - b) / delta;
            else if (g == cmax)
                hue = 1.0f / 3.0f + (b - r) / delta;
            else
                hue = 2.0f / 3.0f + (r - g) / delta;
            // Red as the maximum with blue above green gives a negative value, which is wrapped
            // into range here.
            if (hue < 0)
                hue = hue + 1.0f;
        }
        hsbvals[0] = hue;
        hsbvals[1] = saturation;
        hsbvals[2] = brightness;
        return hsbvals;
    }


    public static int HSBtoRGB(float hue, float saturation, float brightness) {
        if (saturation == 0) {
            return convert(brightness, brightness, brightness);
        } else {
            // With zero saturation this check is skipped, and convert rejects a brightness outside
            // 0..1 instead.
            if ((saturation < 0) || (saturation > 1.0f) || (brightness < 0) || (brightness > 1.0f)) {
                throw new IllegalArgumentException();
            }

            // Only the fractional part of hue counts, so 1.25 and .25 give the same colour. The
            // integer part of h picks the sector, and f is the position inside it.
            float h = (hue - (float) Math.floor(hue)) * 6.0f;
            float f = h - (float) java.lang.Math.floor(h);
            float p = brightness * (1.0f - saturation);
            float q = brightness * (1.0f - saturation * f);
            float t = brightness * (1.0f - (saturation * (1.0f - f)));
            switch ((int) h) {
                case 0:
                    return convert(brightness, t, p);
                case 1:
                    return convert(q, brightness, p);
                case 2:
                    return convert(p, brightness, t);
                case 3:
                    return convert(p, q, brightness);
                case 4:
                    return convert(t, p, brightness);
                case 5:
                    return convert(brightness, p, q);
            }
        }
        return 0;
    }

    /**
     * Scales each fraction to 0..255 with rounding, so .5 becomes 128, and sets alpha to 0xff.
     */
    private static int convert(float red, float green, float blue) {
        if ((red < 0) || (red > 1.0f) || (green < 0) || (green > 1.0f) || (blue < 0) || (blue > 1.0f)) {
            throw new IllegalArgumentException("Bad RGB values");
        }

        int redval = Math.round(255 * red);
        int greenval = Math.round(255 * green);
        int blueval = Math.round(255 * blue);
        return 0xff000000 | (redval << 16) | (greenval << 8) | (blueval);
    }

}
