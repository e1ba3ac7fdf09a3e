/*
 * Hands each draw, with every argument unchanged, to one of its effects picked at random. One
 * Random is shared by all instances.
 */
package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class RandomEffect extends PhotoEffect {

    private static final Random RANDOM = new Random();

    private PhotoEffect[] effects;

    public RandomEffect(String name, int descStringId, PhotoEffect ... effects) {
        super(name, descStringId, false);
        this.effects = effects;
    }

    public void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight) {
        // nextInt gives an index from 0 to length − 1 with equal odds; an empty array makes it
        // throw IllegalArgumentException.
        PhotoEffect pe = effects[RANDOM.nextInt(effects.length)];
        pe.drawWithEffect(bm, toScreenCanvas, paint, sourceX, sourceY, sourceX2, sourceY2, targetWidth, targetHeight);
    }

}
