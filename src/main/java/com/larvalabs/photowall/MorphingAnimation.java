/*
 * Cross-fades one photo tile into another, then puts the new tile in the pool slot in place of the
 * old one. start must run before step, because it sets the start time and, if none was given, the
 * linear interpolator that step reads. Each step sets the old tile's alpha to 1 - a and the new
 * tile's to a, as a goes from 0 to 1 over the full duration. The caller polls isDone to learn when
 * the fade has finished.
 */
package com.larvalabs.photowall;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A special-purpose animation chooser for what we need here. Could probably be a lot better.
 */
public class MorphingAnimation {

    private static final String TAG = "MorphingAnimation";
    float mAlpha;
    float mTAlpha;
    float mIAlpha;

    double mStart;
    double mDuration;

    PhotoTile mPhotoTile;
    PhotoTile mNewPhotoTile;

    Animation.AnimationListener mListener;

    Interpolator mInterpolator;

    private static final int STATE_IDLE = 0;
    private static final int STATE_HIDING = 1;
    private static final int STATE_REVEALING = 2;
    private static final int STATE_DONE = 3;
    private int mState = STATE_IDLE;
    PhotoPool mPhotoPool;
    int mMorphingPoolPosition;

    private boolean mPaused = false;
    /** When the animation was paused, so resume can move the start time on by the pause. */
    private double mPauseTime;

    public MorphingAnimation(double duration, PhotoTile oldPhotoTile, PhotoTile newPhotoTile, PhotoPool photoPool, int position) {
        mDuration = duration;
        mPhotoTile = oldPhotoTile;
        mNewPhotoTile = newPhotoTile;
        // The incoming tile is hidden from construction onward, before start runs.
        mNewPhotoTile.setAlpha(0);
        mPhotoPool = photoPool;
        mMorphingPoolPosition = position;
        prepareAnimation(0, 1.0f);
    }

    private void prepareAnimation(float alpha, float targetAlpha) {
        mIAlpha = alpha;
        mAlpha = mIAlpha;

        mTAlpha = targetAlpha;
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
            // Moves the start later by the paused span, so the fade continues where it stopped.
            mStart += System.currentTimeMillis() - mPauseTime;
        }
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    // Interpolated progress and elapsed fraction of the morph
    float delta;
    float deltaTime;

    /**
     * Advances the animation.
     */
    public void step() {
        // While paused, both alphas stay where they are.
        if (mPaused || mPhotoTile == null) {
            return;
        }

        deltaTime = (float) ((System.currentTimeMillis() - mStart) / mDuration);
        delta = Math.min(1, mInterpolator.getInterpolation(deltaTime));
        // With a linear interpolator and a 1000 ms duration, at 250 ms a = 0.25, so the old tile
        // shows at 0.75 and the new one at 0.25.
        mAlpha = mIAlpha + (mTAlpha - mIAlpha) * delta;
        try {
            mPhotoTile.setAlpha(1 - mAlpha);
            mNewPhotoTile.setAlpha(mAlpha);
            switch (mState) {
                case STATE_HIDING:
                    if (delta >= 0.5f || deltaTime >= 1.0f) {
                        // The halfway state change only marks progress; the alphas follow delta
                        // directly.
                        mState = STATE_REVEALING;
                    }
                    break;
                case STATE_REVEALING:
                    if (delta >= 1.0f || deltaTime >= 1.0f) {
                        // Sets the new tile to exactly the target alpha of 1.0, whatever the last
                        // interpolated value was.
                        mNewPhotoTile.setAlpha(mTAlpha);
                        mState = STATE_DONE;
                        // Releases the old photo, then gives its pool slot to the new tile. This
                        // runs once, because the state is then done and later steps match neither
                        // case.
                        mPhotoTile.mPhoto.recycle();
                        mPhotoPool.replace(mMorphingPoolPosition, mNewPhotoTile);
                    }

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
