/*
 * Checks that the launcher activity is GalleryActivity, that its grid holds three grounds, and
 * that tapping the second one starts PreviewActivity with that ground's encrypted name in both
 * extras.
 */
package com.brivemex.appleslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void launcherListsGroundsAndOpensPreviewOfTappedOne() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(GalleryActivity.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, main).setup().get();
        GridView grid = (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        // Item 1 is the second ground; names travel encrypted and are decrypted here for
        // comparison.
        assertEquals("ground_set2_vert.png", Ncdr.decryptName(started.getStringExtra("fileName")));
        assertEquals(started.getStringExtra("fileName"), started.getStringExtra("previewFileName"));
    }
}
