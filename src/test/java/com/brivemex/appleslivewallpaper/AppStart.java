/*
 * Walks through the app as a user would under Robolectric, from the launcher activity to the
 * preview of the first ground and then to settings. Each screen's decor view is saved as a PNG
 * under target/screens. It then runs a wallpaper for frames before and after a tap in the middle
 * of the screen and saves what it shows. Each step starts the activity that the previous one
 * launched, so the steps must run in this order.
 */
package com.brivemex.appleslivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn test -Dtest=AppStart): does Android's part and no more, as a user goes through the
 * app, and saves what each screen and the wallpaper show under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    /**
     * Creates the folder if needed; the quality of 100 has no effect on PNG, which is lossless.
     * Prints the path so the images can be found after the run.
     */
    private static void save(Bitmap bitmap, String name) throws Exception {
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }

    /**
     * The decor view must already be laid out, which setup() ensures; otherwise its size is zero
     * and createBitmap fails.
     */
    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Asks the package manager which activity answers the launcher intent, rather than naming
        // it.
        main.setClassName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name);
        Activity launcher = start(main);
        save(launcher, "1-launcher");

        // The grid is the only view placed in the content frame.
        GridView grid = (GridView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity preview = start(shadowOf(launcher).getNextStartedActivity());
        save(preview, "2-preview");

        preview.findViewById(R.id.settings_button).performClick();
        Activity settings = start(shadowOf(preview).getNextStartedActivity());
        save(settings, "3-settings");

        TestMedia.players(1000); // the device plays the sounds
        TestWallpaper wallpaper = new TestWallpaper(1080, 1920);
        // Frames before the tap let the scene settle; the frames after it show the sparks and
        // pushed sprites.
        wallpaper.frames(25);
        wallpaper.tap(540, 960);
        wallpaper.frames(10);
        save(wallpaper.screen, "4-wallpaper");
    }
}
