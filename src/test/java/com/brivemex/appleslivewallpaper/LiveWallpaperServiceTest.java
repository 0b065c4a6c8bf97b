/*
 * Drives the wallpaper engine through TestWallpaper with preferences set beforehand and checks
 * screen pixels against the solid colours of the test art. The tests cover the chosen ground, the
 * slideshow, scrolling, switching between background and effect preferences, stamps, sparks,
 * pushed sprites and silent taps. Butterflies are disabled before each test and turned back on
 * only where one is needed.
 */
package com.brivemex.appleslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

    /**
     * Solid colours of the test art: the first and second grounds and the rotating sprite.
     */
    private static final int SET1 = Color.rgb(200, 40, 40);
    private static final int SET2 = Color.rgb(40, 160, 40);
    private static final int ROTATING = Color.rgb(30, 60, 220);

    /**
     * Enabling preferences use the asset name followed by "Enabled".
     */
    private static final String BUTTERFLY = "sprite_butterfly_tr_8pr_2fr_3gr_2wd.png";

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    // butterflies fly about at random: they are let out only where a test needs them
    @Before
    public void keepButterfliesOut() {
        // commit() writes synchronously, so the engine sees the value as soon as it reads it.
        prefs.edit().putBoolean(BUTTERFLY + "Enabled", false).commit();
    }

    @Test
    public void frameShowsChosenGroundWithSpritesOverIt() throws Exception {
        // listBackground holds the encrypted asset name of a single ground.
        prefs.edit().putString("listBackground", Ncdr.encryptName("ground_set2_vert.png")).commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        wallpaper.frames(2);
        assertEquals(SET2, wallpaper.screen.getPixel(5, 5));
        // the rotating static sprite stands in the middle of the screen
        assertEquals(ROTATING, wallpaper.screen.getPixel(270, 480));

        // on a square screen too
        wallpaper = new TestWallpaper(600, 600);
        wallpaper.frames(2);
        assertEquals(ROTATING, wallpaper.screen.getPixel(300, 300));
    }

    @Test
    public void slideshowChangesPictureAfterPeriod() throws Exception {
        // Polls up to 40 times at 100 ms, so the change must come within about four seconds; the
        // final check makes sure it did not come before the one-second period.
        prefs.edit().putString("listBackground", "gallery").putString("period", "1").commit();
        long start = System.currentTimeMillis();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        wallpaper.frames(1);
        assertEquals(SET1, wallpaper.screen.getPixel(5, 5));
        for (int i = 0; i < 40 && wallpaper.screen.getPixel(5, 5) == SET1; i++) {
            Thread.sleep(100);
            wallpaper.frames(1);
        }
        assertEquals(SET2, wallpaper.screen.getPixel(5, 5));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void followsSurfaceSizeAndScrollsWithHomeScreen() throws Exception {
        prefs.edit().putString("listBackground", Ncdr.encryptName("ground_set1_vert.png")).commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        // narrower than the picture: 140 pixels of it are off screen
        wallpaper.engine.onSurfaceChanged(wallpaper, PixelFormat.RGBA_8888, 400, 960);
        wallpaper.engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        wallpaper.frames(1);
        assertEquals(ROTATING, wallpaper.screen.getPixel(300, 480));
        assertEquals(SET1, wallpaper.screen.getPixel(60, 480));

        // xOffset 1 gives xPixelOffset 1 × (540 - 400) = 140, which shifts the sprite left, to x
        // 60.
        wallpaper.engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -140, 0);
        wallpaper.frames(1);
        assertEquals(SET1, wallpaper.screen.getPixel(300, 480));
        assertEquals(ROTATING, wallpaper.screen.getPixel(60, 480));
    }

    @Test
    public void wallpaperSetFromSlideshowShowsOnNextFrame() throws Exception {
        prefs.edit().putString("listBackground", "gallery").commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        wallpaper.frames(1);
        assertEquals(SET1, wallpaper.screen.getPixel(5, 5));

        // Switching from the slideshow to one ground must show on the very next frame.
        prefs.edit().putString("listBackground", Ncdr.encryptName("ground_set3_vert.png")).commit();
        wallpaper.frames(1);
        assertEquals(Color.rgb(220, 200, 40), wallpaper.screen.getPixel(5, 5));
    }

    @Test
    public void changedEffectShowsItsOverlayOnNextFrame() throws Exception {
        prefs.edit().putString("listBackground", Ncdr.encryptName("ground_set1_vert.png")).commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        wallpaper.frames(1);
        assertEquals(SET1, wallpaper.screen.getPixel(5, 5));

        prefs.edit().putString("effect", "overlay_enabled").commit();
        wallpaper.frames(1);
        // half-transparent magenta over the red ground
        assertTrue(Color.blue(wallpaper.screen.getPixel(5, 5)) > 100);
        assertTrue(Color.red(wallpaper.screen.getPixel(5, 5)) > 200);

        // white fog instead
        prefs.edit().putString("effect", "fog_enabled").commit();
        wallpaper.frames(1);
        assertTrue(Color.green(wallpaper.screen.getPixel(5, 5)) > 100);
        // Equal green and blue over a red ground means a grey or white layer was added.
        assertEquals(Color.green(wallpaper.screen.getPixel(5, 5)), Color.blue(wallpaper.screen.getPixel(5, 5)));
    }

    @Test
    public void tapLeavesStampWhereTouched() throws Exception {
        prefs.edit().putString("listBackground", Ncdr.encryptName("ground_set1_vert.png"))
                .putString("effect", "stamps_enabled").commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        wallpaper.tap(100, 150);
        wallpaper.frames(3);
        // One tap leaves exactly one stamp, which stays across frames.
        assertEquals(1, TestWallpaper.resources().stamps.size());
        // The stamp is centred on the tap, and 100 pixels below it the ground shows again.
        assertEquals(Color.BLACK, wallpaper.screen.getPixel(100, 150));
        assertEquals(SET1, wallpaper.screen.getPixel(100, 250));
    }

    @Test
    public void tapPlaysSoundThrowsSparksAndPushesNearSprites() throws Exception {
        List<ShadowMediaPlayer> players = TestMedia.players(100);
        prefs.edit().putString("effect", "sparks_enabled").putBoolean(BUTTERFLY + "Enabled", true).commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        Resources resources = TestWallpaper.resources();
        Sprite butterfly = null;
        for (Sprite sprite : resources.sprites) {
            if (sprite.getSpriteType() == SpriteType.BUTTERFLY) {
                butterfly = sprite;
            }
        }
        // Fixes the butterfly so the tap position can be given relative to it.
        butterfly.setPosition(new Point(200, 400));

        // Tapping 5 pixels left of its centre makes dx +5, so the butterfly is pushed right.
        wallpaper.tap(200 + butterfly.getWidth() / 2 - 5, 400 + butterfly.getHeight() / 2);
        TestMedia.started(players);
        // Sparks alone are enabled, so one bitmap times SPARKS_COUNT gives 10.
        assertEquals(10, resources.sparks.size());
        wallpaper.frames(1);
        assertTrue(butterfly.getXPosition() > 210);

        // 2100 ms is past the 2000 ms spark life, so the next frame removes them all.
        Thread.sleep(2100);
        wallpaper.frames(1);
        assertEquals(0, resources.sparks.size());
    }

    @Test
    public void tapIsSilentWhenTouchSoundIsOff() throws Exception {
        List<ShadowMediaPlayer> players = TestMedia.players(100);
        prefs.edit().putBoolean("volumeLevelEnabled", false).commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        wallpaper.tap(100, 100);
        // Gives any delayed start time to happen before checking that no player started.
        Thread.sleep(300);
        for (ShadowMediaPlayer player : players) {
            assertNotEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }
}
