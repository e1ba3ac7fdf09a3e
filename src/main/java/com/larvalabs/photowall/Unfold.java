package com.larvalabs.photowall;

/**
 * A scheduled unfold of a photo cluster at a given position and time.
 */
public class Unfold {
    PhotoCluster mPhotoCluster;
    int mPosition;
    double mUnfoldTime;

    public Unfold(int cascadePosition, PhotoCluster cluster, double relativeTime) {
        mPosition = cascadePosition;
        mPhotoCluster = cluster;
        mUnfoldTime = relativeTime;
    }

    public boolean shouldUnfold(double currentTime) {
        // This is strictly after, so at an equal time nothing unfolds yet.
        return currentTime > mUnfoldTime;
    }

    public boolean isTooFarAwayInTheFuture(double currentTime) {
        // The limit is 30000 time units, which is 30 seconds when times are in milliseconds.
        return (mUnfoldTime - currentTime) > (30.0f * 1000.0f);
    }
}
