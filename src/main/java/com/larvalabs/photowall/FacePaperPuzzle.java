/*
 * Draws a horizontally panning grid of photo clusters on a wallpaper canvas and, one cell at a
 * time, replaces a cluster with a freshly filled one through a page-turn animation.
 * setVisibleDimensions fixes the grid shape and cell size and has to run before pickPhotos,
 * because initPhotoCluster builds mRows by mColumns clusters and populatePhotoClusters then fills
 * them from the inherited mPhotoPool. Each draw or stepWithoutDrawing call advances the running
 * UnfoldAnimation and swaps the incoming cluster into mClusterList when it finishes; otherwise it
 * prepares or starts the pending Unfold. The drawing helpers share per-frame scratch fields and
 * the inherited camera and paints, and they expect the canvas origin at the cluster's center.
 */
package com.larvalabs.photowall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.larvalabs.Util;

import java.util.ArrayList;
import java.util.Collections;

public class FacePaperPuzzle extends FacePaperRenderer {

	private static final String TAG = "FacePaperPuzzle";

	/**
	 * Grid shape defaults for a portrait screen. setVisibleDimensions overwrites all three, so
	 * they act as per-orientation settings and are not constants.
	 */
	private int CLUSTER_COLUMNS = 3;
	private int CLUSTER_ROWS = 2;
	private int CLUSTER_COLUMNS_PER_SCREEN = 1;

	/**
	 * List of clusters.
	 */
	ArrayList<PhotoCluster> mClusterList = new ArrayList<PhotoCluster>();
	/**
	 * Pixel size of one cluster cell, set by setVisibleDimensions. Drawing and touch lookup both
	 * scale by these values.
	 */
	int mPhotoClusterHeight;
	int mPhotoClusterWidth;
	/**
	 * Canvas size last passed to setVisibleDimensions. draw uses the width to skip clusters beyond
	 * the right edge.
	 */
	int mVisibleWidth;
	int mVisibleHeight;

	/**
	 * Total number of columns.
	 */
	int mColumns;
	/**
	 * Total number of rows.
	 */
	int mRows;
	/**
	 * How many photo clusters to render per screen wide.
	 */
	int mColumnsPerScreen;
	/**
	 * Offsets determined by live wallpaper calls.
	 */
	float mXOffset;
	/**
	 * The vertical offset is recorded each frame, but rows are laid out at fixed heights and never
	 * shift with it.
	 */
	float mYOffset;
	/**
	 * Determined by screen dimensions and number of tiles.
	 */
	float mTotalOffsetWidth;
	/**
	 * Current running animation.
	 */
	UnfoldAnimation mUnfoldAnimation;
	/**
	 * Next animation to be run, which we create in anticipation of the last one ending.
	 */
	Unfold mNextUnfold;

	/**
	 * Chooses the grid shape from the orientation and derives the cell sizes. Portrait 720x1280
	 * gives 3 columns by 2 rows, one column per screen, 720x640 cells and a pan width of 1440. It
	 * only sets sizes: existing clusters stay in the list until pickPhotos rebuilds it.
	 */
	public void setVisibleDimensions(int w, int h) {
		if (w > h) { // landscape orientation
			CLUSTER_COLUMNS = 3;
			CLUSTER_COLUMNS_PER_SCREEN = 2;
			CLUSTER_ROWS = 1;
			// Pixels the grid pans from xOffset 0 to 1, equal to the width of the columns that do
			// not fit on one screen. Landscape 1280x720 gives (3 - 2) * 1280 / 2 = 640, using
			// integer division before the float assignment.
			mTotalOffsetWidth = (CLUSTER_COLUMNS - CLUSTER_COLUMNS_PER_SCREEN) * w / CLUSTER_COLUMNS_PER_SCREEN;
		} else { // portrait orientation
			CLUSTER_COLUMNS = 3;
			CLUSTER_COLUMNS_PER_SCREEN = 1;
			CLUSTER_ROWS = 2;
			mTotalOffsetWidth = (CLUSTER_COLUMNS - CLUSTER_COLUMNS_PER_SCREEN) * w / CLUSTER_COLUMNS_PER_SCREEN;
		}
		mVisibleWidth = w;
		mVisibleHeight = h;
		mPhotoClusterHeight = mVisibleHeight / CLUSTER_ROWS;
		// number of displayed photo clusters per screen width
		mPhotoClusterWidth = w / CLUSTER_COLUMNS_PER_SCREEN;
		mRows = CLUSTER_ROWS;
		mColumns = CLUSTER_COLUMNS;
	}



	// reusable objects for the per-frame allocation optimization
	Bitmap oBitmap;
	/**
	 * Scratch objects reused by draw, the drawing helpers and the repair methods to avoid
	 * per-frame allocation. Each holds only what the most recent call left in it, so no method may
	 * rely on a value across calls.
	 */
	Rect oSrcRect = new Rect();
	RectF oDstRect = new RectF();
	int oColumn;
	int oRow;
	int oIdx;
	PhotoCluster oCluster;
	float oCenterX;
	float oCenterY;
	int oIntensity;
	PhotoTile oTile;


