package com.brivemex.appleslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

    @Test
    public void frameShowsChosenGroundWithSpritesOverIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("listBackground", Ncdr.encryptName("ground_set2_vert.png")).commit();
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        wallpaper.frames(2);
        assertEquals(Color.rgb(40, 160, 40), wallpaper.screen.getPixel(5, 5));
        // the rotating static sprite stands in the middle of the screen
        assertEquals(Color.rgb(30, 60, 220), wallpaper.screen.getPixel(270, 480));
    }
}
