/*
 * Runs a live wallpaper that draws photos through a swappable renderer and lets taps on the
 * wallpaper open the photo under the finger. onCreate prepares settings and the photo store,
 * queues scans for photo sources whose cache is empty, picks a default tap mode from the device,
 * registers broadcast receivers and loads the renderer. Every engine shares the service's handler
 * and renderer field. Visibility and surface changes reload the renderer and give it the surface
 * size, and drawFrame reposts itself every 33 ms while its engine is visible. Broadcasts about
 * photo updates, cache changes and media eject or mount reach the same renderer to schedule a
 * reload, pause it or resume it.
 */
package com.larvalabs.photowall;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.larvalabs.Config;
import com.larvalabs.Constants;
import com.larvalabs.DefaultExceptionHandler;
import com.larvalabs.Util;
import com.larvalabs.photowall.photoservice.PhotoUpdateService;

public class FacePaperService extends WallpaperService {
	public static final String ANALYTICS_ID = "YOUR_ANALYTICS_ID";

    /**
     * Built when the service object is constructed, so it is bound to that thread's looper; every
     * engine posts its draw runnable here.
     */
    private final Handler mHandler = new Handler();

    /**
     * Shared by all engines and both receivers; it stays null until loadRenderer matches a layout
     * key.
     */
    private FacePaperRenderer mRenderer;
    /**
     * Layout key the current renderer was chosen for; null before the first loadRenderer, and
     * compared there to detect a layout change.
     */
    private String mRendererType;

	private AppSettings settings;