	/**
	 * The context is kept for preference reads and pool lookups. The grid stays empty until
	 * setVisibleDimensions and pickPhotos have run.
	 */
	public FacePaperPuzzle(Context ctx) {
		super();
		this.mContext = ctx;
		mPhotoPool = new PhotoPool();
	}

	@Override
	public PhotoRecord getPhotoRecordFromScreenPosition(float xOffset, float yOffset, float x, float y) {
		PhotoTile tile = getTileFromScreenPosition(xOffset, yOffset, x, y);
		// Returns null when no tile lies at the position; otherwise returns that tile's record.
		return tile == null ? null : tile.getPhotoRecord();
	}

	@Override
	public PhotoTile getTileFromScreenPosition(float xOffset, float yOffset, float x, float y) {
		// Adds the pan distance to x and divides by the cell size. The integer parts pick the cell
		// and the fractions locate the point inside it. In portrait 720x1280 at xOffset 0.5, a
		// touch at (360, 960) gives (720 + 360) / 720 = 1.5 and 960 / 640 = 1.5, which is cell 4
		// at (0.5, 0.5).
		float columnf = ((xOffset * mTotalOffsetWidth) + x) / mPhotoClusterWidth;
		// yOffset is multiplied by zero, so vertical scrolling never moves the grid, matching the
		// layout in draw.
		float rowf = ((yOffset * 0) + y) / mPhotoClusterHeight;
		int column = (int) Math.floor(columnf);
		int row = (int) Math.floor(rowf);
		// Clusters are stored row-major, so the index is columns * row + column. The position must
		// fall inside the grid, or the list lookup throws.
		PhotoCluster cluster = mClusterList.get((mColumns * row) + column);
		Util.debug("row: " + row + " column: " + column);
		Util.debug("rown: " + (rowf - row) + " columnn: " + (columnf - column));
		return cluster.getTileFromNormalizedCoords((columnf - column), (rowf - row));

	}

	/**
	 * Rebuilds or tops up the grid, then fills the clusters with photos. Returns how many photos
	 * were placed.
	 */
	public int pickPhotos(boolean clear, boolean forceShuffle) {
		initPhotoCluster(clear);
		return populatePhotoClusters(clear);
	}
	
	

	/**
	 * @param reset
	 *            whether every cluster should be repopulated.
	 */
	private int populatePhotoClusters(boolean reset) {
		Util.debug(" ---------- populating photo clusters");
		// A cell is refilled when reset is true or when the cluster reports itself not sane. The
		// pool supplies as many recent unused tiles as the cluster type holds, and they are
		// shuffled so their slot order varies. Only photos from clusters whose initTiles succeeded
		// are counted. The loop reads the first mRows * mColumns clusters, which initPhotoCluster
		// creates beforehand.
		int numChanged = 0;
		for (int i = 0; i < mRows * mColumns; i++) {
			PhotoCluster photoCluster = mClusterList.get(i);
			if (reset || !photoCluster.isSane()) {
				// get a number of images
				int numPhotos = photoCluster.getTileCount();
				ArrayList<PhotoTile> photoList = mPhotoPool.getRecentUnused(mContext, numPhotos);
				Collections.shuffle(photoList);
				boolean preparedOk = photoCluster.initTiles(photoList);
				if (preparedOk) {
					numChanged += photoList.size();
				}
			}
		}
		return numChanged;
	}

