/*
 * Opens PreviewActivity on the third ground and drives its buttons and menus, checking the
 * intents, preferences, dialogs and toasts that result. The ringtone tests install a content
 * provider under the MediaStore authority that keeps inserted rows in a list. They then follow the
 * chain from the write-settings screen to the storage permission to the saved default sound. App
 * ops and the connectivity service are used to refuse a permission or cut the network.
 */
package com.brivemex.appleslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * The preview is opened on the third ground, whose yellow pixels the first test checks.
     */
    private final String fileName = Ncdr.encryptName("ground_set3_vert.png");

    // the user has not let the app write the settings yet
    private void refuseWriteSettings() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private PreviewActivity open() {
        // The preview shows the same file it would set, so both extras carry the same encrypted
        // name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("fileName", fileName).putExtra("previewFileName", fileName);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    @Test
    public void showsDecryptedWallpaperUnderAppName() {
        PreviewActivity activity = open();
        ImageView image = activity.findViewById(R.id.previewImageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap comes back decrypted at its own width of 540 pixels.
        assertEquals(540, bitmap.getWidth());
        assertEquals(Color.rgb(220, 200, 40), bitmap.getPixel(10, 10));
        assertEquals("Apples live wallpaper", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void setWallpaperAndSlideshowStoreBackgroundAndOpenPicker() {
        PreviewActivity activity = open();
        activity.findViewById(R.id.galleryMenuButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryMenuList).getVisibility());

        activity.findViewById(R.id.menu_item_set_wallpaper).performClick();
        // Setting the wallpaper stores the encrypted name, while the slideshow below stores
        // "gallery"; both then open the live-wallpaper picker.
        assertEquals(fileName, PreferenceManager.getDefaultSharedPreferences(activity).getString("listBackground", null));
        assertOpensPicker(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.menu_item_slideshow).performClick();
        assertEquals("gallery", PreferenceManager.getDefaultSharedPreferences(activity).getString("listBackground", null));
        assertOpensPicker(shadowOf(activity).getNextStartedActivity());
    }

    private void assertOpensPicker(Intent intent) {
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The picker must be pointed at this app's wallpaper service.
        ComponentName component = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(LiveWallpaperService.class.getName(), component.getClassName());
    }

    @Test
    public void settingsButtonOpensSettingsAndBackCloses() {
        PreviewActivity activity = open();
        activity.findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The parent extra tells settings which screen opened it.
        assertEquals("PreviewActivity", intent.getStringExtra("parent"));

        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundButtonPlaysLongSoundAndTurnsBackToPlayWhenItEnds() throws Exception {
        List<ShadowMediaPlayer> players = TestMedia.players(1000);
        PreviewActivity activity = open();
        ImageButton soundButton = activity.findViewById(R.id.soundButton);
        soundButton.performClick();
        ShadowMediaPlayer player = TestMedia.started(players);
        assertEquals(R.drawable.icon_pause, shadowOf(soundButton.getDrawable()).getCreatedFromResId());

        // Idling 1100 ms runs past the one-second sound, so the completion callback fires and the
        // icon turns back to play.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(R.drawable.icon_play, shadowOf(soundButton.getDrawable()).getCreatedFromResId());
    }

    /**
     * Stand-in for a device's media provider as it serves an app with legacy storage, which may name
     * the file (_data); Robolectric's own one models scoped storage and refuses that.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * A row's id is its 1-based position in this list: insert returns the uri with the new
         * size appended, and getType subtracts one to read the row back.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries, updates and deletes do nothing; only insert and getType are used.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void ringtoneAsksWriteSettingsThenStorageThenSetsDefaultSound() {
        // Registering under MediaStore.AUTHORITY sends the app's inserts into this provider.
        LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        refuseWriteSettings();
        PreviewActivity activity = open();
        activity.findViewById(R.id.sounds_menu_item_ringtone).performClick();
        // Without write-settings access the app first opens that system screen for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());

        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once access is granted and the screen returns, the next step is the storage permission
        // request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("The sound has been set as ringtone",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone uri's id leads back to the inserted row.
        ContentValues sound = media.rows.get((int) ContentUris.parseId(ringtone) - 1);
        assertTrue(sound.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The stored size must match the file's real length on disk and be more than zero, so the
        // sound was actually written.
        assertEquals(new File(sound.getAsString(MediaStore.MediaColumns.DATA)).length(), (long) sound.getAsLong(MediaStore.MediaColumns.SIZE));
        assertTrue(sound.getAsLong(MediaStore.MediaColumns.SIZE) > 0);
    }

    @Test
    public void ringtoneFileThatCannotBeWrittenIsNotSet() throws Exception {
        LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        // the folder of the ringtone file cannot be made: a file stands in its way
        new File(Environment.getExternalStorageDirectory(), "media").createNewFile();
        PreviewActivity activity = open();
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.sounds_menu_item_ringtone).performClick();
        // After the failed write nothing is inserted, no default is changed and no dialog is
        // shown.
        assertTrue(media.rows.isEmpty());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedWriteSettingsShowsToast() {
        refuseWriteSettings();
        PreviewActivity activity = open();
        activity.findViewById(R.id.sounds_menu_item_alarm).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the write-settings screen ends with a toast rather than a storage request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Write settings permission is required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendImageAsksStorageThenSharesPreviewBitmap() {
        PreviewActivity activity = open();
        activity.findViewById(R.id.menu_item_send).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The send intent is wrapped in a chooser, so it is read back from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void shareAppSendsStoreLinkOrSaysNoInternet() {
        PreviewActivity activity = open();
        activity.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.brivemex.appleslivewallpaper",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // With no active network, sharing shows a toast instead of a chooser.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.share_button).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
