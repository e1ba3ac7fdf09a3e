/*
 * Turns a photo record, or one of several placeholder states, into a bitmap sized for a wall
 * frame. The setters choose the state, and prepareForShowingInFrame checks the states in a fixed
 * order: full-version link, random color, loading or login, and finally the record's bitmap from
 * Photobase. The chosen source is center-cropped to the frame, drawn through the photo effect from
 * AppSettings, and, if a shader is given, multiplied by it. getBitmap caches the result in
 * mBitmap, and getBitmap and recycle share the object's lock, so a rebuild and a recycle never
 * interleave.
 */
package com.larvalabs.photowall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Log;

import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.photowall.effects.PhotoEffect;

public class Photo {

    private static final String TAG = "Photo";

    /**
     * getId returns this while the random flag is set; otherwise it returns the record's id.
     */
    String mRandomId;
    PhotoRecord photoRecord;
    boolean mRandom = false;
    boolean mLoading = false;
    boolean mLogin = false;
    
    boolean mIsFullVersionLink = false;

    Bitmap mBitmap;

    /**
     * A fixed fill for the random state. Only positive values are used, so the default -1 makes
     * each build pick a color from FacebookColors.
     */
    int mRandomColor = -1;

    /**
     * Shared by shadeBitmap, which sets the shader for one draw and then clears it.
     */
    Paint mAAPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    FlipperAnimation mFlipperAnimation;

    Context mContext;

    private static final int MAX_DIMENSION = 1280;

    /**
     * A null record starts the photo in the loading state, so it renders as a placeholder and does
     * not ask Photobase for a bitmap.
     */
    public Photo(PhotoRecord pr, Context context) {
        photoRecord = pr;
        mContext = context;
        if (pr == null) {
            mLoading = true;
        }
    }

    /**
     * Unlike the other state setters, this one clears no other flag. prepareForShowingInFrame
     * checks it first, so it wins over random, loading and login.
     */
    public void setFullVersionLink(boolean isFullVersionLink, Context ctx) {
        mIsFullVersionLink = isFullVersionLink;
        mContext = ctx;
    }
    
    /**
     * Enabling one state clears the others; disabling leaves them as they are.
     */
    public void setRandom(boolean enable) {
        mRandom = enable;
        if (mRandom) {
            mLoading = false;
            mLogin = false;
            mIsFullVersionLink = false;
        }
    }
    
    public void setLogin(boolean login, Context ctx) {
        mLogin = login;
        if (mLogin) {
            mLoading = false;
            mRandom = false;
            mIsFullVersionLink = false;
            mContext = ctx;
        }
    }
    
    public void setLoading(boolean loading, Context ctx) {
        mLoading = loading;
        if (mLoading) {
            mRandom = false;
            mLogin = false;
            mIsFullVersionLink = false;
            mContext = ctx;
        }
    }
    
    public boolean isFullVersionLink() {
        return mIsFullVersionLink;
    }

    public boolean isLogin() {
        return mLogin;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public String getId() {
        if (mRandom)
            return mRandomId;
        else if (photoRecord != null)
            return photoRecord.getId();
        else
            return null;
    }

    /**
     * mBitmap stays referenced after recycling; getBitmap sees isRecycled and builds a new bitmap
     * on its next call.
     */
    public synchronized void recycle() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }
    
    /**
     * The cache key is only the size. The shader is not compared, so a call with a different
     * shader at the same size gets the earlier bitmap. A grey error bitmap is half the requested
     * size, so it never matches and is rebuilt on the next call.
     */
    public synchronized Bitmap getBitmap(int width, int height, Shader shadingShader) {
        if (mBitmap == null || mBitmap.isRecycled() ||
                mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = prepareForShowingInFrame(width, height, shadingShader);
        }
        return mBitmap;
    }