	private void initPhotoCluster(boolean reset) {
		Util.debug(" ---------- initializing photo clusters");
		// A reset empties the list and calls clearActive on the pool before any cluster is
		// rebuilt.
		if (reset) {
			mClusterList.clear();
			mPhotoPool.clearActive();
		}
		// pick photo cluster types between the available ones
		int clusterType;
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				// Cells already present in the list are kept, so without a reset only the missing
				// cells are created.
				if (mColumns * i + j < mClusterList.size()) {
					continue;
				}
				// Types form a checkerboard. Cells where row and column share parity are single;
				// the rest are anchored left in even columns and right in odd ones. Portrait 2x3
				// gives row 0 single, right, single and row 1 left, single, left; landscape 1x3
				// gives single, right, single.
				if ((j % 2 == 0 && i % 2 == 0) || (j % 2 == 1 && i % 2 == 1)) {
					// single photo cluster
					clusterType = PhotoCluster.TYPE_SINGLE;
				} else if (j % 2 == 0) {
					// double photo cluster, left is one, right is two
					clusterType = PhotoCluster.TYPE_MULTIPLE_LEFT_ANCHOR;
				} else {
					// double photo cluster, left is two, right is one
					clusterType = PhotoCluster.TYPE_MULTIPLE_RIGHT_ANCHOR;
				}

				PhotoCluster photoCluster = new PhotoCluster(clusterType);
				mClusterList.add(photoCluster);

			}
		}
	}



	/**
	 * Ends an unfold: the incoming cluster replaces the outgoing one at the same index, the
	 * outgoing cluster's tiles go back to the pool, and the animation is cleared. If the index is
	 * outside the list, remove throws before anything changes and the stack trace is printed.
	 */
	private void clearUnfold() {
		int pos = mUnfoldAnimation.getClusterPosition();
		PhotoCluster currentCluster = mUnfoldAnimation.getCurrentCluster();
		PhotoCluster nextCluster = mUnfoldAnimation.getNextCluster();
		try {
			// Removing and then inserting at pos keeps every other cluster at its grid index.
			mClusterList.remove(pos);
			mClusterList.add(pos, nextCluster);
			currentCluster.recycleTiles(mPhotoPool);
			mUnfoldAnimation = null;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the next unfold if none is pending, otherwise starts the pending one once it is due.
	 */
	private void prepareOrStartNextUnfold() {
		if (mNextUnfold == null) {
			// The interval preference is stored as a string of milliseconds and parsed here. It
			// defaults to the default interval's update millis.
			long updateTime = Long.valueOf(mContext.getSharedPreferences(AppSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
					.getString(AppSettings.SETTING_ANIMATION_ITVL,
							"" + AppSettings.SETTING_ANIMATION_INTERVAL_DEFAULT.getUpdateMillis()));
			// The position is a random cell. Rounding random * (n - 1) gives 0 to n - 1, and with
			// 6 cells the end cells 0 and 5 each get half the chance of a middle cell.
			prepareNextUnfold((int) Math.round(Math.random() * (mColumns * mRows - 1)), updateTime);
		} else if (mNextUnfold.shouldUnfold(System.currentTimeMillis())
				|| mNextUnfold.isTooFarAwayInTheFuture(System.currentTimeMillis())) {
			// A pending unfold starts once it is due, or when its time is judged too far ahead.
			// Preparing and starting never happen in the same call.
			startUnfold(mNextUnfold);
			mNextUnfold = null;
		}
	}

	/**
	 * Creates a new photo cluster to be animated in the provided position.
	 * 
	 * @param position
	 *            where in the UI to put the cluster once it's ready
	 * @param delay
	 *            how much ahead of the current time should the unfold occur (in millis).
	 */
	public void prepareNextUnfold(int position, double delay) {
		// floor(random * MAX_TYPES) gives an integer from 0 to MAX_TYPES - 1, which is used
		// directly as the cluster type.
		int clusterType = (int) Math.floor(Math.random() * PhotoCluster.MAX_TYPES);
		PhotoCluster photoCluster = new PhotoCluster(clusterType);
		// get a number of images
		double start = System.currentTimeMillis();
		int numPhotos = photoCluster.getTileCount();
		ArrayList<PhotoTile> tileList = mPhotoPool.getRandomUnused(mContext, numPhotos, true);
		// When the pool returns null, no unfold is queued, and the next call to
		// prepareOrStartNextUnfold tries again.
		if (tileList != null) {
			// should ask tiles to prepare themselves
			for (int i = 0; i < tileList.size(); i++) {
				oTile = tileList.get(i);
				// Each tile is prepared at the size of the slot it fills when drawn. For a 720x640
				// cell, a single tile gets 720x640, an anchored cluster's tall slot gets 360x640
				// and each quarter gets 360x320. The left anchor puts its tall slot at index 0 and
				// the right anchor at index 2.
				switch (photoCluster.mType) {
				case PhotoCluster.TYPE_SINGLE:
					if (i == 0)
						oTile.preparePhoto(mPhotoClusterWidth, mPhotoClusterHeight);
					break;
				case PhotoCluster.TYPE_MULTIPLE_LEFT_ANCHOR:
					if (i == 0)
						oTile.preparePhoto((int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight);
					else if (i == 1 || i == 2)
						oTile.preparePhoto((int) (mPhotoClusterWidth * .5f), (int) (mPhotoClusterHeight * .5f));
					break;
				case PhotoCluster.TYPE_MULTIPLE_RIGHT_ANCHOR:
					if (i == 2)
						oTile.preparePhoto((int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight);
					else if (i == 0 || i == 1)
						oTile.preparePhoto((int) (mPhotoClusterWidth * .5f), (int) (mPhotoClusterHeight * .5f));
					break;
				}
			}
			photoCluster.setTiles(tileList);
			// The unfold becomes due delay milliseconds from now.
			mNextUnfold = new Unfold(position, photoCluster, System.currentTimeMillis() + delay);
		}
		Log.i(TAG, " + Took: " + (System.currentTimeMillis() - start));
	}

	public void startUnfold(Unfold unfold) {
		// Positions past the end of the list are ignored, and no animation starts.
		if (unfold.mPosition < mClusterList.size()) {
			// Both clusters take the same random direction, so the outgoing and incoming halves
			// turn about the same hinge.
			int direction = Math.random() > 0.5 ? PhotoCluster.ANIMATION_LEFT_TO_RIGHT : PhotoCluster.ANIMATION_RIGHT_TO_LEFT;
			mClusterList.get(unfold.mPosition).setAnimationDirection(direction);
			unfold.mPhotoCluster.setAnimationDirection(direction);
			// Off-screen cells swap in a 1 ms animation, so no frames are spent on an unseen turn.
			// Cells inside the visible column range get 1500 ms.
			int duration = 1;
			int u = unfold.mPosition % mColumns;
			// Range of columns on screen for this offset; the offset pans across mColumns -
			// CLUSTER_COLUMNS_PER_SCREEN columns. In portrait (3 columns, 1 per screen), xOffset 0.3
			// gives first = floor(0.6) = 0 and last = ceil(0.6) = 1. In landscape (2 per screen),
			// xOffset 0 gives first 0 and last 1, and xOffset 0.5 gives first 0 and last 2.
			int first = (int) Math.floor(mXOffset * (mColumns - CLUSTER_COLUMNS_PER_SCREEN));
			int last = (int) Math.ceil(mXOffset * (mColumns - CLUSTER_COLUMNS_PER_SCREEN) + (CLUSTER_COLUMNS_PER_SCREEN - 1));
			// only animate visibly when the unfolding column is on screen
			if (u >= first && u <= last) {
				duration = 1500;
			}
			Util.debug("first: " + first + " last: " + last + " unfold: " + u);
			// The animation holds the outgoing cluster from the list and the incoming one. The
			// easing interpolator makes the turn start and end slowly.
			mUnfoldAnimation = new UnfoldAnimation(unfold.mPosition, duration, mClusterList.get(unfold.mPosition), unfold.mPhotoCluster);
			mUnfoldAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			mUnfoldAnimation.start();
		}
	}

	/**
	 * Drops the animation without swapping or recycling, so the outgoing cluster stays in the
	 * grid.
	 */
	public void clearCurrentAnimation() {
		this.mUnfoldAnimation = null;
	}

	/**
	 * Asks for a frame while an unfold runs, or whenever the horizontal offset differs from the
	 * last drawn one. An idle grid at rest needs no frame.
	 */
	@Override
	public boolean needsRedraw(float xOffset, float yOffset) {
		return (mNextUnfold == null && mUnfoldAnimation != null && !mUnfoldAnimation.isDone()) || xOffset != mLastXOffset;
	}

	@Override
	public void stepWithoutDrawing() {
		// Keeps the animation and scheduling going without a canvas. When paused, neither
		// advances. As in draw, a finished unfold is swapped in before the next one may start.
		if (!mPaused && mUnfoldAnimation != null && !mUnfoldAnimation.isDone()) {
			mUnfoldAnimation.step();
		}
		// This check is not gated by mPaused, so a finished animation is swapped in even while
		// paused.
		if (mUnfoldAnimation != null && mUnfoldAnimation.isDone()) {
			clearUnfold();
		}
		if (!mPaused && mUnfoldAnimation == null) {
			prepareOrStartNextUnfold();
		}
	}

	/**
	 * Main rendering function.
	 */
	public void draw(Canvas c, float xOffset, float yOffset) {
		// Superclass drawing runs first. The offsets are then stored for startUnfold's visibility
		// range and for the cell layout below.
		super.draw(c, xOffset, yOffset);
		this.mXOffset = xOffset;
		this.mYOffset = yOffset;

		if (mUnfoldAnimation != null) {
			mUnfoldAnimation.step();
			if (mUnfoldAnimation.isDone()) {
				clearUnfold();
				// New unfolds are scheduled only when not paused and when the offset is unchanged
				// since the previous frame, so none is prepared or started during a scroll.
				if (!mPaused && mLastXOffset == mXOffset) {
					prepareOrStartNextUnfold();
				}
			}
		} else {
			if (!mPaused && mLastXOffset == mXOffset) {
				prepareOrStartNextUnfold();
			}
		}

		// blank the background
		c.drawColor(Color.BLACK);

		// draw photo clusters
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				oIdx = mColumns * i + j;
				// The animating cell is skipped here and drawn after the loop, so it is painted on
				// top of every other cell.
				if (mUnfoldAnimation == null || (mUnfoldAnimation != null && oIdx != mUnfoldAnimation.getClusterPosition())) {
					oCluster = mClusterList.get(oIdx);
					// Cell centers shift left by the pan distance. In portrait, 720 wide at
					// xOffset 0.5 pans 720 px, placing column 0's center at -360, column 1's at
					// 360 and column 2's at 1080.
					oCenterX = (j + .5f) * mPhotoClusterWidth - (mTotalOffsetWidth * mXOffset);
					oCenterY = (i + .5f) * mPhotoClusterHeight;
					// A cell is skipped when its center lies half a cell or more outside either
					// edge. In the example above only column 1 passes, because -360 and 1080 fail
					// the strict bounds.
					if (oCenterX > -0.5f * mPhotoClusterWidth && oCenterX < mVisibleWidth + 0.5f * mPhotoClusterWidth) {
						c.save();
						// Translating to the center lets the helpers draw from -w/2 to w/2, and it
						// makes camera rotations hinge on the cell's center line.
						c.translate(oCenterX, oCenterY);
						// Clusters that report themselves not sane are left black.
						if (oCluster.isSane()) {
							drawCluster(c, oCluster, true);
						}
						c.restore();
					}
				}
			}
		}
		// The animating cell is drawn without culling, in three passes. First comes the incoming
		// cluster's still base, then the outgoing cluster, then only the incoming cluster's
		// turning parts, so the incoming turn lands on top of the outgoing halves.
		if (mUnfoldAnimation != null) {
			oColumn = mUnfoldAnimation.getClusterPosition() % mColumns;
			oRow = mUnfoldAnimation.getClusterPosition() / mColumns;
			oCenterX = (oColumn + .5f) * mPhotoClusterWidth - (mTotalOffsetWidth * mXOffset);
			oCenterY = (oRow + .5f) * mPhotoClusterHeight;
			c.save();
			c.translate(oCenterX, oCenterY);
			if (mUnfoldAnimation.getNextCluster().isSane()) {
				drawCluster(c, mUnfoldAnimation.getNextCluster(), true);
			}
			if (mUnfoldAnimation.getCurrentCluster().isSane()) {
				drawCluster(c, mUnfoldAnimation.getCurrentCluster(), true);
			}
			if (mUnfoldAnimation.getNextCluster().isSane()) {
				drawCluster(c, mUnfoldAnimation.getNextCluster(), false);
			}
			c.restore();
		}

		// Saved last, so the next frame's scheduling check compares against this frame's offset.
		mLastXOffset = mXOffset;
	}

	/**
	 * Dispatches on the cluster type; any other type draws nothing.
	 */
	private void drawCluster(Canvas c, PhotoCluster cluster, boolean drawBaseLayer) {
		try {
			switch (cluster.mType) {
			case PhotoCluster.TYPE_SINGLE:
				drawSingleCluster(c, cluster, drawBaseLayer);
				break;
			case PhotoCluster.TYPE_MULTIPLE_LEFT_ANCHOR:
				drawMultipleLeftAnchorCluster(c, cluster, drawBaseLayer);
				break;
			case PhotoCluster.TYPE_MULTIPLE_RIGHT_ANCHOR:
				drawMultipleRightAnchorCluster(c, cluster, drawBaseLayer);
				break;
			}
		} catch (NullPointerException e) {
			// replace tiles whose bitmaps are missing or recycled
			e.printStackTrace();
			// A NullPointerException while drawing triggers repair. Tiles whose bitmaps are null
			// or recycled, in the grid and in the incoming cluster, get new photos. The cluster
			// may appear partly drawn in this frame.
			fixClusters();
			fixUnfold();
		}
	}

	/**
	 * Walks every grid cell and puts a random unused pool photo into each tile whose bitmap is
	 * null or recycled. The list must hold mRows * mColumns clusters.
	 */
	private void fixClusters() {
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				oIdx = mColumns * i + j;
				oCluster = mClusterList.get(oIdx);
				for (int k = 0; k < oCluster.getTileCount(); k++) {
					oTile = oCluster.getTile(k);
					if (oTile.isBitmapNullOrRecycled()) {
						oTile.setPhoto(mPhotoPool.getRandomUnusedPhoto(mContext));
					}

				}
			}
		}
	}

	/**
	 * Only the incoming cluster of a running unfold is repaired here. The outgoing cluster is
	 * still in the grid list and is handled by fixClusters.
	 */
	private void fixUnfold() {
		if(mUnfoldAnimation != null) {
			oCluster = mUnfoldAnimation.getNextCluster();
			for (int k = 0; k < oCluster.getTileCount(); k++) {
				oTile = oCluster.getTile(k);
				if (oTile.isBitmapNullOrRecycled()) {
					oTile.setPhoto(mPhotoPool.getRandomUnusedPhoto(mContext));
				}
			}
		}
	}

	/**
	 * One full-size bitmap is split into left and right halves, each drawn on its own side of the
	 * center, and a turn folds one half about the center line. Left-to-right, the old left half
	 * turns over during the first half of the animation and the new right half lands during the
	 * second, like a page turned rightward. Right-to-left mirrors this.
	 */
	private void drawSingleCluster(Canvas c, PhotoCluster cluster, boolean drawBaseLayer) {
		oTile = cluster.getTile(0);
		oBitmap = oTile.getBitmap(mPhotoClusterWidth, mPhotoClusterHeight, null);
		if (cluster.mAnimationFraction > 0 && cluster.mAnimationDirection == PhotoCluster.ANIMATION_LEFT_TO_RIGHT) {
			// start to end direction
			if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_OUT) {
				// draw the front part on the static background below
				mFBPaint.setColorFilter(null);
				// The source right half (w/2 to w) maps to the destination 0 to w/2 right of the
				// center. The left half pairs source 0 to w/2 with destination -w/2 to 0.
				oSrcRect.set((int) (mPhotoClusterWidth * .5f), 0, mPhotoClusterWidth, mPhotoClusterHeight);
				oDstRect.set(0, -mPhotoClusterHeight * .5f, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight * .5f);
				c.drawBitmap(oBitmap, oSrcRect, oDstRect, mFBPaint);
				// From f = 0.5 on, the turning half is edge-on at 90 degrees and is no longer
				// drawn, so the new cluster's base shows beneath.
				if (cluster.mAnimationFraction < .5f) {
					c.save();
					// rotate the back part on the move
					mCamera.save();
					mCamera.rotateY(180 * cluster.mAnimationFraction);
					mCamera.applyToCanvas(c);
					oSrcRect.set(0, 0, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight);
					oDstRect.set((int) (-mPhotoClusterWidth * .5f), -mPhotoClusterHeight * .5f, 0, mPhotoClusterHeight * .5f);
					// Brightness falls as the half turns edge-on. f = 0 gives 318, capped at 255;
					// f = 0.25 gives 190; f = 0.45 gives 88; the floor near edge-on is 63. The
					// lighting filter multiplies each channel by intensity/255.
					oIntensity = Math.min(255, (int) ((.5f - cluster.mAnimationFraction) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					c.drawBitmap(oBitmap, oSrcRect, oDstRect, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			} else if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_IN) {
				// Passing false for the base layer is how draw paints only the moving half over
				// the outgoing cluster.
				if (drawBaseLayer) {
					// draw rear part of the picture (stays still)
					mAAPaint.setColorFilter(null);
					oSrcRect.set(0, 0, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight);
					oDstRect.set((int) (-mPhotoClusterWidth * .5f), -mPhotoClusterHeight * .5f, 0, mPhotoClusterHeight * .5f);
					c.drawBitmap(oBitmap, oSrcRect, oDstRect, mAAPaint);
				}
				// The new half appears from edge-on: f = 0.75 rotates it -45 degrees and f = 1
				// lays it flat. Its brightness climbs from 63 at f = 0.5 to the 255 cap near f =
				// 0.88.
				if (cluster.mAnimationFraction > .5f) {
					// turn the front part on move
					c.save();
					mCamera.save();
					// compensate for 180deg already turned
					mCamera.rotateY(-180 * (1 - cluster.mAnimationFraction));
					mCamera.applyToCanvas(c);
					oSrcRect.set((int) (mPhotoClusterWidth * .5f), 0, mPhotoClusterWidth, mPhotoClusterHeight);
					oDstRect.set(0, -mPhotoClusterHeight * .5f, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight * .5f);
					oIntensity = Math.min(255, (int) ((cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					c.drawBitmap(oBitmap, oSrcRect, oDstRect, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			}
		} else if (cluster.mAnimationFraction > 0 && cluster.mAnimationDirection == PhotoCluster.ANIMATION_RIGHT_TO_LEFT) {
			if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_OUT) {
				mAAPaint.setColorFilter(null);
				oSrcRect.set(0, 0, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight);
				oDstRect.set((int) (-mPhotoClusterWidth * .5f), -mPhotoClusterHeight * .5f, 0, mPhotoClusterHeight * .5f);
				c.drawBitmap(oBitmap, oSrcRect, oDstRect, mAAPaint);
				if (cluster.mAnimationFraction < .5f) {
					// turn the front part on move
					c.save();
					mCamera.save();
					// The same fold mirrored: the right half hinges the other way on the center
					// line, while the left half stays flat.
					mCamera.rotateY(-180 * cluster.mAnimationFraction);
					mCamera.applyToCanvas(c);
					oSrcRect.set((int) (mPhotoClusterWidth * .5f), 0, mPhotoClusterWidth, mPhotoClusterHeight);
					oDstRect.set(0, -mPhotoClusterHeight * .5f, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight * .5f);
					oIntensity = Math.min(255, (int) ((.5f - cluster.mAnimationFraction) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					c.drawBitmap(oBitmap, oSrcRect, oDstRect, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			} else if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_IN) {
				if (drawBaseLayer) {
					// draw the front part on the static background below
					mAAPaint.setColorFilter(null);
					oSrcRect.set((int) (mPhotoClusterWidth * .5f), 0, mPhotoClusterWidth, mPhotoClusterHeight);
					oDstRect.set(0, -mPhotoClusterHeight * .5f, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight * .5f);
					c.drawBitmap(oBitmap, oSrcRect, oDstRect, mAAPaint);
				}
				if (cluster.mAnimationFraction > .5f) {
					c.save();
					// rotate the back part on the move
					mCamera.save();
					// The new left half lands from edge-on with the same timing and brightness
					// ramp as the left-to-right case.
					mCamera.rotateY(180 * (1 - cluster.mAnimationFraction));
					mCamera.applyToCanvas(c);
					oSrcRect.set(0, 0, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight);
					oDstRect.set((int) (-mPhotoClusterWidth * .5f), -mPhotoClusterHeight * .5f, 0, mPhotoClusterHeight * .5f);
					oIntensity = Math.min(255, (int) ((cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					c.drawBitmap(oBitmap, oSrcRect, oDstRect, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			}
		} else {
			// draw halves without the animation (stays still)
			if (drawBaseLayer) {
				// With a zero animation fraction or an unknown direction, the photo is drawn flat,
				// and only when the base layer is requested.
				mAAPaint.setColorFilter(null);
				oSrcRect.set((int) (mPhotoClusterWidth * .5f), 0, mPhotoClusterWidth, mPhotoClusterHeight);
				oDstRect.set(0, -mPhotoClusterHeight * .5f, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight * .5f);
				c.drawBitmap(oBitmap, oSrcRect, oDstRect, mAAPaint);
				oSrcRect.set(0, 0, (int) (mPhotoClusterWidth * .5f), mPhotoClusterHeight);
				oDstRect.set((int) (-mPhotoClusterWidth * .5f), -mPhotoClusterHeight * .5f, 0, mPhotoClusterHeight * .5f);
				c.drawBitmap(oBitmap, oSrcRect, oDstRect, mAAPaint);
			}
		}
	}

	/**
	 * Left anchor layout: tile 0 fills the left half at full height, tile 1 the top-right quarter
	 * and tile 2 the bottom-right quarter. Bitmap sizes are rounded up so odd cells leave no seam;
	 * a width of 721 asks for 361-pixel-wide bitmaps. Left-to-right, tile 0 turns out and the
	 * quarters land; right-to-left, the quarters turn out and tile 0 lands.
	 */
	private void drawMultipleLeftAnchorCluster(Canvas c, PhotoCluster cluster, boolean drawBaseLayer) {
		if (cluster.mAnimationFraction > 0 && cluster.mAnimationDirection == PhotoCluster.ANIMATION_LEFT_TO_RIGHT) {
			if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_OUT) {
				if (cluster.mAnimationFraction < .5f) {
					// rotate the left part on the move
					c.save();
					mCamera.save();
					mCamera.rotateY(180 * cluster.mAnimationFraction);
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) (-(cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(0);
					// Bitmaps are placed by their top-left corner relative to the cell center, so
					// tile 0 starts at (-w/2, -h/2).
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mFBPaint);
					mCamera.restore();
					c.restore();
				}

				mAAPaint.setColorFilter(null);
				oTile = cluster.getTile(1);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mAAPaint);
				oTile = cluster.getTile(2);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, 0, 0, mAAPaint);
			} else if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_IN) {
				// turn the two right parts on move
				if (drawBaseLayer) {
					mAAPaint.setColorFilter(null);
					oTile = cluster.getTile(0);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mAAPaint);
				}
				if (cluster.mAnimationFraction > .5f) {
					c.save();
					mCamera.save();
					// The top quarter runs on a faster fraction g = min(1, 1.4f - 0.2). Both
					// quarters start edge-on at f = 0.5. At f = 0.6 the top quarter has g = 0.64
					// and sits at -64.8 degrees while the bottom is at -72. The top quarter lies
					// flat from f ≈ 0.857 on.
					mCamera.rotateY(-180 * (1 - Math.min(1, 1.4f * (cluster.mAnimationFraction) - .2f)));
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) ((Math.min(1, 1.4f * (cluster.mAnimationFraction) - .2f) - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(1);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mFBPaint);
					mCamera.restore();
					c.restore();
					c.save();
					mCamera.save();
					mCamera.rotateY(-180 * (1 - cluster.mAnimationFraction));
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) ((cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(2);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, 0, 0, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			}
		} else if (cluster.mAnimationFraction > 0 && cluster.mAnimationDirection == PhotoCluster.ANIMATION_RIGHT_TO_LEFT) {
			// Right-to-left, tile 0 stays flat while both right quarters turn together about the
			// center line until they are edge-on at f = 0.5.
			if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_OUT) {
				mAAPaint.setColorFilter(null);
				oTile = cluster.getTile(0);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
				c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mAAPaint);
				if (cluster.mAnimationFraction < .5f) {
					c.save();
					mCamera.save();
					mCamera.rotateY(-180 * cluster.mAnimationFraction);
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) (-(cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(2);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, 0, 0, mFBPaint);
					oTile = cluster.getTile(1);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			} else if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_IN) {
				// right side stays still
				if (drawBaseLayer) {
					mAAPaint.setColorFilter(null);
					oTile = cluster.getTile(1);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mAAPaint);
					oTile = cluster.getTile(2);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, 0, 0, mAAPaint);
				}
				// Tile 0 lands from edge-on at f = 0.5 to flat at f = 1, with the same brightness
				// ramp as the single cluster.
				if (cluster.mAnimationFraction > .5f) {
					c.save();
					mCamera.save();
					mCamera.rotateY(180 * (1 - cluster.mAnimationFraction));
					mCamera.applyToCanvas(c);
					oTile = cluster.getTile(0);
					oIntensity = Math.min(255, (int) ((cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			}
		} else {
			// draw photos without animation
			if (drawBaseLayer) {
				// Idle cluster: all three tiles are drawn flat, and only for the base layer.
				mAAPaint.setColorFilter(null);
				oTile = cluster.getTile(0);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
				c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mAAPaint);
				oTile = cluster.getTile(1);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mAAPaint);
				oTile = cluster.getTile(2);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, 0, 0, mAAPaint);
			}
		}
	}

	/**
	 * Mirror of the left anchor: tiles 0 and 1 are the top-left and bottom-left quarters, and tile
	 * 2 is the full-height right half. Left-to-right, the left quarters turn out together and tile
	 * 2 lands. Right-to-left, tile 2 turns out and the quarters land with the top one ahead.
	 */
	private void drawMultipleRightAnchorCluster(Canvas c, PhotoCluster cluster, boolean drawBaseLayer) {
		if (cluster.mAnimationFraction > 0 && cluster.mAnimationDirection == PhotoCluster.ANIMATION_LEFT_TO_RIGHT) {
			if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_OUT) {
				// left side is animating over a still right side
				if (cluster.mAnimationFraction < .5f) {
					c.save();
					mCamera.save();
					mCamera.rotateY(180 * cluster.mAnimationFraction);
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) (-(cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(0);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mFBPaint);
					oTile = cluster.getTile(1);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, 0, mFBPaint);
					mCamera.restore();
					c.restore();
				}
				mAAPaint.setColorFilter(null);
				oTile = cluster.getTile(2);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
				c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mAAPaint);
			} else if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_IN) {
				if (drawBaseLayer) {
					mAAPaint.setColorFilter(null);
					oTile = cluster.getTile(0);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mAAPaint);
					oTile = cluster.getTile(1);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, 0, mAAPaint);
				}
				// Tile 2 lands after the midpoint, rotating from -90 degrees at f = 0.5 back to
				// flat at f = 1.
				if (cluster.mAnimationFraction > .5f) {
					c.save();
					mCamera.save();
					mCamera.rotateY(-180 * (1 - cluster.mAnimationFraction));
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) ((cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(2);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
					c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			}
		} else if (cluster.mAnimationFraction > 0 && cluster.mAnimationDirection == PhotoCluster.ANIMATION_RIGHT_TO_LEFT) {
			if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_OUT) {
				// draw top half of the left part
				mAAPaint.setColorFilter(null);
				oTile = cluster.getTile(0);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mAAPaint);
				// and bottom half of the left part
				oTile = cluster.getTile(1);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, 0, mAAPaint);
				// Tile 2 turns out about the center line until it is edge-on at f = 0.5, over the
				// flat left quarters.
				if (cluster.mAnimationFraction < .5f) {
					c.save();
					mCamera.save();
					mCamera.rotateY(-180 * cluster.mAnimationFraction);
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) (-(cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(2);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
					c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			} else if (cluster.mAnimationOrder == PhotoCluster.ANIMATION_IN) {
				// right part stays still
				if (drawBaseLayer) {
					mAAPaint.setColorFilter(null);
					oTile = cluster.getTile(2);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
					c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mAAPaint);
				}
				if (cluster.mAnimationFraction > .5f) {
					c.save();
					mCamera.save();
					// The top-left quarter uses the same faster fraction g = min(1, 1.4f - 0.2) as
					// the left anchor's top quarter, so it lies flat from f ≈ 0.857 while the
					// bottom quarter reaches flat only at f = 1.
					mCamera.rotateY(180 * (1 - Math.min(1, 1.4f * (cluster.mAnimationFraction) - .2f)));
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) ((Math.min(1, 1.4f * (cluster.mAnimationFraction) - .2f) - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(0);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mFBPaint);
					mCamera.restore();
					c.restore();
					c.save();
					mCamera.save();
					mCamera.rotateY(180 * (1 - cluster.mAnimationFraction));
					mCamera.applyToCanvas(c);
					oIntensity = Math.min(255, (int) ((cluster.mAnimationFraction - .5f) * 2 * 255 + 63));
					mFBPaint.setColorFilter(new LightingColorFilter(Color.rgb(oIntensity, oIntensity, oIntensity), 0));
					oTile = cluster.getTile(1);
					oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
					c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, 0, mFBPaint);
					mCamera.restore();
					c.restore();
				}
			}
		} else {
			// Idle cluster: all three tiles are drawn flat, and only for the base layer.
			if (drawBaseLayer) {
				mAAPaint.setColorFilter(null);
				oTile = cluster.getTile(0);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, -mPhotoClusterHeight * .5f, mAAPaint);
				oTile = cluster.getTile(1);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), (int) Math.ceil(mPhotoClusterHeight * .5f), null);
				c.drawBitmap(oBitmap, -mPhotoClusterWidth * .5f, 0, mAAPaint);
				oTile = cluster.getTile(2);
				oBitmap = oTile.getBitmap((int) Math.ceil(mPhotoClusterWidth * .5f), mPhotoClusterHeight, null);
				c.drawBitmap(oBitmap, 0, -mPhotoClusterHeight * .5f, mAAPaint);
			}
		}
	}

}
