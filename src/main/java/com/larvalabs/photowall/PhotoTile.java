/*
 * Wraps one Photo with per-tile drawing state (rotation angles, rotation center, alpha and center
 * position) and forwards bitmap and state queries to it. getBitmap goes through the Photo's
 * size-keyed cache, while preparePhoto builds a bitmap that is neither cached nor shaded.
 */
package com.larvalabs.photowall;

import android.graphics.Bitmap;
import android.graphics.Shader;

public class PhotoTile {

    private static final String TAG = null;

    float mAngleX = 0.0f;
    float mAngleY = 0.0f;
    float mAngleZ = 0.0f;

    float mRotCenterX = 0.0f;
    float mRotCenterY = 0.0f;
    float mRotCenterZ = 0.0f;

    float mAlpha = 1;

    float mCenterX = 0f;
    float mCenterY = 0f;

    Photo mPhoto;

    public PhotoTile(Photo np) {
        mPhoto = np;
    }


    public PhotoRecord getPhotoRecord() {
        return mPhoto.photoRecord;
    }

    public boolean hasPhotoRecord() {
        return mPhoto != null && mPhoto.photoRecord != null;
    }

    /**
     * Reads the Photo's cache directly, so a true result means the next getBitmap rebuilds.
     */
    public boolean isBitmapNullOrRecycled() {
        return mPhoto.mBitmap == null || mPhoto.mBitmap.isRecycled();
    }

    public boolean isFullVersionLink() {
    	return mPhoto.isFullVersionLink();
    }
    
    public boolean isLogin() {
        return mPhoto.isLogin();
    }

    public boolean isLoading() {
        return mPhoto.isLoading();
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void recycle() {
        if (mPhoto != null) {
            mPhoto.recycle();
        }
    }

    public void setRotationAngles(float angleX, float angleY, float angleZ) {
        this.mAngleX = angleX;
        this.mAngleY = angleY;
        this.mAngleZ = angleZ;
    }

    /**
     * The result is not stored in the Photo, so the caller owns it.
     */
    public Bitmap preparePhoto(int frameWidth, int frameHeight) {
        if (mPhoto != null) {
            return mPhoto.prepareForShowingInFrame(frameWidth, frameHeight, null);
        } else {
            return null;
        }
    }

    /**
     * The old photo's bitmap is recycled first. A null argument leaves the tile with no photo,
     * after which preparePhoto returns null.
     */
    public void setPhoto(Photo photo) {
        if (mPhoto != null) {
            mPhoto.recycle();
            mPhoto = null;
        }

        if (photo != null) {
            this.mPhoto = photo;
        }
    }

    public Bitmap getBitmap(int frameWidth, int frameHeight, Shader shadingShader) {
        return mPhoto.getBitmap(frameWidth, frameHeight, shadingShader);
    }

    /**
     * The rotation center and alpha are left unchanged.
     */
    public void resetAngles() {
        mAngleX = 0;
        mAngleY = 0;
        mAngleZ = 0;
    }
}
