/*
 * Base type for the photo effects: it holds a setting key, a string resource id and a free flag.
 * Subclasses draw a bitmap's source rectangle scaled onto the canvas.
 */
package com.larvalabs.photowall.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class PhotoEffect {

    private String setting;
    private int settingResId;
    boolean free;

    /**
     * The description argument is stored as the key that getSetting returns.
     */
    protected PhotoEffect(String description, int settingResId, boolean free) {
        this.setting = description;
        this.settingResId = settingResId;
        this.free = free;
    }

    public boolean isFree() {
        return free;
    }

    public String getSetting() {
        return setting;
    }

    public int getSettingResId() {
        return settingResId;
    }

    public abstract void drawWithEffect(Bitmap bm, Canvas toScreenCanvas, Paint paint, int sourceX, int sourceY, int sourceX2, int sourceY2, int targetWidth, int targetHeight);

}
