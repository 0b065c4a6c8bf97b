package com.brivemex.appleslivewallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Activity that receives the wallpaper asset names through the "fileName" and "previewFileName"
 * intent extras and keeps all of its state in instance fields shared by the click handlers and
 * permission callbacks below.
 */
public class PreviewActivity extends Activity {

    public static String wallAdCode = null;
    public static InterstitialAd interstitialAd;
    private ImageView imageView = null;
	private LinearLayout backButton = null;
	private LinearLayout settingsButton = null;
	private TextView headerTitle = null;
	private LinearLayout closeButton = null;
	private LinearLayout shareButton = null;
    private ImageButton soundButton = null;
    /**
     * Bytes of the preview image, filled in onCreate from the preview asset or from the full asset
     * as a fallback.
     */
    private byte[] data = null;
    private BitmapFactory.Options options = null;
    private FrameLayout adContainerView;
    private AdView adView;
    /**
     * Raw asset file names; names holds the matching Ncdr.decryptName result at the same index,
     * and the sort in onCreate keeps the two aligned.
     */
    private String[] list = null;
    private String[] names = null;
    private Random randomGen = new Random();
    private SharedPreferences prefs;
    /**
     * Byte contents of each "sound_…_long" asset, in sorted-name order; an index into this list is
     * what setTrack and playSound use.
     */
    private ArrayList<byte[]> audioTracks;
    private MediaPlayer mediaPlayer;
    /**
     * True from the moment playSound starts a track until stopSound runs or the track completes;
     * the sound button uses it to choose between play and pause.
     */
    private boolean playSound;
    private Bitmap previewBitmap = null;
    /**
     * Request code that links requestWriteSettings to onActivityResult on API 23+ and to a runtime
     * permission request below it.
     */
    private int CODE_WRITE_SETTINGS_PERMISSION = 1;
    /**
     * Request code shared by every storage permission request; onRequestPermissionsResult reads
     * soundType to decide what to do after a grant.
     */
    private int WRITE_EXTERNAL_STORAGE_REQUEST = 2;
    /**
     * Pending sound action kept across permission round trips: RINGTONE, NOTIFICATION or ALARM
     * when installing a sound, and null when the gallery send button started the request.
     */
    private SoundType soundType = null;
    /**
     * Set token taken from the wallpaper's mapped file name; it stays "set1" when that name has no
     * token beginning with "set".
     */
    private String set = "set1";
    /**
     * Index in audioTracks of the first track whose name contains "_" plus set, or -1 when none
     * matches, in which case playback picks at random and setSoundAsRingtone uses track 0.
     */
    private int setTrack = -1;

    /**
     * Which system default setSoundAsRingtone replaces; each value maps to one IS_* MediaStore
     * flag and one RingtoneManager type.
     */
    enum SoundType {
        RINGTONE,
        NOTIFICATION,
        ALARM
    }

    /**
     * Called with false from the player's completion callback; it is assigned only when at least
     * one audio track exists.
     */
    private OnPostExecuteEventListener onPostExecuteEventListener = null;

