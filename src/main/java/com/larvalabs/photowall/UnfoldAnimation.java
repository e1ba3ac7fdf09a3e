package com.larvalabs.photowall;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.larvalabs.Util;

/**
 * This class manages the animation that happens in the Photowall wallpaper when the user is shown a new set of images.
 * It encapsulates the logic needed to hide the current photo view and show a new one.
 *
 */
public class UnfoldAnimation {
    private static final String TAG = "UnfoldAnimation";
    /** The grid position of the animation. */
    private int mClusterPosition = 0;
    /** The duration of the animation in milliseconds. */
    double mDuration;
    Interpolator mInterpolator;
    /** The start time of the animation. */
    double mStart;
    float delta, deltaTime;
    private boolean mPaused = false;
    /** When the animation was paused, so resume can move the start time on by the pause. */
    private double mPauseTime;
    private PhotoCluster mNextCluster;
    private PhotoCluster mCurrentCluster;

    /** The animation is idle. */
    private static final int STATE_IDLE = 0;
    /** The animation is hiding the current set of photos. */
    private static final int STATE_HIDING = 1;
    /** The animation is showing the next set of photos. */
    private static final int STATE_REVEALING = 2;
    /** The animation is finished. */
    private static final int STATE_DONE = 3;

    /** The current state of the animation. */
    private int mState = STATE_IDLE;

    Animation.AnimationListener mListener;

    /**
     * Creates a new animation with the given position, duration, and associated photo clusters.
     *
     * @param clusterPosition The grid position of the current photo cluster.
     * @param duration        The duration of this animation.
     * @param currentCluster  The currently displayed photo cluster.
     * @param nextCluster     The next photo cluster to be displayed.
     */
    public UnfoldAnimation(int clusterPosition, double duration, PhotoCluster currentCluster, PhotoCluster nextCluster) {
        mClusterPosition = clusterPosition;
        mDuration = duration;
        mCurrentCluster = currentCluster;
        mNextCluster = nextCluster;
    }

    /** Returns the grid position of the animation. */
    public int getClusterPosition() {
        return mClusterPosition;
    }

    /** Returns the photo cluster of the current photo display. */
    public PhotoCluster getCurrentCluster() {
        return mCurrentCluster;
    }

    /** Returns the photo cluster of the next photos to be displayed. */
    public PhotoCluster getNextCluster() {
        return mNextCluster;
    }

    /** Sets the duration in milliseconds of the animation. */
    public void setDuration(double duration) {
        mDuration = duration;
    }

    /** Sets the interpolator this animation should use. */
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /** Starts the animation. Resets the state and associated photo clusters. */
    public void start() {
        // step depends on start having set the start time and the interpolator.
        mStart = System.currentTimeMillis();
        mState = STATE_HIDING;
        mPaused = false;
        if (mInterpolator == null) {
            mInterpolator = new LinearInterpolator();
        }
        mCurrentCluster.setAnimationOrder(PhotoCluster.ANIMATION_OUT);
        mNextCluster.setAnimationOrder(PhotoCluster.ANIMATION_IN);
    }

    /** Sets the listener which will be notified of changes in this animation. */
    public void setListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    /** Returns true if the animation is completed. */
    public boolean isDone() {
        return mState == STATE_DONE;
    }

    /** Pauses the animation. */
    public void pause() {
        if (!mPaused) {
            mPauseTime = System.currentTimeMillis();
        }
        mPaused = true;
    }

    /** Resumes the animation from the last state; the paused time does not count as elapsed. */
    public void resume() {
        if (mPaused) {
            mStart += System.currentTimeMillis() - mPauseTime;
        }
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /** Calculates the next time step for the animation. */
    public void step() {
        if (!mPaused) {
            // Render the clusters' state for the current delta.
            if (mCurrentCluster != null) {
                // This is the fraction of the duration elapsed, e.g. 750 ms of 1500 gives 0.5. It
                // isn't clamped and can pass 1; delta is capped at 1.
                deltaTime = (float) ((System.currentTimeMillis() - mStart) / mDuration);
                delta = Math.min(1.0f, mInterpolator.getInterpolation(deltaTime));

                // mNextCluster is not checked for null; a NullPointerException is caught below.
                try {
                    Util.debug("Animation fraction: " + delta + " (time:" + deltaTime + ")");
                    // Both clusters get the same fraction; the order values set in start tell them
                    // apart.
                    mCurrentCluster.setAnimationFraction(delta);
                    mNextCluster.setAnimationFraction(delta);

                    // Check for exit conditions.
                    switch (mState) {
                        case STATE_HIDING:
                            // Start revealing once the delta is sufficient or the animation time has run out.
                            if (delta >= 0.5f || deltaTime >= 1f) {
                                mState = STATE_REVEALING;
                            }
                            break;
                        case STATE_REVEALING:
                            // Check for the end of the animation.
                            if (delta >= 1f || deltaTime >= 1f) {
                                mState = STATE_DONE;
                                // Animation state is cleared only when the animation reaches
                                // STATE_DONE.
                                mCurrentCluster.clearAnimationState();
                                mNextCluster.clearAnimationState();
                            }
                            break;
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
