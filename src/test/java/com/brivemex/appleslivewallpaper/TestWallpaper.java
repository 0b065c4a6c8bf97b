/*
 * Runs LiveWallpaperService's engine in a Robolectric test, acting itself as the SurfaceHolder
 * whose canvas draws into the screen Bitmap. The constructor first clears the static
 * Resources.resources field, so each instance loads afresh. It then creates the engine and calls
 * onCreate, onSurfaceCreated, onSurfaceChanged and onVisibilityChanged in that order. resources()
 * reads the same static field, so tests can inspect what the engine loaded. frames() advances the
 * main looper 40 ms per frame, and tap() sends a single ACTION_DOWN.
 */
package com.brivemex.appleslivewallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Runs LiveWallpaperService's engine as Android's wallpaper host does, through a SurfaceHolder
 * whose canvas draws into a Bitmap, a stand-in for the device's screen.
 */
class TestWallpaper implements SurfaceHolder {
    final Bitmap screen;
    final WallpaperService.Engine engine;

    TestWallpaper(int width, int height) throws Exception {
        // a new process: Resources is not loaded yet
        Field field = Resources.class.getDeclaredField("resources");
        field.setAccessible(true);
        // The field is static, so the target object is null, and setting it to null drops what an
        // earlier test loaded.
        field.set(null, null);
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        engine.onCreate(this);
        engine.onSurfaceCreated(this);
        engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        // The wallpaper is made visible as the last step, after the surface has its size.
        engine.onVisibilityChanged(true);
    }

    static Resources resources() throws Exception {
        Field field = Resources.class.getDeclaredField("resources");
        field.setAccessible(true);
        return (Resources) field.get(null);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // idleFor moves the looper clock forward and runs whatever became due, so frames(3)
            // covers 120 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    void tap(int x, int y) {
        // Down time and event time are both 0 and the meta state is 0; no ACTION_UP follows.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Override
    public Canvas lockCanvas() {
        // Every lock draws onto the same bitmap, so pixels from earlier frames remain unless they
        // are drawn over.
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored; the whole bitmap is handed out.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        // The frame always matches the bitmap, e.g. 540 by 960 for the size the tests use.
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public Surface getSurface() {
        // There is no real Surface behind this holder.
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
