/*
 * Records which grid slot to cross-fade, the tile to fade in there, and when, in epoch
 * milliseconds. shouldMorph is true strictly after that time, and isTooFarAwayInTheFuture is true
 * while the time is over 30 s ahead.
 */
package com.larvalabs.photowall;

/**
 * State of a queued morphing action.
 */
public class Morphing {
    int mPosition;
    PhotoTile mPhotoTile;
    double mMorphingTime;

    public Morphing(int position, PhotoTile photoTile, double morphingTime) {
        this.mPosition = position;
        this.mPhotoTile = photoTile;
        this.mMorphingTime = morphingTime;
    }

    public boolean shouldMorph(double now) {
        return now > mMorphingTime;
    }

    public boolean isTooFarAwayInTheFuture(double now) {
        if (mMorphingTime - now > 30000) {
            return true;
        }
        return false;
    }
}
