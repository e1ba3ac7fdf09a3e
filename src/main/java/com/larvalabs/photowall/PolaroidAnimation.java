/*
 * Produces a fade value over time. Each step call first spends elapsed milliseconds on the delay,
 * then moves a counter toward the duration and maps counter divided by duration through the
 * interpolator into alpha. Callers take the unused part of alpha with getIncrement and report it
 * back with addIncrement.
 */
package com.larvalabs.photowall;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/** Janky implementation of an animation as a helper class. :-) */
public class PolaroidAnimation {
    private float mAlpha;
    PhotoTile mTile;
    private float mDuration;
    private float mCounter;
    double stepTime;
    private float mDelay;
    private float mDelayCounter;
    private float mAccumulated;
    Interpolator mInterpolator = new LinearInterpolator();
    double mLastTime = 0;

    public PolaroidAnimation(PhotoTile photoTile, float duration, float delay) {
        mTile = photoTile;
        mDuration = duration;
        mCounter = 0;
        mDelay = delay;
        mDelayCounter = 0;
        mAccumulated = 0;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public boolean hasStarted() {
        return !isWaitingToStart();
    }

    public boolean isWaitingToStart() {
        return mDelayCounter < mDelay;
    }

    public boolean isDone() {
        // The animation counts as done only when the counter has reached the duration and all of
        // alpha has been taken through addIncrement. For example, alpha 1.0 with 0.7 accumulated
        // still leaves 0.3 pending.
        if (mCounter >= mDuration && getIncrement() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public float getIncrement() {
        return mAlpha - mAccumulated;
    }

    public void addIncrement(float inc) {
        mAccumulated += inc;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void step() {
        // The first step uses a tiny fixed time step; later steps use elapsed milliseconds.
        if (mLastTime == 0) {
            stepTime = 0.01;
        } else {
            stepTime = System.currentTimeMillis() - mLastTime;
        }
        mLastTime = System.currentTimeMillis();
        if (mDelayCounter < mDelay) {
            mDelayCounter += stepTime;
            // The clamp keeps the delay from spilling into the run phase, so any time past the
            // delay in this step is dropped.
            mDelayCounter = Math.min(mDelay, mDelayCounter);
        } else {
            mCounter += stepTime;
            mCounter = Math.min(mDuration, mCounter);
            mAlpha = mInterpolator.getInterpolation(mCounter / mDuration);
        }
    }
}
