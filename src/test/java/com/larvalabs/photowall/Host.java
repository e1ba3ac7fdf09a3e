package com.larvalabs.photowall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.larvalabs.photowall.photoservice.PhotoUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

/**
 * The host's part, which Android plays on a device: external storage, the media store, the
 * delivery of started services, and a wallpaper surface that can be drawn on.
 */
public class Host {

    /** The wallpaper surface: a bitmap the engine's surface holder hands out as its canvas. */
    static Bitmap surface;

    @Implements(className = "com.android.internal.view.BaseSurfaceHolder")
    public static class ShadowSurfaceHolder {
        @Implementation
        protected Canvas lockCanvas() {
            return surface == null ? null : new Canvas(surface);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }

        @Implementation
        protected Rect getSurfaceFrame() {
            return surface == null ? new Rect() : new Rect(0, 0, surface.getWidth(), surface.getHeight());
        }
    }

    /** The engine is shown on the home screen, not as a preview. */
    @Implements(className = "android.service.wallpaper.WallpaperService$Engine")
    public static class ShadowEngine {
        @Implementation
        protected boolean isPreview() {
            return false;
        }
    }

    /** The wallpaper service, once started. */
    FacePaperService wallpaper;

    private ServiceController<PhotoUpdateService> updateService;
    private int startId;

    /** Mounts external storage and registers the media store stand-in. */
    public Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        surface = null;
    }

    static File cameraFolder() {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        return camera;
    }

    /** Writes a solid JPEG of the given size and colour. */
    static File writeJpeg(File dir, String name, int width, int height, int color) throws IOException {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The actions of the services started since the last call. */
    static List<String> startedServiceActions() {
        List<String> actions = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * From here on the platform refuses world-readable preferences, as from N on; the preferences
     * are dropped, so the next call that opens them is checked.
     */
    static void refuseWorldReadablePreferences() {
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        RuntimeEnvironment.getApplication().deleteSharedPreferences(AppSettings.SHARED_PREFS_NAME);
    }

    /** Runs the services the app started, and waits until their work and broadcasts are done. */
    public void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (updateService == null) {
                updateService = Robolectric.buildService(PhotoUpdateService.class).create();
            }
            updateService.withIntent(intent).startCommand(0, ++startId);
        }
        if (updateService != null) {
            Handler handler = ReflectionHelpers.getField(updateService.get(), "updateHandler");
            shadowOf(handler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the wallpaper service and an engine shown on a surface of the given size. */
    public FacePaperService.FacePaperEngine startWallpaper(int width, int height) {
        wallpaper = Robolectric.buildService(FacePaperService.class).create().get();
        deliverServices();
        FacePaperService.FacePaperEngine engine = (FacePaperService.FacePaperEngine) wallpaper.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** The renderer the wallpaper service draws with now. */
    FacePaperRenderer renderer() {
        return ReflectionHelpers.getField(wallpaper, "mRenderer");
    }

    /** Lets the main looper run frames for the given time, in step with the wall clock. */
    public void runFrames(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 33) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(33);
        }
    }
}
