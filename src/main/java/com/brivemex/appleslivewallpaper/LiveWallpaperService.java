/*
 * Runs the live wallpaper. Each engine draws from a shared Resources object and repaints it on the
 * main looper every FRAME_DELAY ms while it is visible. onSurfaceChanged fetches that Resources
 * object for the surface size and draws once. draw() applies any pending preference changes,
 * paints a frame and reschedules itself only while visible is true, and stop() cancels the next
 * frame and the sound. Taps add sparks and stamps, and push sprites, through lists in Resources
 * that drawFrame renders and prunes on later frames.
 */
package com.brivemex.appleslivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class LiveWallpaperService extends WallpaperService {

    private static final int FRAME_DELAY = 40; // ms between frames
    private static final int SPARK_LIFE = 2000; // ms a spark or firework lives
    private static final int SPARKS_COUNT = 10; // sparks thrown by one touch
    private static final int PUSH_COUNTER = 20; // frames a touched sprite is pushed away

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * Holds no state of its own beyond the surface size, visibility and the loop handler;
     * everything drawn lives in Resources, so a new engine for the same size sees the same sprites
     * and stamps.
     */
    private class WallpaperEngine extends Engine {
        /**
         * Frames and the engine callbacks both run on the main looper, so the Resources lists are
         * read and changed from one thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private final Random randomGen = new Random();
        /**
         * Stays null until the first onSurfaceChanged, which is why the offset, touch, stop and
         * draw paths check it before use.
         */
        private Resources resources;
        private SurfaceHolder holder;
        private int width;
        private int height;
        /**
         * Only this flag decides whether draw() schedules the next frame.
         */
        private boolean visible;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this the engine's onTouchEvent never receives taps.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.holder = holder;
            this.width = width;
            this.height = height;
            resources = Resources.getAnInstance(getApplicationContext(), width, height);
            // The first surface only starts the slideshow clock; a later size change makes
            // Resources adapt to the new width and height.
            if (resources.firstStarted) {
                resources.firstStarted = false;
                resources.transTime = System.currentTimeMillis();
            } else {
                resources.surfaceChanged(width, height);
            }
            // Paints once at once, even before visibility is reported; the loop continues only if
            // visible is already true.
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                draw();
            } else {
                stop();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            stop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            stop();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            if (resources != null && resources.loaded) {
                // Maps the launcher's 0..1 scroll fraction onto the part of the background wider
                // than the screen: a 540-pixel picture on a 400-pixel screen gives 0 at xOffset 0,
                // 70 at 0.5 and 140 at 1.
                resources.xPixelOffset = (int) (xOffset * (backgroundWidth() - width));
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Reacts only to the finger going down, so a drag counts as one tap, and ignores taps
            // until resources are loaded.
            if (event.getAction() == MotionEvent.ACTION_DOWN && resources != null && resources.loaded) {
                touch((int) event.getX(), (int) event.getY());
            }
            super.onTouchEvent(event);
        }

        private void stop() {
            // Clearing the flag means a draw() reached later paints at most one frame and does not
            // restart the loop.
            visible = false;
            handler.removeCallbacks(drawRunner);
            if (resources != null) {
                resources.stopSound();
            }
        }

        private int backgroundWidth() {
            // Layered grounds share the width stored as backWidth; a single picture uses its own
            // bitmap width.
            return resources.groundsNamesBitmaps.size() > 0 ? resources.backWidth : resources.imgCurrent.getWidth();
        }

        private void draw() {
            // Dropping the queued runnable first keeps a draw from a callback and one from the
            // loop from running two frame chains at once.
            handler.removeCallbacks(drawRunner);
            if (resources != null && resources.loaded && holder != null) {
                if (resources.sharedPreferenceChanged.size() > 0) {
                    // Changes collected since the last frame are applied before any drawing and
                    // then cleared, so each is applied once.
                    resources.preferencesChange(resources.sharedPreferenceChanged);
                    resources.sharedPreferenceChanged.clear();
                }
                Canvas canvas = holder.lockCanvas();
                // lockCanvas can return null while the surface is not ready; unlocking in finally
                // keeps the surface from staying locked if drawing throws.
                if (canvas != null) {
                    try {
                        drawFrame(canvas);
                    } finally {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            // Reposts even when nothing was drawn, so the loop keeps polling until resources load
            // or the holder arrives.
            if (visible) {
                handler.postDelayed(drawRunner, FRAME_DELAY);
            }
        }

        private void drawFrame(Canvas canvas) {
            long now = System.currentTimeMillis();
            // Black fills whatever the background does not cover and wipes the previous frame.
            canvas.drawColor(Color.BLACK);
            if (resources.groundsNamesBitmaps.size() > 0) {
                for (Map.Entry<String, Bitmap> ground : resources.groundsNamesBitmaps.entrySet()) {
                    // Grounds named with "_top" stay pinned at the top left and those with
                    // "_bottom" sit on the bottom edge; any others scroll with the home screen.
                    // They are drawn in the map's iteration order.
                    if (ground.getKey().contains("_top")) {
                        canvas.drawBitmap(ground.getValue(), 0, 0, null);
                    } else if (ground.getKey().contains("_bottom")) {
                        canvas.drawBitmap(ground.getValue(), 0, height - ground.getValue().getHeight(), null);
                    } else {
                        canvas.drawBitmap(ground.getValue(), -resources.xPixelOffset, 0, null);
                    }
                }
            } else {
                // The slideshow advances only when a different next picture exists and
                // transitionTime has passed since transTime; resetting transTime starts the next
                // period.
                if (resources.isGallery && resources.imgNext != null && resources.imgNext != resources.imgCurrent
                        && now - resources.transTime > resources.transitionTime) {
                    resources.loadNext();
                    resources.transTime = now;
                }
                canvas.drawBitmap(resources.imgCurrent, -resources.xPixelOffset, 0, null);
            }

            // positioned sprites stand on the background, which is centred when xPixelOffset is half its spare width
            int xOffset = (backgroundWidth() - width) / 2 - resources.xPixelOffset;
            // Worked example: a 540-pixel picture on a 400-pixel screen has 140 spare pixels;
            // xPixelOffset 0 gives xOffset 70, 70 gives 0, and 140 gives -70.
            for (Sprite sprite : resources.sprites) {
                sprite.render(canvas, xOffset);
            }
            // Stamps are drawn in screen coordinates and are not removed here, so they stay put as
            // the background scrolls.
            for (Sprite stamp : resources.stamps) {
                stamp.render(canvas, 0);
            }
            // Removing through the iterator lets expired sparks be dropped during the loop without
            // a ConcurrentModificationException.
            Iterator<Sprite> sparks = resources.sparks.iterator();
            while (sparks.hasNext()) {
                Sprite spark = sparks.next();
                // A spark is drawn until it is SPARK_LIFE ms old and is removed on the first frame
                // after that.
                if (now - spark.getStarted() > SPARK_LIFE) {
                    sparks.remove();
                } else {
                    spark.render(canvas, 0);
                }
            }

            // Fog sits on the bottom edge and scrolls with the background; the overlay is drawn
            // last and unscrolled, over everything.
            if (resources.fogEnabled) {
                canvas.drawBitmap(resources.fog, -resources.xPixelOffset, height - resources.fog.getHeight(), null);
            }
            if (resources.glassEnabled || resources.webEnabled) {
                canvas.drawBitmap(resources.overlayBitmap, 0, 0, null);
            }
        }

        private void touch(int x, int y) {
            // The sound is played on every tap, whichever effects are enabled.
            resources.playSound(getApplicationContext());
            if (resources.sparksEnabled) {
                throwSparks(resources.sparksBtm, resources.sparksParameters, x, y);
            }
            if (resources.fireworksEnabled) {
                throwSparks(resources.fireworks, resources.fireworksParameters, x, y);
            }
            if (resources.stampsEnabled && resources.stampsBtm.size() > 0) {
                // stampsBtm and stampsParameters are read with the same index, so the two lists
                // must stay aligned.
                int i = randomGen.nextInt(resources.stampsBtm.size());
                Sprite stamp = new Sprite(getApplicationContext(), resources.stamps.size(), resources.stampsBtm.get(i),
                        resources.stampsParameters.get(i), width, height, 0, 0);
                // Centres the stamp on the touch point.
                stamp.setPosition(new Point(x - stamp.getWidth() / 2, y - stamp.getHeight() / 2));
                resources.stamps.add(stamp);
            }

            // A sprite is pushed when its centre lies within a fifth of the screen height of the
            // tap: 192 pixels on a 960-pixel screen.
            int radius = height / 5;
            for (Sprite sprite : resources.sprites) {
                int dx = sprite.getXPosition() + sprite.getWidth() / 2 - x;
                int dy = sprite.getYPosition() + sprite.getHeight() / 2 - y;
                if (sprite.getSpriteType().equals(SpriteType.SPIDER)) {
                    // A spider reacts only when the tap falls inside its own box; for a
                    // 60-pixel-wide spider, |dx| must be under 30.
                    if (Math.abs(dx) < sprite.getWidth() / 2 && Math.abs(dy) < sprite.getHeight() / 2) {
                        sprite.setSpiderActive(true);
                    }
                } else if (sprite.isTrajectoryRandom() && dx * dx + dy * dy < radius * radius) {
                    // The push points from the tap towards the sprite's centre: a centre 5 pixels
                    // right of the tap gives +1 on x. A centre exactly level with the tap gives 0
                    // on that axis.
                    sprite.setTempXDirection(Integer.signum(dx));
                    sprite.setTempYDirection(Integer.signum(dy));
                    sprite.setTempCounter(PUSH_COUNTER);
                }
            }
        }

        /**
         * Throws SPARKS_COUNT sprites for each bitmap, using the parameters at the same index. One
         * bitmap gives 10 sparks, and each starts up to 10 pixels off the point, since nextInt(21)
         * - 10 ranges from -10 to 10.
         */
        private void throwSparks(ArrayList<Bitmap> bitmaps, ArrayList<SpriteParameters> parameters, int x, int y) {
            for (int i = 0; i < bitmaps.size(); i++) {
                int startX = x - bitmaps.get(i).getHeight() / 2;
                int startY = y - bitmaps.get(i).getHeight() / 2;
                for (int n = 0; n < SPARKS_COUNT; n++) {
                    resources.sparks.add(new Sprite(getApplicationContext(), bitmaps.get(i), parameters.get(i), width, height,
                            parameters.get(i).getSize(), startX + randomGen.nextInt(21) - 10, startY + randomGen.nextInt(21) - 10,
                            startX, startY));
                }
            }
        }
    }
}
