/*
 * Drives the live wallpaper through the Host helper, with native graphics and shadowed surface
 * holder and engine, and checks each of the four layouts: polaroid, wall, puzzle and fade. setUp
 * writes three single-colour 320 x 240 JPEGs to the camera folder and sets a 1000 ms animation
 * interval. start applies a layout and swipes so the reload completes, show switches the layout on
 * a running engine, and runFrames advances the animation clock. Tests then read renderer fields to
 * see that a new photo replaces an old one, that the home screen offset pans the drawn surface,
 * and that a tap at an offset finds the tile drawn there.
 */
package com.larvalabs.photowall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.larvalabs.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The four layouts, as the wallpaper engine draws them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.ShadowSurfaceHolder.class, Host.ShadowEngine.class})
public class LayoutsTest {

    private Host host;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        settings = new AppSettings(RuntimeEnvironment.getApplication());
        Host.writeJpeg(Host.cameraFolder(), "red.jpg", 320, 240, Color.RED);
        Host.writeJpeg(Host.cameraFolder(), "green.jpg", 320, 240, Color.GREEN);
        Host.writeJpeg(Host.cameraFolder(), "blue.jpg", 320, 240, Color.BLUE);
        // The interval is a string preference in milliseconds; at 1000 a transition starts well
        // within the 2500 to 4500 ms that the tests run. The pixel and tap tests raise it to 20000
        // so nothing changes under them.
        settings.getPrefs().edit().putString(AppSettings.SETTING_ANIMATION_ITVL, "1000").commit();
    }

    /** Starts the wallpaper and swipes once, so the reload that the gallery update asked for is done. */
    private FacePaperService.FacePaperEngine start(String layout) {
        settings.setLayoutType(layout);
        FacePaperService.FacePaperEngine engine = host.startWallpaper(480, 800);
        scrollTo(engine, 0.25f);
        scrollTo(engine, 0f);
        return engine;
    }

    /** Switches the layout in the settings and shows the wallpaper again, which loads it. */
    private FacePaperRenderer show(FacePaperService.FacePaperEngine engine, String layout) {
        settings.setLayoutType(layout);
        engine.onVisibilityChanged(true);
        return host.renderer();
    }

    // Samples every fourth pixel in each direction and matches when red, green and blue each
    // differ from the target by less than 30, which tolerates the colour drift of JPEG decoding
    // and scaling.
    private static boolean shows(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 30 && Math.abs(Color.green(p) - Color.green(color)) < 30
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 30) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void polaroidPaintsTheCachedPhotosInFramesAndFadesInANewOneAfterTheInterval() throws Exception {
        start(Constants.LAYOUT_POLAROID);
        FacePaperPolaroid polaroid = (FacePaperPolaroid) host.renderer();
        assertNotNull(polaroid.mBrisaTypeface);
        assertTrue(shows(Host.surface, Color.WHITE));
        assertTrue(shows(Host.surface, Color.RED) || shows(Host.surface, Color.GREEN) || shows(Host.surface, Color.BLUE));
        // The last entry of mLastPolaroids is the most recent polaroid; after 2500 ms at a 1000 ms
        // interval a different one must have taken that place.
        PhotoTile newest = polaroid.mLastPolaroids.get(polaroid.mLastPolaroids.size() - 1);
        // The next polaroid is the first to read the preferences.
        Host.refuseWorldReadablePreferences();

        host.runFrames(2500);

        assertNotSame(newest, polaroid.mLastPolaroids.get(polaroid.mLastPolaroids.size() - 1));
    }

    @Test
    public void aPolaroidThatFailsToPrepareIsTriedAgainOnTheNextFrames() throws Exception {
        start(Constants.LAYOUT_POLAROID);
        FacePaperPolaroid polaroid = (FacePaperPolaroid) host.renderer();
        Photobase photobase = Photobase.get();
        // With no photo store the next polaroid can't be prepared.
        ReflectionHelpers.setStaticField(Photobase.class, "photobase", null);
        try {
            host.runFrames(2500);
        } finally {
            ReflectionHelpers.setStaticField(Photobase.class, "photobase", photobase);
        }

        // After the failed prepare no polaroid animation is left running, and needsRedraw stays
        // true so the following frames try again.
        assertNull(polaroid.mPolaroidAnimation);
        assertTrue(polaroid.needsRedraw(0, 0));
    }

    @Test
    public void wallFlipsOneTileToANewPhoto() throws Exception {
        start(Constants.LAYOUT_WALL);
        FacePaperWallFlip wall = (FacePaperWallFlip) host.renderer();
        assertANewPhotoReplacesOneWithin(wall.mPhotoPool, 3000);
    }

    @Test
    public void puzzleUnfoldsOneClusterIntoANewOne() throws Exception {
        start(Constants.LAYOUT_PUZZLE);
        FacePaperPuzzle puzzle = (FacePaperPuzzle) host.renderer();
        // A snapshot copy, so changes to the live list during runFrames do not alter the before
        // state.
        List<PhotoCluster> before = new ArrayList<PhotoCluster>(puzzle.mClusterList);

        host.runFrames(3000);

        List<PhotoCluster> after = new ArrayList<PhotoCluster>(puzzle.mClusterList);
        assertEquals(before.size(), after.size());
        // Removing the old clusters leaves only new ones; an equal size with a non-empty remainder
        // means a cluster was replaced rather than added.
        after.removeAll(before);
        assertFalse(after.isEmpty());
    }

    @Test
    public void anUnfoldThatEndsWhileNothingIsDrawnIsSwappedInBeforeTheNextStarts() throws Exception {
        start(Constants.LAYOUT_PUZZLE);
        FacePaperPuzzle puzzle = (FacePaperPuzzle) host.renderer();
        // Queues an unfold at cluster position 0, whose new cluster is kept so the test can check
        // it ends up in slot 0.
        puzzle.prepareNextUnfold(0, -1);
        PhotoCluster first = puzzle.mNextUnfold.mPhotoCluster;
        puzzle.stepWithoutDrawing();
        puzzle.prepareNextUnfold(1, -1);

        // Waits long enough for the first unfold's time to run out while only stepWithoutDrawing
        // advances it; the two steps must then swap the finished cluster into slot 0 and leave the
        // unfold at position 1 running.
        Thread.sleep(1600);
        puzzle.stepWithoutDrawing();
        puzzle.stepWithoutDrawing();

        assertSame(first, puzzle.mClusterList.get(0));
        assertEquals(1, puzzle.mUnfoldAnimation.getClusterPosition());
    }

    @Test
    public void fadeCrossFadesOnePhotoIntoANewOne() throws Exception {
        start(Constants.LAYOUT_FADE);
        FacePaperMorph fade = (FacePaperMorph) host.renderer();
        assertANewPhotoReplacesOneWithin(fade.mPhotoPool, 4500);
    }

    @Test
    public void aTapOnAFadeCellWithoutATileFindsNoRecord() {
        // Created directly and never started, so its cells hold no tiles and a tap finds nothing.
        FacePaperMorph fade = new FacePaperMorph(RuntimeEnvironment.getApplication());
        fade.setVisibleDimensions(480, 800);

        assertNull(fade.getPhotoRecordFromScreenPosition(0, 0, 10, 10));
    }

    // Compares the photos on the pool's active tiles before and after the frames: the count stays
    // the same, at least one photo is new, and fewer than half are new. For example, with 10 tiles
    // between 1 and 4 photos may change.
    private void assertANewPhotoReplacesOneWithin(PhotoPool pool, long millis) throws Exception {
        List<Photo> before = photos(pool);

        host.runFrames(millis);

        List<Photo> after = photos(pool);
        assertEquals(before.size(), after.size());
        after.removeAll(before);
        assertFalse(after.isEmpty());
        assertTrue(after.size() < before.size() / 2);
    }

    private static List<Photo> photos(PhotoPool pool) {
        List<Photo> photos = new ArrayList<Photo>();
        for (PhotoTile tile : pool.mActivePhotos) {
            photos.add(tile.mPhoto);
        }
        return photos;
    }

    @Test
    public void theHomeScreenOffsetPansEachLayout() throws Exception {
        settings.getPrefs().edit().putString(AppSettings.SETTING_ANIMATION_ITVL, "20000").commit();
        FacePaperService.FacePaperEngine engine = host.startWallpaper(480, 800);
        for (String layout : new String[] {Constants.LAYOUT_POLAROID, Constants.LAYOUT_WALL, Constants.LAYOUT_PUZZLE, Constants.LAYOUT_FADE}) {
            FacePaperRenderer renderer = show(engine, layout);
            scrollTo(engine, 0.25f);
            scrollTo(engine, 0f);
            // Copied because the surface bitmap is redrawn in place on the next frame.
            Bitmap still = Host.surface.copy(Bitmap.Config.ARGB_8888, false);

            scrollTo(engine, 0.25f);

            // mTotalOffsetWidth is the renderer's pannable width; offset 0.25 moves the content
            // left by a quarter of it, so for the wall's 920 px the shift is 230.
            int shift = Math.round(0.25f * (Float) ReflectionHelpers.getField(renderer, "mTotalOffsetWidth"));
            assertTrue(layout, shift > 0);
            for (int y = 5; y < 800; y += 50) {
                // Columns stop where x plus the shift would run past the 480 px screen; each pixel
                // must equal the still frame's pixel shift pixels to its right.
                for (int x = 0; x + shift < 480; x += 20) {
                    assertEquals(layout + " at " + x + "," + y, still.getPixel(x + shift, y), Host.surface.getPixel(x, y));
                }
            }
        }
    }

    private static void scrollTo(FacePaperService.FacePaperEngine engine, float xOffset) {
        // Sets the horizontal offset with a step of 0.25, then idles the main looper so work
        // posted by the engine runs before the surface is read.
        engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapAtAnOffsetMapsToTheTileShownThere() throws Exception {
        settings.getPrefs().edit().putString(AppSettings.SETTING_ANIMATION_ITVL, "20000").commit();
        FacePaperService.FacePaperEngine engine = start(Constants.LAYOUT_WALL);

        // Wall: 200 px squares, 7 columns, 920 px of panning; at 0.5 the screen starts 460 px in.
        FacePaperWallFlip wall = (FacePaperWallFlip) host.renderer();
        // At 0.5 the screen starts 460 px in, so x 10 is 470 px into the wall, column 2 of the
        // first row (400 to 600).
        assertSame(wall.mPhotoPool.getTile(2), wall.getTileFromScreenPosition(0.5f, 0, 10, 10));
        // x 150 lands 610 px in, column 3, and y 210 is in the second row, so the tile index is 7
        // + 3.
        assertSame(wall.mPhotoPool.getTile(7 + 3), wall.getTileFromScreenPosition(0.5f, 0, 150, 210));

        // Puzzle, portrait: one 480 x 400 cluster a screen, three across; cluster 1 is right-anchored.
        FacePaperPuzzle puzzle = (FacePaperPuzzle) show(engine, Constants.LAYOUT_PUZZLE);
        PhotoCluster cluster = puzzle.mClusterList.get(1);
        // Three 480 px clusters give 960 px of panning; at 0.5 the screen starts 480 px in,
        // exactly at cluster 1, whose tiles are found at the top left, lower left and right.
        assertSame(cluster.getTile(0), puzzle.getTileFromScreenPosition(0.5f, 0, 10, 10));
        assertSame(cluster.getTile(1), puzzle.getTileFromScreenPosition(0.5f, 0, 10, 390));
        assertSame(cluster.getTile(2), puzzle.getTileFromScreenPosition(0.5f, 0, 300, 10));

        // Fade, portrait: 240 px cells, four columns, 480 px of panning.
        FacePaperMorph fade = (FacePaperMorph) show(engine, Constants.LAYOUT_FADE);
        // 480 px of panning at 0.5 starts the screen 240 px in, so x 10 lands 250 px in, column 1
        // of the first row.
        assertSame(fade.mPhotoPool.getTile(1), fade.getTileFromScreenPosition(0.5f, 0, 10, 10));
        // x 250 lands 490 px in, column 2, and y 500 is taken as the second row, giving index 4 +
        // 2.
        assertSame(fade.mPhotoPool.getTile(4 + 2), fade.getTileFromScreenPosition(0.5f, 0, 250, 500));

        // Polaroid: 720 px of panning; a tap finds the polaroid under it in the back buffer.
        FacePaperPolaroid polaroid = (FacePaperPolaroid) show(engine, Constants.LAYOUT_POLAROID);
        // The second-to-last polaroid in the list is the one the test taps.
        PhotoTile top = polaroid.mLastPolaroids.get(polaroid.mLastPolaroids.size() - 2);
        // At 0.5 of 720 px the screen starts 360 px in, so screen x center minus 360 hits its
        // center; at offset 0 that screen point shows something else.
        assertSame(top, polaroid.getTileFromScreenPosition(0.5f, 0, top.mCenterX - 360, top.mCenterY));
        assertNotSame(top, polaroid.getTileFromScreenPosition(0f, 0, top.mCenterX - 360, top.mCenterY));
    }
}
