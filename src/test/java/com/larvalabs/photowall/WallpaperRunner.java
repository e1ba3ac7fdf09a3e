package com.larvalabs.photowall;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the wallpaper in its host with the JPEGs of a folder as the gallery's camera photos, lets
 * it draw for some seconds, and writes its last frame to target/wallpaper-<layout>.png.
 * Run: mvn -q test -Dtest=WallpaperRunner -Dphotos=<folder of JPEGs> -Dlayout=<polaroid|wall|puzzle|fade>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.ShadowSurfaceHolder.class, Host.ShadowEngine.class})
public class WallpaperRunner {

    @Test
    public void run() throws Exception {
        String layout = System.getProperty("layout", "polaroid");
        Host host = new Host();
        File[] photos = new File(System.getProperty("photos", ".")).listFiles();
        if (photos != null) {
            for (File photo : photos) {
                String name = photo.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                    Files.copy(photo.toPath(), new File(Host.cameraFolder(), photo.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        new AppSettings(org.robolectric.RuntimeEnvironment.getApplication()).setLayoutType(layout);

        host.startWallpaper(480, 800);
        host.runFrames(Long.getLong("millis", 8000));

        File out = new File("target/wallpaper-" + layout + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            Host.surface.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wallpaper frame: " + out.getAbsolutePath());
        System.out.println("Photos in the cache: " + Photobase.get().getNumberOfCachedPhotos());
    }
}
