/*
 * Groups either one tile or three tiles, laid out around a tall anchor tile, into a unit that is
 * animated and hit-tested as one. The type fixes how many tiles the cluster must hold: initTiles
 * accepts a list only of that size, and isSane checks the size after setTiles, which accepts any
 * list. A touch in normalized cluster coordinates maps to one of the held tiles. The animation
 * fields hold a clamped progress fraction, a direction, and whether the cluster is animating in or
 * out.
 */
package com.larvalabs.photowall;

import java.util.ArrayList;

/**
 * A cluster that contains one or more tiles for display next to each other.
 */
public class PhotoCluster {

    public static final int MAX_TYPES          = 3;
    public static final int TYPE_SINGLE        = 0;
    public static final int TYPE_MULTIPLE_LEFT_ANCHOR  = 1;
    public static final int TYPE_MULTIPLE_RIGHT_ANCHOR  = 2;

    public static final int ANIMATION_IN = 0;
    public static final int ANIMATION_OUT = 1;
    public static final int ANIMATION_LEFT_TO_RIGHT = 0;
    public static final int ANIMATION_RIGHT_TO_LEFT = 1;

    int mType;

    ArrayList<PhotoTile> mTiles;

    /**
     * Starts just below zero, outside the range setAnimationFraction allows, until a fraction is
     * first set.
     */
    float mAnimationFraction = -.01f;
    int mAnimationDirection = ANIMATION_LEFT_TO_RIGHT;
    int mAnimationOrder = ANIMATION_OUT;


    public PhotoCluster(int type) {
        mTiles = new ArrayList<PhotoTile>();
        mType = type;
    }

    public void setTiles(ArrayList<PhotoTile> tiles) {
        mTiles = tiles;
    }

    public PhotoTile getTile(int i) {
        return mTiles.get(i);
    }

    public boolean isSane() {
        return getTileCount() == mTiles.size();
    }

    public boolean initTiles(ArrayList<PhotoTile> tiles) {
        if (tiles.size() == getTileCount()) {
            mTiles = tiles;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unknown types give 0, so initTiles then accepts only an empty list.
     */
    public int getTileCount() {
        switch (mType) {
            case TYPE_SINGLE:
                return 1;
            case TYPE_MULTIPLE_LEFT_ANCHOR:
            case TYPE_MULTIPLE_RIGHT_ANCHOR:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Recycles each tile's bitmap and drops the tile from the pool's active list; mTiles itself
     * keeps the tiles.
     */
    public void recycleTiles(PhotoPool photoPool) {
        for (PhotoTile pt : mTiles) {
            pt.mPhoto.recycle();
            photoPool.removeActiveTile(pt);
        }
    }

    /**
     * Calculates the tile that is intended by a touch of the given
     * normalized screen coords.
     *
     * ALSO WILL ONLY FIND A TILE IF THIS CLUSTER CONTAINS THE TILE!
     *
     * @return the tile, if any, found using the given params
     */
    public PhotoTile getTileFromNormalizedCoords(float x, float y) {
        // Negative values are not rejected here.
        if (x > 1 || y > 1) {
            // Normalized coords should never be > 1.
            return null;
        }
        PhotoTile out = null;
        switch (mType) {
            case TYPE_SINGLE:
                out = mTiles.get(0);
                break;
            // Left-anchor layout: tile 0 fills the left half, and tiles 1 and 2 fill the top and
            // bottom of the right half. An x of exactly 0.5 counts as the right half.
            case TYPE_MULTIPLE_LEFT_ANCHOR:
                if (x < .5f) {
                    out = mTiles.get(0);
                } else {
                    if (y < .5f) {
                        out = mTiles.get(1);
                    } else {
                        out = mTiles.get(2);
                    }
                }
                break;
            // Right-anchor layout mirrors it: tile 2 fills the right half, and tiles 0 and 1 fill
            // the top and bottom of the left half. An x of exactly 0.5 counts as the left half.
            case TYPE_MULTIPLE_RIGHT_ANCHOR:
                if (x > .5f) {
                    out = mTiles.get(2);
                } else {
                    if (y < .5f) {
                        out = mTiles.get(0);
                    } else {
                        out = mTiles.get(1);
                    }
                }
                break;
        }
        return out;
    }

    public void setAnimationFraction(float fraction) {
        // Clamps to the range 0 to 1, so 1.2 becomes 1 and -0.3 becomes 0.
        this.mAnimationFraction = Math.max(Math.min(fraction, 1), 0);
    }

    public void setAnimationDirection(int mAnimationDirection) {
        this.mAnimationDirection = mAnimationDirection;
    }

    public void setAnimationOrder(int mAnimationOrder) {
        this.mAnimationOrder = mAnimationOrder;
    }

    /**
     * The animation direction is kept.
     */
    public void clearAnimationState() {
        mAnimationFraction = 0f;
        mAnimationOrder = ANIMATION_OUT;
    }
}
