/*
 * Checks that choices made in SettingsActivity's views are written to the default
 * SharedPreferences and, where a running wallpaper is involved, reach it. Each test builds the
 * activity with Robolectric, drives a grid, a row of the sprite list, a spinner or a seek bar,
 * then reads the stored value. Where it matters, the test advances TestWallpaper by a frame and
 * inspects the static Resources object the engine loaded. Most tests start the wallpaper before
 * changing a setting so the change is seen on the next frame. The last test starts it afterwards,
 * so the values are read when the wallpaper starts.
 */
package com.brivemex.appleslivewallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The sprite's file name serves as the CheckBox caption in the sprite list and as the start of
     * its preference key, e.g. BUTTERFLY + "Enabled".
     */
    private static final String BUTTERFLY = "sprite_butterfly_tr_8pr_2fr_3gr_2wd.png";

    /**
     * These are the same default preferences the activity writes, so each assertion sees exactly
     * what a view stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Counts loaded sprites whose parameter name contains the given text, so a default scene with
     * seven butterflies gives 7. Because it matches on a substring, "_object1" would also match a
     * name containing "_object10".
     */
    private static int count(Resources resources, String name) {
        int count = 0;
        for (Sprite sprite : resources.sprites) {
            if (sprite.getSpriteParameters().getName().contains(name)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void tappedEffectIsStoredAndTurnedOnInRunningWallpaper() throws Exception {
        // The wallpaper starts before the tap, so this checks that a running engine notices the
        // change.
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        GridView grid = activity.findViewById(R.id.effectsGrid);
        CellsAdapter cells = (CellsAdapter) grid.getAdapter();
        // The grid's layout height must have been set from the adapter's own computed height.
        assertEquals(cells.getHeight(), grid.getLayoutParams().height);
        int web = 0;
        // Finds the position of "web_enabled" instead of relying on a fixed order of the effects.
        while (!cells.getItem(web).equals("web_enabled")) {
            web++;
        }
        grid.performItemClick(null, web, 0);
        assertEquals("web_enabled", prefs.getString("effect", null));

        // One frame advances the main looper by 40 ms, which is enough for the engine to read the
        // new effect.
        wallpaper.frames(1);
        assertTrue(TestWallpaper.resources().webEnabled);
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String caption(View cell) {
        // A cell's first child is a ViewGroup, and that group's second child is the caption
        // TextView.
        return ((TextView) ((ViewGroup) ((ViewGroup) cell).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    // a scrolled grid hands a cell made for one item back to the adapter for another
    @Test
    public void recycledGridCellsShowAndHighlightTheirOwnItem() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        GridView grid = activity.findViewById(R.id.objectsGrid);
        ClockIconsAdapter icons = new ClockIconsAdapter(activity, "object", 3);
        // A view first built for item 0 is passed back as convertView for item 1, as a scrolled
        // grid would do.
        View icon = icons.getView(1, icons.getView(0, null, grid), grid);
        // Item 1 is not selected yet, so the recycled view must not keep any highlight.
        assertEquals(Color.TRANSPARENT, background(icon));
        // Position 1 is stored as "object2", so stored names are one higher than positions.
        icons.onItemClick(grid, icon, 1, 0);
        assertEquals("object2", prefs.getString("object", null));
        assertEquals(Color.YELLOW, background(icon));

        CellsAdapter cells = new CellsAdapter(activity, 3);
        View fresh = cells.getView(2, null, grid);
        // This cell was built for item 0 and reused for item 2, so its caption must match that of
        // a freshly made view for item 2.
        View cell = cells.getView(2, cells.getView(0, null, grid), grid);
        assertEquals(caption(fresh), caption(cell));
        cells.onItemClick(grid, cell, 2, 0);
        assertEquals(Color.YELLOW, background(cell));
        // The click changes only the view that was passed in, so the fresh view for the same item
        // stays unhighlighted.
        assertEquals(Color.TRANSPARENT, background(fresh));
    }

    @Test
    public void tappedObjectIsStoredAndSwapsObjectSprite() throws Exception {
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        Resources resources = TestWallpaper.resources();
        // The default scene holds exactly one sprite of the first object.
        assertEquals(1, count(resources, "_object1"));
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        GridView grid = activity.findViewById(R.id.objectsGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second of the two objects and is stored as "object2".
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("object2", prefs.getString("object", null));

        wallpaper.frames(1);
        // After one frame, the first object's sprite is replaced rather than joined by the second.
        assertEquals(0, count(resources, "_object1"));
        assertEquals(1, count(resources, "_object2"));
    }

    @Test
    public void spriteCountAndSwitchChangeSpritesOfRunningWallpaper() throws Exception {
        TestWallpaper wallpaper = new TestWallpaper(540, 960);
        Resources resources = TestWallpaper.resources();
        // Seven butterflies by default; the seek bar below must start at the same value.
        assertEquals(7, count(resources, BUTTERFLY));
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        LinearLayout list = activity.findViewById(R.id.spritesList);
        int row = 0;
        // Walks the list's rows until it reaches the CheckBox captioned with the sprite name. That
        // sprite's count SeekBar is the row right after it.
        while (!(list.getChildAt(row) instanceof CheckBox && ((CheckBox) list.getChildAt(row)).getText().equals(BUTTERFLY))) {
            row++;
        }
        CheckBox enabled = (CheckBox) list.getChildAt(row);
        SeekBar count = (SeekBar) list.getChildAt(row + 1);
        assertEquals(7, count.getProgress());

        // The new progress is stored, and the next frame trims the butterflies from 7 to 3.
        count.setProgress(3);
        wallpaper.frames(1);
        assertEquals(3, count(resources, BUTTERFLY));

        // Unchecking stores false under the "Enabled" key, and the next frame removes every
        // butterfly whatever the count says.
        enabled.setChecked(false);
        wallpaper.frames(1);
        assertFalse(prefs.getBoolean(BUTTERFLY + "Enabled", true));
        assertEquals(0, count(resources, BUTTERFLY));
    }

    @Test
    public void periodVolumeAndSoundAreStoredAsTheWallpaperReadsThem() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Spinner period = activity.findViewById(R.id.periodSpinner);
        // Selects "30" by looking up its index in the periods array, so the order of entries
        // doesn't matter.
        period.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.periods)).indexOf("30"));
        Spinner sounds = activity.findViewById(R.id.soundsSpinner);
        assertEquals(3, sounds.getCount());
        // Position 2 of the three sound entries is stored as "1", as the check below shows.
        sounds.setSelection(2);
        ((SeekBar) activity.findViewById(R.id.volumeLevel)).setProgress(20);
        ((CheckBox) activity.findViewById(R.id.volumeLevelEnabled)).setChecked(false);
        // Runs the spinner and listener work queued on the main looper, so the preferences are
        // written before they are read.
        shadowOf(getMainLooper()).idle();

        assertEquals("1", prefs.getString("sounds", null));
        assertEquals(20, prefs.getInt("volumeLevel", 0));
        assertFalse(prefs.getBoolean("volumeLevelEnabled", true));
        // The wallpaper starts after the settings are stored, so it loads them at startup. A
        // period of "30" becomes 30000, i.e. seconds times 1000.
        new TestWallpaper(540, 960);
        assertEquals(30000, TestWallpaper.resources().transitionTime);
    }
}
