/*
 * Records which grid slot to flip, the photo to show there, and when, in epoch milliseconds.
 * shouldFlip is true strictly after that time, and isTooFarAwayInTheFuture is true while the time
 * is over 30 s ahead.
 */
package com.larvalabs.photowall;

/**
 * State of a queued flip action.
 * 
 * 
 */
public class Flip {
    int mPosition;
    Photo mPhoto;
    double mFlipTime;

    public Flip(int position, Photo photo, double flipTime) {
        this.mPosition = position;
        this.mPhoto = photo;
        this.mFlipTime = flipTime;
    }

    public boolean shouldFlip(double now) {
        return now > mFlipTime;
    }

    public boolean isTooFarAwayInTheFuture(double now) {
        if (mFlipTime - now > 30000) {
            return true;
        }
        return false;
    }
}
