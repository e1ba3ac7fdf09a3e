/*
 * Spins one photo tile a full turn about its vertical axis and swaps in the new photo while the
 * tile is edge-on. start must run before step, because it sets the start time and, if none was
 * given, a linear interpolator. Each step reads the clock, sets the tile's angles and moves
 * through hiding, revealing and done, and the caller polls isDone. pause and resume shift the
 * start time so the paused span does not count.
 */
package com.larvalabs.photowall;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A special-purpose animation chooser for what we need here. Could probably be a lot better.
 * 
 * 
 */
public class FlipperAnimation {

    private static final String TAG = "FlipperAnimation";
    float mAngleX, mAngleY, mAngleZ;
    float mTAngleX, mTAngleY, mTAngleZ;
    /**
     * Current, target and initial angles in degrees. The current angle runs from initial to target
     * as progress goes from 0 to 1.
     */
    float mIAngleX, mIAngleY, mIAngleZ;

    double mStart;
    double mDuration;

    PhotoTile mPhotoTile;
    Photo mNewPhoto;

    Animation.AnimationListener mListener;

    Interpolator mInterpolator;
    PhotoPool mPool;

    private static final int STATE_IDLE = 0;
    private static final int STATE_HIDING = 1;
    private static final int STATE_REVEALING = 2;
    private static final int STATE_DONE = 3;
    private int mState = STATE_IDLE;

    private boolean mPaused = false;
    /** When the animation was paused, so resume can move the start time on by the pause. */
    private double mPauseTime;

    public FlipperAnimation(double duration, PhotoTile photoTile, Photo newPhoto) {
        mDuration = duration;
        mNewPhoto = newPhoto;
        mPhotoTile = photoTile;
        // In the hiding half the tile aims for 180 degrees about Y.
        prepareAnimation(0, 0, 0, 0, 180, 0);
    }

    private void prepareAnimation(float x, float y, float z, float tx, float ty, float tz) {
        mIAngleX = x;
        mIAngleY = y;
        mIAngleZ = z;
        mAngleX = mIAngleX;
        mAngleY = mIAngleY;
        mAngleZ = mIAngleZ;

        mTAngleX = tx;
        mTAngleY = ty;
        mTAngleZ = tz;
    }

    public void setDuration(double duration) {
        mDuration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void start() {
        mStart = System.currentTimeMillis();
        mState = STATE_HIDING;
        mPaused = false;
        if (mInterpolator == null) {
            mInterpolator = new LinearInterpolator();
        }
    }

    public void setListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    public boolean isDone() {
        return mState == STATE_DONE;
    }

    public void pause() {
        if (!mPaused) {
            mPauseTime = System.currentTimeMillis();
        }
        mPaused = true;
    }

    public void resume() {
        if (mPaused) {
            // For example, pausing at 1500 ms and resuming at 1800 ms moves the start 300 ms
            // later, so progress picks up where it stopped.
            mStart += System.currentTimeMillis() - mPauseTime;
        }
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    private void resetAngles() {
        mIAngleX = 0;
        mIAngleY = 0;
        mIAngleZ = 0;
        mAngleX = 0;
        mAngleY = 0;
        mAngleZ = 0;
        mTAngleX = 0;
        mTAngleY = 0;
        mTAngleZ = 0;
    }

    // Interpolated progress and elapsed fraction of the current half of the flip
    float delta;
    float deltaTime;

    /**
     * Advances the animation.
     */
    public void step() {
        // With no tile there is nothing to rotate, so the animation ends at once with its angles
        // zeroed.
        if (mPhotoTile == null) {
            resetAngles();
            mState = STATE_DONE;
            return;
        }

        if (!mPaused) {
            // Elapsed time is measured against half the duration, and the start time is not reset
            // between halves. So with a 2000 ms duration, the whole flip ends after 1000 ms.
            deltaTime = (float) ((System.currentTimeMillis() - mStart) / (0.5 * mDuration));
            delta = Math.min(1, mInterpolator.getInterpolation(deltaTime));
            mAngleX = mIAngleX + (mTAngleX - mIAngleX) * delta;
            mAngleY = mIAngleY + (mTAngleY - mIAngleY) * delta;
            mAngleZ = mIAngleZ + (mTAngleZ - mIAngleZ) * delta;
            try {
                mPhotoTile.setRotationAngles(mAngleX, mAngleY, mAngleZ);
                switch (mState) {
                    case STATE_HIDING:
                        // The swap happens when delta reaches 0.5, which is 90 degrees, with the
                        // tile edge-on. The revealing half then maps the same progress onto 180 to
                        // 360 degrees, so it resumes at 180 + 180 * 0.5 = 270, which is also
                        // edge-on, and no jump shows.
                        if (delta >= 0.5f || deltaTime >= 1.0f) {
                            mPhotoTile.setPhoto(mNewPhoto);
                            mState = STATE_REVEALING;
                            prepareAnimation(mAngleX, 180, mAngleZ, 0, 360, 0);
                        }
                        break;
                    case STATE_REVEALING:
                        if (delta >= 1.0f || deltaTime >= 1.0f) {
                            mState = STATE_DONE;
                            // 360 degrees looks the same as 0, so resetting the angles sends the
                            // tile back to the renderer's flat first drawing pass.
                            mPhotoTile.resetAngles();
                        }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
