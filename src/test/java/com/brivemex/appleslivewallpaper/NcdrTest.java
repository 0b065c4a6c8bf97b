/*
 * Runs Ncdr.main on a temporary project tree and checks that the art from the assets and drawable
 * folders beside main, and from main's own res/drawable icons, ends up under encrypted names in
 * main/assets. Each name and its content must decrypt back to the original. Files already in
 * main/assets are deleted. The launcher icon stays in place, while the other drawable icon is
 * moved out.
 */
package com.brivemex.appleslivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public class NcdrTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void mainEncryptsArtIntoAssetsUnderEncryptedNames() throws Throwable {
        write("assets/ground_set1_vert.png", "ground");
        write("drawable/fog_1.png", "fog");
        File icon = write("main/res/drawable/icon_play.png", "icon");
        File launcher = write("main/res/drawable/ic_launcher.png", "launcher");
        File stale = write("main/assets/stale", "left from an earlier run");

        // Only main's path is passed; the assets and drawable folders are found beside it.
        Ncdr.main(new String[] {new File(folder.getRoot(), "main").getPath()});

        File assets = new File(folder.getRoot(), "main/assets");
        // Exactly the three pieces of art: the stale file is gone and nothing else was added.
        assertEquals(3, assets.list().length);
        assertFalse(stale.exists());
        String[][] expected = {{"ground_set1_vert.png", "ground"}, {"fog_1.png", "fog"}, {"icon_play.png", "icon"}};
        for (String[] art : expected) {
            File encrypted = new File(assets, Ncdr.encryptName(art[0]));
            assertEquals(art[0], Ncdr.decryptName(encrypted.getName()));
            // Decoding the encrypted file must give back the original bytes.
            assertArrayEquals(art[1].getBytes("UTF-8"), Ncdr.decodeFile(new FileInputStream(encrypted)));
        }
        assertTrue(launcher.exists());
        assertFalse(icon.exists());
    }
}