    public void setOnPostExecuteEventListener(final OnPostExecuteEventListener listener) {
        onPostExecuteEventListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, including the ad
        // container.
        setContentView(R.layout.preview_activity_layout);

        // Place the ad view in its container.
        adContainerView = findViewById(R.id.ad_view_container_preview);
        // The banner is built in code and added to the container, and its unit id must be set
        // before loadBanner calls loadAd.
        adView = new AdView(this);
        adView.setAdUnitId(this.getString(R.string.bannerAd));
        adContainerView.addView(adView);
        loadBanner();

        playSound = false;

		Intent intent = getIntent();
        String fileName = intent.getStringExtra("fileName");
        String previewFileName = intent.getStringExtra("previewFileName");

        try {
            // Lists the top level of the assets folder, which holds the images and sounds together
            // in one array.
            list = getResources().getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            // Every later check (prefix "sound_", suffix "_long", the set token) works on these
            // mapped names, never on the raw asset names.
            names[i] = Ncdr.decryptName(list[i]);
        }

        // Sort both arrays by decrypted name.
        for (int x = 0; x < names.length; x++) {
            for (int y = x + 1; y < names.length; y++) {
                // Exchange sort on trimmed names that swaps both arrays together so list[i] still
                // belongs to names[i]; for example, names ["b","a"] with list ["x","y"] become
                // ["a","b"] and ["y","x"].
                if (names[y].trim().compareTo(names[x].trim()) < 0) {
                    String tempName = names[x];
                    names[x] = names[y];
                    names[y] = tempName;
                    String tempFileName = list[x];
                    list[x] = list[y];
                    list[y] = tempFileName;
                }
            }
        }

        mediaPlayer = new MediaPlayer();
        audioTracks = new ArrayList<byte[]>();

        // Finds the set token in the wallpaper's mapped name, dropping any extension; for example,
        // "apple_set3.jpg" splits into "apple" and "set3.jpg", so set becomes "set3". If several
        // tokens start with "set", the last one wins.
        String[] item = Ncdr.decryptName(fileName).split("_");
        for (String value : item) {
            if (value.startsWith("set")) {
                if (value.contains(".")) {
                    int index = value.indexOf(".");
                    set = value.substring(0, index);
                } else {
                    set = value;
                }
            }
        }

        //Load audio files
        for (int i = 0; i < list.length; i++) {
            String name = names[i];
            // Only long sound variants are loaded, so a name must both start with "sound_" and
            // contain "_long".
            if (name.startsWith("sound_")) {
                if (name.contains("_long")) {
                    byte[] buffer = null;
                    try {
                        // Should opening or reading the asset fail, the IOException is printed and
                        // buffer stays null, yet the null is still added so indexes keep counting.
                        buffer = Ncdr.decodeFile(getAssets().open(list[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Keeps the first match only, using a substring check on "_" plus set; the
                    // match's index is the list size just before it is added.
                    if (setTrack < 0 && name.contains("_" + set)) {
                        setTrack = audioTracks.size();
                    }
                    audioTracks.add(buffer);
                }
            }
        }

        final FrameLayout soundsMenuButton = findViewById(R.id.soundsMenuButton);
        final FrameLayout soundsMenuList = findViewById(R.id.soundsMenuList);
        final ImageView soundsMenuButtonIcon = findViewById(R.id.soundsMenuButtonIcon);
        backButton = findViewById(R.id.back_button);
        closeButton = findViewById(R.id.forward_button);
        settingsButton = findViewById(R.id.settings_button);
        headerTitle = findViewById(R.id.header_title);
        shareButton = findViewById(R.id.share_button);
        soundButton = findViewById(R.id.soundButton);

        // With no tracks, every sound control is hidden, so playSound and the ringtone menu can
        // never be reached from the UI.
        if (audioTracks.size() == 0) {
            soundButton.setVisibility(View.GONE);
            soundsMenuButton.setVisibility(View.GONE);
            soundsMenuList.setVisibility(View.GONE);
        } else {
            // Resets the button to the play icon when the completion callback reports that
            // playback has ended.
            setOnPostExecuteEventListener(new OnPostExecuteEventListener() {
                @Override
                public void OnPostExecute(boolean value) {
                    if (!value) {
                        soundButton.setImageResource(R.drawable.icon_play);
                    }
                }
            });

            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon flips at once, while the audio itself starts later on a background
                    // thread in playByteArray.
                    if (!playSound) {
                        playSound(PreviewActivity.this);
                        soundButton.setImageResource(R.drawable.icon_pause);
                    } else {
                        stopSound();
                        soundButton.setImageResource(R.drawable.icon_play);
                    }
                }
            });
        }

        headerTitle.setText(getResources().getString(R.string.appName));

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PreviewActivity.this, SettingsActivity.class);
                intent.putExtra("parent", "PreviewActivity");
                startActivity(intent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing the app text is offered only when Resources.isInternetConnection reports
                // a connection; otherwise a toast is shown.
                if (Resources.isInternetConnection(PreviewActivity.this)) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.appName));
					String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
					intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
				} else {
					Toast.makeText(PreviewActivity.this, getResources().getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
				}
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        closeButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		imageView = findViewById(R.id.previewImageView);

		options = new BitmapFactory.Options();
        try {
            // The preview asset is tried first; if opening it throws IOException, the full
            // wallpaper asset named by fileName is used instead.
            data = Ncdr.decodeFile(getAssets().open(previewFileName));
        } catch (IOException e) {
            e.printStackTrace();
            try {
                data = Ncdr.decodeFile(getAssets().open(fileName));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Decodes with default options into the bitmap that both the ImageView and sendImage use.
        previewBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        imageView.setImageDrawable(new BitmapDrawable(getResources(), previewBitmap));

        soundsMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu toggle: the icon shows a clear symbol while the list is open and a menu
                // symbol while it is closed.
                if (soundsMenuList.getVisibility() == View.GONE) {
                    soundsMenuList.setVisibility(View.VISIBLE);
                    soundsMenuButtonIcon.setImageResource(R.drawable.baseline_clear_white_96);
                } else {
                    soundsMenuList.setVisibility(View.GONE);
                    soundsMenuButtonIcon.setImageResource(R.drawable.baseline_menu_white_96);
                }
            }
        });

        ImageButton ringtoneButton = findViewById(R.id.sounds_menu_item_ringtone);
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set before the request because onActivityResult and
                // onRequestPermissionsResult read it, not the argument, once the permission
                // screens return.
                soundType = SoundType.RINGTONE;
                requestWriteSettings(SoundType.RINGTONE);
            }
        });

        ImageButton alarmButton = findViewById(R.id.sounds_menu_item_alarm);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundType = SoundType.ALARM;
                requestWriteSettings(SoundType.ALARM);
            }
        });

        ImageButton notificationButton = findViewById(R.id.sounds_menu_item_notification);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundType = SoundType.NOTIFICATION;
                requestWriteSettings(SoundType.NOTIFICATION);
            }
        });

        final FrameLayout galleryMenuButton = findViewById(R.id.galleryMenuButton);
        final FrameLayout galleryMenuList = findViewById(R.id.galleryMenuList);
        final ImageView galleryMenuButtonIcon = findViewById(R.id.galleryMenuButtonIcon);

        galleryMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (galleryMenuList.getVisibility() == View.GONE) {
                    galleryMenuList.setVisibility(View.VISIBLE);
                    galleryMenuButtonIcon.setImageResource(R.drawable.baseline_clear_white_96);
                } else {
                    galleryMenuList.setVisibility(View.GONE);
                    galleryMenuButtonIcon.setImageResource(R.drawable.baseline_menu_white_96);
                }
            }
        });

        LinearLayout setWallpaperBtn = findViewById(R.id.menu_item_set_wallpaper);
        setWallpaperBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes and commits, then writes and commits again, so "listBackground" ends up
                // holding this wallpaper's asset file name before the picker opens.
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("listBackground");
                ed.commit();
                ed.putString("listBackground", fileName);
                ed.commit();
                Intent intent = new Intent();
                // From API 16, the picker opens straight onto this app's LiveWallpaperService;
                // older versions fall back to the generic live wallpaper chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getPackageName(), LiveWallpaperService.class.getCanonicalName()));
                } else {
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }
                startActivity(intent);
            }
        });

        LinearLayout slideshowBtn = findViewById(R.id.menu_item_slideshow);
        slideshowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("listBackground");
                ed.commit();
                // Stores the literal "gallery" in place of a single file name; the rest of the
                // flow matches the set-wallpaper button.
                ed.putString("listBackground", "gallery");
                ed.commit();
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getPackageName(), LiveWallpaperService.class.getCanonicalName()));
                } else {
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }
                startActivity(intent);
            }
        });

        LinearLayout sendBtn = findViewById(R.id.menu_item_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null soundType marks this request as an image send, so a later storage grant
                // calls sendImage rather than setSoundAsRingtone.
                soundType = null;
                if(ContextCompat.checkSelfPermission(PreviewActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // When the system says a rationale should be shown, a dialog explains the need
                    // first, and the permission is requested only after OK is pressed.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(PreviewActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(PreviewActivity.this).create();
                        alertDialog.setTitle("Write Permission");
                        alertDialog.setMessage(getString(R.string.write_external_storage_permission_is_required));
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(PreviewActivity.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                WRITE_EXTERNAL_STORAGE_REQUEST);
                                    }
                                });
                        alertDialog.show();
                    } else {
                        ActivityCompat.requestPermissions(PreviewActivity.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WRITE_EXTERNAL_STORAGE_REQUEST);
                    }
                } else {
                    // If the permission is already held, the send happens at once with no callback
                    // round trip.
                    sendImage();
                }
            }
        });
	}

	/**
	 * Inserts previewBitmap into the MediaStore images collection under the title "Title", turns
	 * the returned path string into a Uri, and shares it as image/jpeg through a chooser titled
	 * "Select".
	 */
	private void sendImage() {
        Bitmap bitmap = previewBitmap;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null);
        Uri imageUri = Uri.parse(path);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, "Select"));
    }

    /**
     * Copies the chosen track to myringtone.mp3 in a media/ringtone folder on external storage,
     * registers it with MediaStore as audio, and makes it the system default for the given type.
     * Each call overwrites the same file.
     */
    private void setSoundAsRingtone(SoundType soundType) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
        File ringtoneDir = new File(path);
        // Creates the folder and any missing parents so that the FileOutputStream below can open
        // the file.
        ringtoneDir.mkdirs();
        String filename = "myringtone.mp3";
        File ringtoneFile = new File(path, filename);
        ContentResolver resolver = getContentResolver();
        InputStream iStream;
        try (FileOutputStream fOut = new FileOutputStream(ringtoneFile)) {
            byte[] buffer = new byte[1024];
            int read;

            // Uses the set's track when one was matched; when setTrack is -1, Math.max turns it
            // into 0, so the first loaded track is used.
            iStream = new ByteArrayInputStream(audioTracks.get(Math.max(setTrack, 0)));
            // Read bytes (a number of bytes at a time)
            // and write them to the file.
            read = iStream.read(buffer);
            // Copies at most 1024 bytes per pass until read returns -1; a 2500-byte track is
            // written as 1024, 1024 and then 452 bytes.
            while (read != -1) {
                fOut.write(buffer, 0, read);
                read = iStream.read(buffer);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A write failure returns before anything is registered, so no default sound changes.
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "my ringtone");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.appName));
        // Exactly one of IS_RINGTONE, IS_NOTIFICATION and IS_ALARM is true, matching soundType,
        // and IS_MUSIC is always false.
        if (soundType.equals(SoundType.RINGTONE)) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        }
        if(soundType.equals(SoundType.NOTIFICATION)) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        } else {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        }
        if(soundType.equals(SoundType.ALARM)) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        } else {
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
        }
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
        Uri newUri = resolver.insert(uri, values);

        // Failures while changing the default or showing the dialog are only logged, so the user
        // gets no message in that case.
        try {
            if(soundType.equals(SoundType.RINGTONE)) {
                // Setting a default sound writes to system settings, which is why
                // requestWriteSettings must succeed before this method is reached.
                RingtoneManager.setActualDefaultRingtoneUri (PreviewActivity.this.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Ringtone sound");
                dialog.setMessage(getResources().getString(R.string.ringtone_has_been_set));
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            } else if(soundType.equals(SoundType.NOTIFICATION)) {
                RingtoneManager.setActualDefaultRingtoneUri (PreviewActivity.this.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Notification sound");
                dialog.setMessage(getResources().getString(R.string.notification_has_been_set));
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            } else if(soundType.equals(SoundType.ALARM)) {
                RingtoneManager.setActualDefaultRingtoneUri (PreviewActivity.this.getApplicationContext(), RingtoneManager.TYPE_ALARM, newUri);
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Alarm sound");
                dialog.setMessage(getResources().getString(R.string.alarm_has_been_set));
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        } catch (Throwable t) {
            Log.e( "setSoundAsRingtone", String.valueOf( t.getMessage() ) );
        }
    }

    /**
     * First step of the sound-setting chain. On API 23+, write-settings access is checked with
     * Settings.System.canWrite and, if missing, the system's manage-write-settings screen for this
     * package is opened; the answer comes back in onActivityResult. Below API 23, the permission
     * is checked and requested at runtime instead. Once access is held, the chain continues to the
     * storage check.
     */
    private void requestWriteSettings(SoundType s) {
        boolean granted;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(PreviewActivity.this);
        } else {
            granted = ( ContextCompat.checkSelfPermission(PreviewActivity.this, android.Manifest.permission.WRITE_SETTINGS ) == PackageManager.PERMISSION_GRANTED );
        }
        if(!granted) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //You do not have permission to modify Settings. So start Settings.ACTION_MANAGE_WRITE_SETTINGS activity
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(PreviewActivity.this, new String[]{Manifest.permission.WRITE_SETTINGS}, CODE_WRITE_SETTINGS_PERMISSION);
            }
        } else {
            requestWriteExternalStorage(s);
        }
    }

    /**
     * Second step of the chain: checks storage write permission, optionally shows a rationale
     * dialog, and requests the permission, with the answer arriving in onRequestPermissionsResult;
     * when the permission is already held, it installs the sound directly.
     */
    private void requestWriteExternalStorage(SoundType s) {
        if(ContextCompat.checkSelfPermission(PreviewActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(PreviewActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog alertDialog = new AlertDialog.Builder(PreviewActivity.this).create();
                alertDialog.setTitle("Write Permission");
                alertDialog.setMessage(getText(R.string.write_external_storage_permission_is_required));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(PreviewActivity.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        WRITE_EXTERNAL_STORAGE_REQUEST);
                            }
                        });
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(PreviewActivity.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST);
            }
        } else {
            setSoundAsRingtone(s);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            boolean granted;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = Settings.System.canWrite(PreviewActivity.this);
            } else {
                granted = ( ContextCompat.checkSelfPermission(PreviewActivity.this, android.Manifest.permission.WRITE_SETTINGS ) == PackageManager.PERMISSION_GRANTED );
            }
            if(granted) {
                requestWriteExternalStorage(soundType);
            } else {
                Toast.makeText(PreviewActivity.this, getText(R.string.write_settings_permission_is_required), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == WRITE_EXTERNAL_STORAGE_REQUEST) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        if (soundType != null) {
                            setSoundAsRingtone(soundType);
                        } else {
                            sendImage();
                        }
                    } else {
                        Toast.makeText(PreviewActivity.this, getText(R.string.write_external_storage_permission_is_required), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts a track and returns true, or returns false when one is already marked as playing or
     * no tracks exist. A random index is drawn first and then replaced when setTrack is set; with
     * 4 tracks, setTrack 2 always plays index 2, and setTrack -1 plays any index from 0 to 3.
     */
    private boolean playSound(Context context) {

        if (playSound) {
            return false;
        }

        if (audioTracks == null || audioTracks.size() == 0) {
            return false;
        }
        // Releases the current player, including the idle one created in onCreate, before
        // playByteArray replaces the field with a new one.
        stopSound();
        //Select random audio track from audio keyset.
        int countIndex = randomGen.nextInt(audioTracks.size());
        //If matching audio track exist, play that one.
        if (setTrack >= 0) {
            countIndex = setTrack;
        }

        playByteArray(context, audioTracks.get(countIndex));
        // Set before the background thread has started audio, so a second press counts as a stop
        // even while the player is still preparing.
        playSound = true;
        return true;
    }

    /**
     * Builds an ad request, sizes the banner from getAdSize, and starts loading; adView must
     * already exist, which onCreate ensures.
     */
    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().addTestDevice("16B587327D19029C3DCBCA331A2550BB").build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    // Determine the screen width (less decorations) to use for the ad width.
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width from pixels to density-independent units, as the adaptive size
        // expects; 1080 pixels at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Plays an in-memory audio track by writing it to a temporary file in the cache folder and
     * giving that path to a new MediaPlayer on a background thread. The volume comes from the
     * "volumeLevel" preference, read as a percentage.
     */
    private void playByteArray(final Context context, final byte[] mp3SoundByteArray) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored level runs in percent and defaults to 50, which gives a player volume of 0.5
        // for both channels.
        final float volume = prefs.getInt("volumeLevel", 50) / 100.0F;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // create temp file that will hold byte array
                    File tempMp3 = File.createTempFile("TCL", "mp3", context.getCacheDir());
                    tempMp3.deleteOnExit();
                    try (FileOutputStream fos = new FileOutputStream(tempMp3)) {
                        fos.write(mp3SoundByteArray);
                    }

                    // The new player replaces the field, so stopSound and the lifecycle methods
                    // act on whichever player started most recently.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(tempMp3.getPath());
                    // the player holds the file open from here on
                    tempMp3.delete();
                    mediaPlayer.setVolume(volume, volume);
                    // Synchronous prepare is acceptable here only because this code runs on the
                    // AsyncTask thread, not the UI thread.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // When playback finishes on its own, the flag is cleared and the
                            // listener resets the button icon.
                            playSound = false;
                            onPostExecuteEventListener.OnPostExecute(playSound);
                        }
                    });
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Stops and releases the current player, clears playSound, and returns false only when no
     * player has been created. The field still refers to the player after release, and a released
     * player throws IllegalStateException from isPlaying; the catch absorbs that, so repeated
     * calls still clear the flag.
     */
    private boolean stopSound() {
        if (mediaPlayer == null) {
            return false;
        } else {
            try {
                if (mediaPlayer.isPlaying()) {
                    // Pause and stop run only while the player is playing; release runs in every
                    // case.
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            playSound = false;
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback whenever the activity leaves the foreground, so no sound keeps playing
        // behind other screens.
        stopSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stops on destroy; when onPause has already released the player, the catch in
        // stopSound absorbs the resulting exception.
        stopSound();
    }
}
