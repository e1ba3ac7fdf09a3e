/*
 * Checks the photo effects by drawing solid bitmaps through them and reading one pixel, and checks
 * the settings that choose the effect and the update frequency. Each test gets the application and
 * a fresh AppSettings from setUp, and the helpers applied and drawn do the drawing on 8 x 8
 * bitmaps.
 */
package com.larvalabs.photowall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.larvalabs.photowall.effects.BWEffect;
import com.larvalabs.photowall.effects.CompoundEffect;
import com.larvalabs.photowall.effects.NoEffect;
import com.larvalabs.photowall.effects.PhotoEffect;
import com.larvalabs.photowall.effects.SepiaEffect;
import com.larvalabs.photowall.effects.VividEffect;
import com.larvalabs.photowall.photoservice.PhotoUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The photo effects and the settings they and the updates are read from. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsAndSettingsTest {

    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
    }

    @Test
    public void theEffectIsReadWherePreferencesMayNotBeWorldReadable() {
        // Once world-readable preferences are refused, reading the effect must still work and give
        // PhotoFx.TEST instead of failing.
        Host.refuseWorldReadablePreferences();

        assertEquals(PhotoFx.TEST, PhotoFx.readFx(app));
    }

    @Test
    public void theChosenEffectIsAppliedWhenAPhotoIsPrepared() throws Exception {
        Host host = new Host();
        Host.writeJpeg(Host.cameraFolder(), "orange.jpg", 64, 64, 0xffff8000);
        // The host runs the queued gallery update so that Photobase holds the one orange photo.
        PhotoUpdateService.queueGalleryUpdate(app);
        host.deliverServices();
        // Set after the photo is cached, so the effect must be applied when the photo is prepared,
        // not when it is stored.
        settings.setPhotoEffectSetting(AppSettings.FX_BW);

        Bitmap prepared = new Photo(Photobase.get().getRandomPhoto(), app).prepareForShowingInFrame(32, 32, null);

        int pixel = prepared.getPixel(16, 16);
        // Black and white leaves all three channels equal, allowing 2 per channel.
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.green(pixel), Color.blue(pixel), 2);
    }

    /**
     * Fills an 8 x 8 bitmap with the colour and draws all of it through the effect mapped to the
     * setting.
     */
    private static int applied(String setting, int color) {
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(color);
        return drawn(AppSettings.FX_MAP.get(setting), new Paint(), source, 0, 0, 8, 8);
    }

    /** The centre of the source region drawn through the effect into 8 x 8 pixels. */
    private static int drawn(PhotoEffect effect, Paint paint, Bitmap source, int x1, int y1, int x2, int y2) {
        Bitmap target = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        effect.drawWithEffect(source, new Canvas(target), paint, x1, y1, x2, y2, 8, 8);
        // The target is 8 x 8, so (4, 4) is its centre.
        return target.getPixel(4, 4);
    }

    @Test
    public void aCompoundEffectAppliesEachStageOnceWhateverFilterThePaintCarries() {
        Bitmap grey = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xff808080);
        int sepia = drawn(new SepiaEffect(), new Paint(), grey, 0, 0, 8, 8);
        Paint used = new Paint();
        // The paint carries the black-and-white matrix, yet the compound of sepia and no effect
        // must give exactly plain sepia, so that filter must not be applied on top.
        used.setColorFilter(new ColorMatrixColorFilter(BWEffect.BW_CM));

        assertEquals(sepia, drawn(new CompoundEffect(AppSettings.FX_SEPIA, R.string.pref_fx_sepia, new SepiaEffect(), new NoEffect()),
                used, grey, 0, 0, 8, 8));
    }

    @Test
    public void vividReadsTheSourceRegionItIsGiven() {
        Bitmap redAndBlue = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        redAndBlue.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The left half, x 0 to 8, stays red and the right half, x 8 to 16, is blue.
        new Canvas(redAndBlue).drawRect(8, 0, 16, 8, blue);

        // Only the blue half is given as the source region, so a blue result shows the effect read
        // from x 8 rather than from the bitmap's origin.
        int right = drawn(new VividEffect(0), new Paint(), redAndBlue, 8, 0, 16, 8);
        assertTrue(Color.blue(right) > Color.red(right));
    }

    @Test
    public void eachEffectGivesItsTint() {
        int grey = 0xff808080;
        int none = applied(AppSettings.FX_NONE, 0xff3366cc);
        // No effect must return the colour unchanged.
        assertEquals(0xff3366cc, none);

        int bw = applied(AppSettings.FX_BW, 0xff3366cc);
        assertTrue(Color.red(bw) == Color.green(bw) && Color.green(bw) == Color.blue(bw));

        int sepia = applied(AppSettings.FX_SEPIA, grey);
        // On grey, sepia must order the channels red above green above blue.
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));

        int red = applied(AppSettings.FX_RED, grey);
        // Red must lead each other channel by more than 40.
        assertTrue(Color.red(red) > Color.green(red) + 40 && Color.red(red) > Color.blue(red) + 40);

        int blue = applied(AppSettings.FX_BLUE, grey);
        assertTrue(Color.blue(blue) > Color.red(blue) + 40);

        // Subtle takes colour away and vivid adds it: the gap between red and blue shrinks or grows.
        int subtle = applied(AppSettings.FX_SUBTLE, 0xffc04040);
        int vivid = applied(AppSettings.FX_VIVID, 0xffc04040);
        // The source gap is 0xc0 - 0x40 = 0x80, so subtle must end below it and vivid above it.
        assertTrue(Color.red(subtle) - Color.blue(subtle) < 0x80);
        assertTrue(Color.red(vivid) - Color.blue(vivid) > 0x80);
    }

    @Test
    public void theUpdateFrequencyComesFromItsStoredMillisAndFallsBackToTheHour() {
        // With nothing stored yet, the frequency is the hour.
        assertEquals(AppSettings.UpdateFrequency.HOUR, settings.getUpdateFrequency(app));

        // 7200000 ms is two hours.
        settings.getPrefs().edit().putString("updateFrequency", "7200000").commit();
        assertEquals(AppSettings.UpdateFrequency.HOUR2, settings.getUpdateFrequency(app));

        // A value matching no frequency falls back to the hour.
        settings.getPrefs().edit().putString("updateFrequency", "12345").commit();
        assertEquals(AppSettings.UpdateFrequency.HOUR, settings.getUpdateFrequency(app));
    }

    @Test
    public void theEffectEntriesListEveryEffectAndOnlyNoneBlackAndWhiteAndSepiaAreFree() {
        assertArrayEquals(new String[] {"None", "Black & White", "Sepia", "Subtle", "Vivid", "Red", "Blue", "Wild",
                "RandomSubtle", "Random"}, settings.getPhotoEffectEntries());
        // None, which is free, comes back bare, while Wild, at index 7, gets the suffix.
        String[] names = settings.getPhotoEffectEntryNames(app.getResources(), " +");
        assertEquals("None", names[0]);
        assertEquals("Wild +", names[7]);

        assertTrue(settings.isEffectFree(AppSettings.FX_NONE));
        assertTrue(settings.isEffectFree(AppSettings.FX_BW));
        assertTrue(settings.isEffectFree(AppSettings.FX_SEPIA));
        assertFalse(settings.isEffectFree(AppSettings.FX_VIVID));
        assertFalse(settings.isEffectFree(AppSettings.FX_RANDOM));
        // A key that names no effect is not free.
        assertFalse(settings.isEffectFree("Unknown"));
    }
}