    public Bitmap prepareForShowingInFrame(int width, int height, Shader shader) {

        int requestedWidth;
        int requestedHeight;
        // Non-positive sizes fall back to 500 by 500. getBitmap then sees a size mismatch on every
        // call and rebuilds each time.
        if (width > 0 && height > 0) {
            requestedWidth = width;
            requestedHeight = height;
        } else {
            Util.error("Error, width or height 0 or less, using fake temporary height.");
            requestedWidth = 500;
            requestedHeight = 500;
        }

        // Catching Throwable also covers OutOfMemoryError, so every failure ends in the grey
        // bitmap below.
        try { // Biggy try block here, never want this to blow or everything stops.
            Bitmap rb = null;

            BitmapFactory.Options opts = new BitmapFactory.Options();

            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            if (mIsFullVersionLink) {
                Util.debug("Full Version photo link");
                
                // When a context is present, nothing is built here: rb stays null and the
                // stock-photo fallback below supplies the image.
                if (mContext == null) {
                    rb = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
                    rb.eraseColor(0xFFFF00FF);
                }
            } else if (mRandom) {
                Util.debug("Random color photo");
                rb = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
                if (mRandomColor > 0) {
                    rb.eraseColor(mRandomColor);
                } else {
                    rb.eraseColor(FacebookColors.getRandomColor());
                }
            } else if (mLoading || mLogin) {
                // The stock photo is copied into a mutable bitmap at its own size so the loading
                // or login overlay can be drawn on top at the origin; the crop to the frame
                // happens later.
                Bitmap stockBm = getRandomStockPhoto(opts);
                rb = Bitmap.createBitmap(stockBm.getWidth(), stockBm.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(rb);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                c.drawBitmap(stockBm, 0, 0, p);

                Bitmap fbBm = null;
                if (mLoading) {
                    fbBm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.facebook_loading, opts);
                } else if (mLogin) {
                    fbBm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.facebook_login, opts);
                }

                c.drawBitmap(fbBm, 0, 0, p);
                // Both were decoded for this composition alone.
                stockBm.recycle();
                fbBm.recycle();
            } else {
                rb = Photobase.get().getBitmap(photoRecord);
            }

            // Reached when Photobase has no bitmap for the record, or for a full-version link that
            // has a context.
            if (rb == null) {
                Log.w(Constants.TAG_BASE, "Bitmap in PhotoPool was null, using stock image.");
                rb = getRandomStockPhoto(opts);
            }

            if (rb != null) {
                Bitmap cb;
                // Crops the largest centered region that has the frame's aspect ratio. For a 1000
                // by 500 source in a 500 by 500 frame, the ratios are 2 and 1, so the else branch
                // runs: x1mod = 1000 - 500*1 = 500, which gives columns 250 to 750 and all 500
                // rows, a centered square.
                float widthRatio = rb.getWidth() / (float)requestedWidth;
                float heightRatio = rb.getHeight() / (float)requestedHeight;
                int x1, x2, y1, y2;
                if (widthRatio < heightRatio) {
                    x1 = 0;
                    x2 = rb.getWidth();
                    int y1mod = (int) (rb.getHeight() - (requestedHeight * widthRatio));
                    y1 = y1mod / 2;
                    y2 = rb.getHeight() - y1mod / 2;
                } else {
                    int x1mod = (int) (rb.getWidth() - (requestedWidth * heightRatio));
                    x1 = x1mod / 2;
                    x2 = rb.getWidth() - x1mod / 2;
                    y1 = 0;
                    y2 = rb.getHeight();
                }

                cb = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(cb);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

                // The effect is read from settings on every build, so a settings change appears as
                // bitmaps are rebuilt. This needs a non-null context.
                PhotoEffect pfx = new AppSettings(mContext).getPhotoEffect();
                applyPhotoFx(pfx, rb, c, p, x1, y1, x2, y2, requestedWidth, requestedHeight);
                // The source was made or decoded for this frame alone and is now copied into cb.
                rb.recycle();

                // Load and return the adjusted bitmap
                if (shader == null) {
                    return cb;
                } else {
                    // Create a copy with the shader
                    cb = shadeBitmap(cb, shader);
                    return cb;
                }
            } else {
                Util.debug("ZZ - NULL BITMAP.");
            }

        } catch (Throwable e) {
            Util.error("Error preparing bitmap for frame, will show grey error bitmap.", e);
        }

        // On error, make grey frame.
        Bitmap errorBitmap = Bitmap.createBitmap(requestedWidth/2, requestedHeight/2, Bitmap.Config.ARGB_8888);
        errorBitmap.eraseColor(0xFF888888);

        return errorBitmap;
    }

    /**
     * Picks one of three stock drawables with roughly equal chance and decodes a new bitmap on
     * each call, which the caller owns.
     */
    private Bitmap getRandomStockPhoto(BitmapFactory.Options opts) {
        final Bitmap stockBitmap;
        double rand = Math.random();
        if (rand < .33) {
            stockBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.stock1, opts);
        } else if (rand < .66) {
            stockBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.stock2, opts);
        } else {
            stockBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.stock3, opts);
        }
        return stockBitmap;
    }

    /**
     * Draws the given source region of the bitmap onto the canvas using the given photo effect.
     */
    public void applyPhotoFx(PhotoEffect pfx, Bitmap bm, Canvas c, Paint p, int x1, int y1, int x2, int y2, int requestedWidth, int requestedHeight) {
    	pfx.drawWithEffect(bm, c, p, x1, y1, x2, y2, requestedWidth, requestedHeight);
    }

    /**
     * Multiplies the shader with the photo, pixel by pixel, into a new bitmap and recycles the
     * input. On OutOfMemoryError the unshaded input is returned instead.
     */
    public Bitmap shadeBitmap(Bitmap cb, Shader shader) {
        try {
            BitmapShader bms = new BitmapShader(cb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mAAPaint.setShader(new ComposeShader(shader, bms, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)));
            Canvas c = new Canvas();
            Bitmap shadedPhoto = Bitmap.createBitmap(cb.getWidth(), cb.getHeight(), Bitmap.Config.ARGB_8888);
            // The target starts fully transparent, and the full-size rect below draws every pixel
            // through the composed shader.
            shadedPhoto.eraseColor(0);
            c.setBitmap(shadedPhoto);
            c.drawRect(0, 0, shadedPhoto.getWidth(), shadedPhoto.getHeight(), mAAPaint);
            mAAPaint.setShader(null);
            cb.recycle();
            cb = shadedPhoto;
        } catch (OutOfMemoryError oom) {
            Util.error("Out of memory shading bitmap.", oom);
        }
        return cb;
    }
}