	@Override
	public void onCreate() {
		// Settings must exist before Photobase.init takes them, and Photobase.get below relies on
		// init having run.
		settings = new AppSettings(this);
		Photobase.init(settings);

		if (!settings.hasInAppPurchaseHistory()) {
			Util.debug("Trying to restoring in app purchase history.");
			getInAppPurchaseHistory();
		}

        PhotoFx.readFx(getApplicationContext());

        if (!FacePaperSettings.hasUpgraded(getApplicationContext())) {
        }

        Photobase photobase = Photobase.get();
		// If gallery photobase is empty, trigger a gallery scan
		if (Util.isSdPresent() && photobase.getNumberOfCachedPhotos(Photobase.PhotoType.LOCAL) == 0) {
			Util.debug("Gallery Photobase is empty, triggering gallery scan.");
			PhotoUpdateService.queueGalleryUpdate(this);
		}

        // Remote sources are checked once per app version: with installed version 12 and stored 11
        // the empty-cache scans below are queued and 12 is stored, so a later onCreate under
        // version 12 skips this block.
        int appVersionNumber = com.larvalabs.larvalibs.util.Util.getVersionNumber(getPackageManager(), getPackageName());
        if (appVersionNumber > settings.getLastSeenAppVersion()) {
            Util.debug("This app version num is " + appVersionNumber + ", which is newer than last seen " + settings.getLastSeenAppVersion());

            // If fb photobase is empty, schedule a photo db update immediately
		    if (photobase.getNumberOfCachedPhotos(Photobase.PhotoType.FACEBOOK) == 0) {
			    Util.debug("Facebook Photobase is empty, triggering facebook scan.");
			    PhotoUpdateService.queueFacebookUpdate(this);
		    }

		    if (photobase.getNumberOfCachedPhotos(Photobase.PhotoType.PICASA) == 0) {
			    Util.debug("Picasa Photobase is empty, triggering picasa scan.");
			    PhotoUpdateService.queuePicasaUpdate(this);
		    }

		    if (photobase.getNumberOfCachedPhotos(Photobase.PhotoType.INSTAGRAM) == 0) {
			    Util.debug("Instagram Photobase is empty, triggering instagram scan.");
			    PhotoUpdateService.queueInstagramUpdate(this);
		    }

            settings.setLastSeenAppVersion(appVersionNumber);
        }

        // Double tap starts off and is turned on for API 7 and 8 from one manufacturer, and for
        // API 11 and above; the result is handed to AppSettings as the default.
        boolean doubleTapMode = false;
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) &&
                "Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            doubleTapMode = true;
        }

        // By default, use double tap mode on Honeycomb and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            doubleTapMode = true;
        }
        AppSettings.setDefaultDoubleTap(doubleTapMode);

        // Display some device info that may help us debug reported issues.
        Util.debug("  Brand:   " + Build.BRAND);
		Util.debug("  Model:   " + Build.MODEL);
        Util.debug("  Device:  " + Build.DEVICE);
        Util.debug("  Manu:    " + Build.MANUFACTURER);
        Util.debug("  Default to double-tap: " + doubleTapMode);

		// Receivers are registered before the renderer loads; until mRenderer is set, their
		// callbacks skip the renderer work.
		FacePaperSettings.scheduleUpdates(this);
		registerReceivers();
		loadRenderer();

		super.onCreate();
	}

	/**
	 * Builds a new renderer only when the layout key differs from the last one, so repeated calls
	 * from visibility and surface changes keep the current renderer and its state. Returns true
	 * when the key changed, which tells onVisibilityChanged to give it dimensions and pick photos.
	 * Until the upgrade flag is set the key is forced to the literal "polaroid". A key matching
	 * none of the four layout constants still updates mRendererType and returns true but keeps the
	 * previous renderer. Synchronized because both the service and its engines call it.
	 */
	synchronized boolean loadRenderer() {
		// Load renderer for new layout
		String rendererType = settings.getLayoutType();
        if (!FacePaperSettings.hasUpgraded(getApplicationContext())) {
            rendererType = "polaroid";
        }
        boolean changed = false;
		if (mRendererType == null || !mRendererType.equals(rendererType)) {
			mRendererType = rendererType;
			if (mRendererType.equals(Constants.LAYOUT_PUZZLE)) {
				mRenderer = new FacePaperPuzzle(getApplicationContext());
			} else if (mRendererType.equals(Constants.LAYOUT_WALL)) {
				mRenderer = new FacePaperWallFlip(getApplicationContext());
            } else if (mRendererType.equals(Constants.LAYOUT_FADE)) {
                mRenderer = new FacePaperMorph(getApplicationContext());
            } else if (mRendererType.equals(Constants.LAYOUT_POLAROID)) {
                mRenderer = new FacePaperPolaroid(getApplicationContext());
            }
            changed = true;
        }
        return changed;
	}

	@Override
	public void onDestroy() {
        if (mExceptionHandler != null) {
            mExceptionHandler.destroy();
        }
		// Pairs with registerReceivers in onCreate; unregisterReceiver throws for a receiver that
		// is not registered.
		unregisterReceivers();
		super.onDestroy();
	}

	/**
	 * Any change notification queues a gallery update; selfChange is ignored, and callbacks are
	 * delivered through mHandler.
	 */
	ContentObserver thumbObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			Util.debug("** Received thumbnail update notification, triggering gallery update");
			PhotoUpdateService.queueGalleryUpdate(FacePaperService.this);
		}
	};

	/**
	 * Every action in the photo filter makes the renderer reload before its next draw. The three
	 * cache actions ask for a shuffle, while a plain photos-updated broadcast keeps the current
	 * arrangement. Broadcasts that arrive before a renderer exists are dropped.
	 */
	BroadcastReceiver mPhotoUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Util.debug("GOT INTENT: " + intent.getAction());

			// Pass certain broadcasts along to the renderer
			if (mRenderer != null) {
				boolean needShuffle = false;
				if (intent.getAction().equals(IPC.PHOTOS_UPDATED_INTENT)) {
                    needShuffle = false;
                } else if (intent.getAction().equals(IPC.PHOTO_CACHE_CLEARED_INTENT)) {
                    needShuffle = true;
                } else if (intent.getAction().equals(IPC.PHOTO_CACHE_TRIMMED_INTENT)) {
                    needShuffle = true;
				} else if (intent.getAction().equals(IPC.PHOTO_CACHE_STORAGE_TYPE_CHANGE)) {
					needShuffle = true;
				}
                mRenderer.schedulePhotoReloadBeforeNextDraw(needShuffle);
            }
		}
	};

	/**
	 * Eject pauses the renderer; mount schedules a shuffled reload first and then resumes, so the
	 * reload is already pending when drawing restarts.
	 */
	BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Util.debug("GOT INTENT: " + intent.getAction());

            // Pass certain broadcasts along to the renderer
			if (mRenderer != null) {
			    String action = intent.getAction();
			    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			    	mRenderer.pause();
			    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // Media is mounted, we are back in business.
                    mRenderer.schedulePhotoReloadBeforeNextDraw(true);
			    	mRenderer.resume();
			    }
            }
        }
	};

	private DefaultExceptionHandler mExceptionHandler;

    private void registerReceivers() {
        IntentFilter photoUpdateFilter = new IntentFilter();
        photoUpdateFilter.addAction(IPC.PHOTOS_UPDATED_INTENT);
        photoUpdateFilter.addAction(IPC.PHOTO_CACHE_TRIMMED_INTENT);
        photoUpdateFilter.addAction(IPC.PHOTO_CACHE_CLEARED_INTENT);
	    photoUpdateFilter.addAction(IPC.PHOTO_CACHE_STORAGE_TYPE_CHANGE);
        registerReceiver(mPhotoUpdateReceiver, photoUpdateFilter);

		IntentFilter unmountFilter = new IntentFilter();
		unmountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		unmountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file URI, and a filter with no data scheme does not match
		// intents that have data, so without this line the receiver would get nothing.
		unmountFilter.addDataScheme("file");
		registerReceiver(mUnmountReceiver, unmountFilter);
	}

	private void unregisterReceivers() {
		unregisterReceiver(mPhotoUpdateReceiver);
		unregisterReceiver(mUnmountReceiver);
	}

	/**
	 * The platform creates one engine per wallpaper instance, such as the home screen and a
	 * preview. Each has its own draw runnable and settings but shares the service's renderer and
	 * handler.
	 */
	class FacePaperEngine extends Engine {

        private final String TAG = "FacePaperEngine";

		/**
		 * Holding one instance lets removeCallbacks cancel exactly this engine's pending frame.
		 */
		private final Runnable mDrawRunnable = new Runnable() {
            public void run() {
				drawFrame();
			}
		};
		private boolean mVisible;
		private float mCenterX;
		private float mCenterY;

        /**
         * Scroll offsets from onOffsetsChanged, kept for drawing (x only; y is passed as 0) and
         * for hit testing taps in openPhoto.
         */
        private float mXOffset;
		private float mYOffset;
		/**
		 * The engine's own AppSettings, read on every double tap and command for the current tap
		 * mode; it shadows the service field of the same name.
		 */
		private AppSettings settings;

		FacePaperEngine() {
            // The detector is built here, and the double-tap listener is attached in onCreate once
            // settings exist.
            mGestureDetector = new GestureDetector(mGestureListener);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			settings = new AppSettings(FacePaperService.this);
            mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        }

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Cancels this engine's pending frame so the loop stops with the engine.
			mHandler.removeCallbacks(mDrawRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				// Only a newly chosen renderer needs the surface size and a fresh photo pick.
				// mVisible is set before drawFrame, so the frame it draws reposts itself and
				// starts the 33 ms loop.
				boolean layoutChanged = loadRenderer();
				if (layoutChanged) {
					// Inform renderer of current dimensions
					mRenderer.setVisibleDimensions(getSurfaceHolder().getSurfaceFrame().width(), getSurfaceHolder().getSurfaceFrame().height());

					// Shuffle the photos around
					mRenderer.pickPhotos(true, true);
				}
				drawFrame();
			} else {
				// With mVisible false, drawFrame would not repost anyway; removing the pending
				// frame stops the loop at once.
				mHandler.removeCallbacks(mDrawRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

            // Zero sizes are ignored so the renderer never gets an empty area. A real resize
            // clears cached bitmaps and picks photos with both flags false, unlike the true, true
            // used after a layout change, then posts a frame instead of drawing inline.
            if (width > 0 && height > 0) {
				loadRenderer();

				Util.debug("CHANGED");
				Util.debug("wxh: " + width + "x" + height);
				mCenterX = width / 2.0f;
				mCenterY = height / 2.0f;

				mRenderer.setVisibleDimensions(width, height);
				mRenderer.clearCachedBitmaps();
				mRenderer.pickPhotos(false, false);

				postDrawFrame();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Util.debug("CREATED");
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Util.debug("DESTROYED");
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops drawFrame from reposting, and the pending frame is removed
			// so nothing is queued for the destroyed surface.
			mVisible = false;
			mHandler.removeCallbacks(mDrawRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			mXOffset = xOffset;
			mYOffset = yOffset;
			// Posting at once lets scrolling redraw without waiting for the next 33 ms tick; while
			// invisible this draws one frame that does not repost.
			postDrawFrame();
		}

		private void postDrawFrame() {
			mHandler.post(mDrawRunnable);
		}

        GestureDetector mGestureDetector;
        /**
         * Every callback returns false so the detector claims nothing; only a long press has an
         * effect, through eventOn.
         */
        private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Read by onCommand on API 9 and 10 to drop the tap command that follows a long
                // press.
                eventOn = false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        };

        private GestureDetector.OnDoubleTapListener mDoubleTapListener =
                new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            // Opens a photo only when double tap mode and open-on-tap are both set. In single-tap
            // mode onCommand handles taps instead, and both read the same setting, so one gesture
            // cannot open a photo by both paths.
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                Util.debug("((DOUBLE TAP))");

                boolean doubleTapMode = settings.isDoubleTapEnabled();
                if (doubleTapMode && settings.shouldOpenUrlOnTap()) {
                    openPhoto(event.getX(), event.getY());
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        };

        @Override
        public void onTouchEvent(MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
        }

        /**
         * Cleared by a long press and set back to true after every command handled in single-tap
         * mode.
         */
        boolean eventOn = true;

        double mLastTapGesture = 0;
        double mLastTapCommand = 0;

        /**
         * Acts on WallpaperManager.COMMAND_TAP, which arrives with the tap's screen x and y, and
         * does nothing in double tap mode. On API 9 and 10 a tap counts only if no long press
         * cleared eventOn since the last command: after a long press eventOn is false, that tap is
         * skipped, and eventOn resets to true for the next one. Always returns null, even when a
         * result is requested.
         */
        @Override
        public Bundle onCommand (String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			boolean doubleTapMode = settings.isDoubleTapEnabled();
            if (!doubleTapMode) {
                if (settings.shouldOpenUrlOnTap() && action.equals(WallpaperManager.COMMAND_TAP)) {
                    Util.debug("((COMMAND))");

                    // On SDK 9 and 10, a long press suppresses the following tap
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
                        if (eventOn) {
                            openPhoto(x, y);
                        }
                    } else {
                        openPhoto(x, y);
                    }
                }
                eventOn = true;
            }
            return null;
        }

        /**
         * Maps the screen point plus the current scroll offsets to a tile through the renderer,
         * then branches on the tile kind: the upgrade link opens the upgrade screen, a login tile
         * opens settings, a loading tile does nothing, and otherwise a photo with a record and
         * non-null URI opens the viewer. With no renderer or no tile under the point, nothing
         * happens.
         */
        public void openPhoto(float x, float y) {
			if (mRenderer == null) {
				return;
			}

            PhotoTile tile = mRenderer.getTileFromScreenPosition(mXOffset, mYOffset, x, y);
            if (tile != null) {
				if (tile.isFullVersionLink()) {
					openFullVersion(getApplicationContext());
				} else if (tile.isLogin()) {
					openSettings();
				} else if (tile.isLoading()) {
                    // Don't open anything
                } else {
					PhotoRecord record = tile.getPhotoRecord();
					Util.debug("Photo touched.");
					if (record != null) {
							String uri = record.getUri();
							Util.debug("URI is: " + uri);
							if (uri != null) {
								startViewer(record);
							} else {
                                Util.debug("Null URI.");
                            }
					}
				}
            }
        }

        public void startViewer(PhotoRecord record) {
            Intent intent = new Intent(FacePaperService.this, PhotoViewActivity.class);
            // A service has no activity task, so NEW_TASK is required; adding MULTIPLE_TASK lets
            // each open start its own viewer task.
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The whole record travels as an extra, so PhotoRecord must be Parcelable or
            // Serializable.
            intent.putExtra(PhotoViewActivity.INTENT_EXTRA_PHOTO_RECORD, record);
            startActivity(intent);
        }

        public void openSettings() {
			Intent intent = new Intent(getApplicationContext(), FacePaperSettings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
	    }

		void drawFrame() {
            // A preview always draws. Otherwise draw only when the renderer needs a redraw,
            // and just step the animation without drawing when it doesn't.
            if (isPreview() || mRenderer.needsRedraw(mXOffset, 0)) {
                final SurfaceHolder holder = getSurfaceHolder();
                Canvas c = null;
                try {
                    // lockCanvas can return null when the surface is not ready, so drawing is
                    // skipped then. Unlocking sits in finally so a throwing draw still releases
                    // the canvas, and a failed unlock is logged instead of rethrown.
                    c = holder.lockCanvas();
                    if (c != null) {
                        mRenderer.draw(c, mXOffset, 0);
                    }
                } finally {
                    if (c != null) {
                        try {
                            holder.unlockCanvasAndPost(c);
                        } catch (Exception e) {
                            Util.error(e.getMessage(), e);
                        }
                    }
                }
            } else {
                mRenderer.stepWithoutDrawing();
            }

            // Removing first keeps at most one frame queued even when frames are also posted by
            // offsets or resizes. The 33 ms delay gives about 30 frames a second, and the loop
            // ends once mVisible is false.
            mHandler.removeCallbacks(mDrawRunnable);
            if (mVisible) {
                mHandler.postDelayed(mDrawRunnable, 33);
            }
        }
    }

	@Override
	public Engine onCreateEngine() {
		FacePaperEngine e = new FacePaperEngine();
        // Engines get no touch events by default; enabling them feeds onTouchEvent and so the
        // gesture detector.
        e.setTouchEventsEnabled(true);
		return e;
	}

	public static void openFullVersion(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(ctx.getApplicationContext(), UpgradeActivity.class));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static void openThankYou(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The target is an activity in another package named by Config; startActivity throws
		// ActivityNotFoundException if that package is not installed.
		intent.setComponent(new ComponentName(Config.UPGRADE_PKG_NAME, Config.UPGRADE_ACTIVITY_NAME));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
	}

    public static void openWelcome(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(ctx.getApplicationContext(), WelcomeActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void openUnlockAppInMarket(Context ctx) {
		// A market URI needs an installed store app to resolve; without one startActivity throws
		// ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Config.UPGRADE_PKG_NAME));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static void searchUnlockApp(Context ctx) {
		// Searches the store by package name rather than opening its details page; it needs a
		// store app just as above.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + Config.UPGRADE_PKG_NAME));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	private void getInAppPurchaseHistory() {

	}

}
