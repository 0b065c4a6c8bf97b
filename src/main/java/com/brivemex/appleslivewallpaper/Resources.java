/*
 * Builds and holds, as one shared instance, the bitmaps, sprite lists, sounds and decoration
 * settings the live wallpaper draws from, all taken from files in the app's asset root. The
 * constructor lists the assets and pairs each file name with its Ncdr.decryptName form, then sorts
 * both arrays together. It reads name tokens such as ground_, background, sprite_, spark_,
 * firework_, stamp_ and sound_ to decide what each file is, and parseSpriteParameters turns the
 * underscore-separated words of a sprite name into a SpriteParameters. surfaceChanged rescales
 * backgrounds for a new display size, preferencesChange rebuilds the parts tied to given
 * preference keys, and loadNext with LoadNextGround cycles gallery images. The public loaded flag
 * is false while a rebuild runs, and bitmapOptions, is and prefs are shared scratch state reused
 * by all of these methods.
 */
package com.brivemex.appleslivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * Also acts as the preference listener registered in the constructor, so changed keys are queued
 * in sharedPreferenceChanged rather than applied at once; preferencesChange separately takes a
 * list of keys as its argument.
 */
public class Resources implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String privacyPolicy = "https://wallpaper-app.example/privacy-policy";
    /**
     * The single instance kept by getAnInstance; once created, later calls get this object
     * whatever context or size they pass.
     */
    private static Resources resources;
    private Context context;
    private int displayWidth;
    private int displayHeight;

    /**
     * False while the constructor, surfaceChanged or preferencesChange is rebuilding state, and
     * set to true when each of them finishes, so readers can check it before using the lists
     * below.
     */
    public boolean loaded = false;
    public boolean firstStarted = true;
    /**
     * Index into imageList of the next gallery image that loadNext requests. It starts at 2
     * because startup already shows index 0 and queues index 1 through LoadNextGround.
     */
    public int nextID = 2;
    //Background
    public ArrayList<LinkedHashMap<String, Bitmap>> spritesNamesBitmaps;
    /**
     * Bitmaps of spark_, firework_ and stamp_ assets, filled in sorted asset order alongside
     * sparksParameters, fireworksParameters and stampsParameters. A parameter entry is appended
     * before scaling, and the bitmap only when the frame-width search finds a width and the scale
     * succeeds.
     */
    public ArrayList<Bitmap> sparksBtm;
    public ArrayList<Bitmap> fireworks;
    public ArrayList<Bitmap> stampsBtm;
    /**
     * Background layers keyed by their Ncdr.decryptName form, in sorted asset order; the first
     * entry put fixes backWidth and backHeight. While it is empty, the single image imgCurrent
     * serves as the background instead.
     */
    public LinkedHashMap<String, Bitmap> groundsNamesBitmaps;
    /**
     * Single-image backgrounds produced by getBitmap; imgNext is written from a LoadNextGround
     * background thread and moved into imgCurrent by loadNext.
     */
    public Bitmap imgCurrent;
    public Bitmap imgNext;
    /**
     * Size of the scene that sprites are placed on. It is the first scaled background layer if
     * there is one, otherwise the display size from the constructor, or after surfaceChanged
     * imgCurrent's width with the display height.
     */
    public int backWidth;
    public int backHeight;
    private Random randomGen = new Random();
    //Caching
    public int xPixelOffset;
    /**
     * Reused for every size probe. Once inJustDecodeBounds is true, decodeStream with these
     * options only fills outWidth and outHeight, and callers then decode the full bitmap
     * separately from the same bytes.
     */
    private BitmapFactory.Options bitmapOptions;
    private InputStream is;
    /**
     * Preference keys reported by onSharedPreferenceChanged, each held once in first-change order;
     * nothing in this class clears it.
     */
    public ArrayList<String> sharedPreferenceChanged = null;
    /**
     * Asset root file names (list) and their Ncdr.decryptName forms (names). After the
     * constructor's sort both arrays share indexes, so names[i] describes list[i], and every later
     * scan that reads names and opens list relies on that pairing.
     */
    public String[] list = null;
    public String []names = null;
    //Sound
    private ArrayList<byte[]> audioTracks;
    private MediaPlayer mediaPlayer;
    /**
     * True from a successful playSound until playback completes or stopSound runs; while it is
     * set, playSound refuses to start another track.
     */
    private boolean playSound;
    //Preferences
    private SharedPreferences prefs;
    /**
     * True when listBackground holds the literal value gallery, meaning images rotate through
     * imageList; otherwise listBackground names one asset file.
     */
    public boolean isGallery;
    /**
     * Set when a ground file tagged blankstub or background also carries _clock; it changes the
     * listBackground default from gallery to the first image.
     */
    public boolean isClock;
    /**
     * Gallery period in milliseconds, read once from the string preference period (default "10",
     * giving 10000).
     */
    public int transitionTime;
    /**
     * Guard that makes a preferencesChange call return at once while an earlier call is still
     * running.
     */
    private boolean preferencesChangeLoading = false;
    public long transTime = 0;
    /**
     * Decoration keys; the constructor and preferencesChange compare the effect preference against
     * their own literal strings, not against this array.
     */
    public static String[] Decorations = {"drops_on_glass", "misted_glass",
            "frozen_glass", "crash_glass", "bullet_holes",
            "overlay", "rain", "snowfall", "spark",
            "firework", "stamp", "fog",
            "web", "random"};
    //Decorations
    public boolean glassEnabled;
    /**
     * Effect flags derived from decorPath. After loading or an effect change at most one of them
     * is true, and overlay_enabled also sets webEnabled.
     */
    public boolean fogEnabled;
    public boolean webEnabled;
    public boolean sparksEnabled;
    public boolean randomEnabled;
    public boolean fireworksEnabled;
    public boolean stampsEnabled;
    public Bitmap overlay;
    public Bitmap overlayBitmap;
    public Bitmap fog;
    /**
     * Set token such as set1, taken from the selected background's name; getOverlay works out its
     * own local copy from its currentBg argument instead.
     */
    private String set;
    private String decorPath;
    //Entities
    public ArrayList<String> imageList;
    /**
     * Ground files split by orientation tag; imageList refers to one of these lists, chosen by
     * display shape.
     */
    public ArrayList<String> imageLandscapeList;
    public ArrayList<String> imagePortraitList;
    public ArrayList<SpriteParameters> sparksParameters;
    public ArrayList<SpriteParameters> fireworksParameters;
    public ArrayList<SpriteParameters> stampsParameters;
    /**
     * Sprites built from spritesNamesBitmaps. Copies made from one bitmap share an id, and
     * preferencesChange adds and removes entries by name.
     */
    public ArrayList<Sprite> sprites;
    public ArrayList<Sprite> stamps;
    public ArrayList<Point> points;
    public ArrayList<Integer> alphas;
    public ArrayList<Sprite> sparks;
    public ArrayList<ArrayList<Point>> pointsArr;

    /**
     * Loads everything in one pass, in a fixed order: asset names, image lists, sounds, background
     * layers (which set backWidth and backHeight), sprite bitmaps scaled against those sizes, the
     * default effect, and finally the sprite objects that need all of these. width and height are
     * the display size used for all scaling.
     */
    private Resources(Context context, int width, int height) {
        this.context = context;
        this.displayWidth = width;
        this.displayHeight = height;
        spritesNamesBitmaps = new ArrayList<>();
        sparksBtm = new ArrayList<>();
        fireworks = new ArrayList<>();
        stampsBtm = new ArrayList<>();
        groundsNamesBitmaps = new LinkedHashMap<>();
        bitmapOptions = new BitmapFactory.Options();
        audioTracks = null;
        isClock = false;

        randomGen = new Random();
        mediaPlayer = new MediaPlayer();
        audioTracks = new ArrayList<>();
        sparksParameters = new ArrayList<>();
        fireworksParameters = new ArrayList<>();
        stampsParameters = new ArrayList<>();
        imageList = new ArrayList<>();
        imageLandscapeList = new ArrayList<>();
        imagePortraitList = new ArrayList<>();
        points = new ArrayList<>();
        alphas = new ArrayList<>();
        sparks = new ArrayList<>();
        pointsArr = new ArrayList<>();

        // All settings come from the default shared preferences; surfaceChanged, preferencesChange
        // and playByteArray fetch the same store again.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener is registered before any loading, so preference writes made later in this
        // constructor, such as the default effect commit, are also recorded in
        // sharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        sharedPreferenceChanged = new ArrayList<>();

        // A stored period of "30" gives 30 * 1000 = 30000 ms. A non-numeric string makes
        // Integer.valueOf throw NumberFormatException, which ends construction.
        transitionTime = Integer.valueOf(prefs.getString("period", "10")) * 1000;

        try {
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // names is built index for index from list, so the two arrays start aligned before
        // sorting.
        names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            names[i] = Ncdr.decryptName(list[i]);
        }
        // Exchange sort ascending by String.compareTo on trimmed names. Each swap moves the paired
        // entry of list too, so names[i] and list[i] keep describing the same file. For names b,
        // a, c, the pass for i=0 swaps b with a and gives a, b, c, and the files follow.
        for (int i = 0; i < names.length; i++)
            for (int j = i + 1; j < names.length; j++) {
                if ((names[j].trim().compareTo(names[i].trim()) < 0)) {
                    String tempName = names[i];
                    names[i] = names[j];
                    names[j] = tempName;
                    String tempFileName = list[i];
                    list[i] = list[j];
                    list[j] = tempFileName;
                }
            }

        // bg advances in step with the for-each over names, so list[bg] is the file for the
        // current name. Ground files tagged blankstub or background stay out of both lists, and
        // among those a _clock tag turns on clock mode. Other ground files go to the portrait list
        // when tagged _vert or _portrait and to the landscape list when tagged _hor or _landscape;
        // untagged ones go nowhere here.
        int bg = 0;
        for (String name : names) {
            if (name.startsWith("ground_") || name.contains("_ground_")) {
                if (name.contains("blankstub") || name.contains("background")) {
                    if (name.contains("_clock")) {
                        isClock = true;
                    }
                } else {
                    if (name.contains("_vert") || name.contains("_portrait")) {
                        imagePortraitList.add(list[bg]);
                    } else if (name.contains("_hor") || name.contains("_landscape")) {
                        imageLandscapeList.add(list[bg]);
                    }
                }
            }
            bg++;
        }

        //no oriented grounds found: every ground file is treated as landscape
        if (imagePortraitList.size() == 0 && imageLandscapeList.size() == 0) {
            for (String file : list) {
                String name = Ncdr.decryptName(file);
                try {
                    if (name.startsWith("ground_") || name.contains("_ground_")) {
                        imageLandscapeList.add(file);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // With only one orientation present, that list is used whatever the display shape. With
        // both present, a portrait display (width < height) takes the portrait list, and anything
        // else, square included, takes the landscape list. imageList refers to the chosen list
        // rather than a copy.
        if (imagePortraitList.size() == 0) {
            imageList = imageLandscapeList;
        } else if (imageLandscapeList.size() == 0) {
            imageList = imagePortraitList;
        } else {
            if (displayWidth < displayHeight) {
                imageList = imagePortraitList;
            } else {
                imageList = imageLandscapeList;
            }
        }
        // In clock mode the listBackground default is the first image, so gallery mode needs an
        // explicit gallery value; otherwise gallery is the default. Java evaluates
        // imageList.get(0) before the lookup, so it throws when no ground file was found.
        if (isClock) {
            isGallery = prefs.getString("listBackground", imageList.get(0)).equals("gallery");
        } else {
            isGallery = prefs.getString("listBackground", "gallery").equals("gallery");
        }

        // Set once here, so every later decodeStream call that uses bitmapOptions is a bounds-only
        // probe.
        bitmapOptions.inJustDecodeBounds = true;
        byte[] bytes;
        // The display size is the scene size unless a background layer below replaces it.
        backWidth = displayWidth;
        backHeight = displayHeight;
        for (int i = 0; i < list.length; i++) {
            String name = names[i];
            // Sound assets are names starting with sound_ that lack _long. Their order in
            // audioTracks follows the sorted names, which decides what index the sounds preference
            // selects. A failed read adds null, so later indexes stay in place.
            if (name.startsWith("sound_") && !name.contains("_long")) {
                try {
                    bytes = Ncdr.decodeFile(context.getAssets().open(list[i]));
                } catch (IOException e) {
                    bytes = null;
                    e.printStackTrace();
                }
                audioTracks.add(bytes);
            }
        }

        // Example: a 1080x1920 portrait display gives screenRatio 0.5625.
        float screenRatio = (float) displayWidth / (float) displayHeight;
        byte[] bytesBg;
        float currentImgRatio;
        try {
            for (int i = 0; i < list.length; i++) {
                String name = names[i];
                // Background layers: in portrait, files tagged _hor or _landscape are skipped, and
                // in landscape, files tagged _vert or _portrait. A square display satisfies
                // neither clause, so it loads no background layer here.
                if (name.contains("background")) {
                    if ((displayWidth < displayHeight && !name.contains("_hor") && !name.contains("_landscape"))
                            || (displayWidth > displayHeight && !name.contains("_vert") && !name.contains("_portrait"))) {

                        bytesBg = Ncdr.decodeFile(context.getAssets().open(list[i]));
                        is = new ByteArrayInputStream(bytesBg);
                        // blankstub layers are decoded at their own size and never set backWidth
                        // or backHeight. They still count toward the map size, so one put first
                        // leaves those values at the display size.
                        if (name.contains("blankstub")) {
                            groundsNamesBitmaps.put(name, BitmapFactory.decodeStream(is, null, null));
                        } else {
                            // The bounds probe reads the image size without allocating pixels; the
                            // resulting ratio decides the fit.
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            currentImgRatio = (float) bitmapOptions.outWidth
                                    / (float) bitmapOptions.outHeight;
                            try {
                                // If the screen is wider than the image, the layer is scaled to
                                // display width with height = width / ratio, which makes it taller
                                // than the screen. Otherwise it fits display height with width =
                                // height * ratio, except that _top and _bottom layers always take
                                // display width. Example: a 1080x1920 display (0.5625) and a
                                // 1000x1000 image (1.0) take the else path and become 1920x1920.
                                if (screenRatio > currentImgRatio) {
                                    groundsNamesBitmaps.put(name, Bitmap.createScaledBitmap(
                                            BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), displayWidth,
                                            (int) ((float) displayWidth / currentImgRatio), true));
                                    // Only the first layer in the map fixes the scene size; later
                                    // layers are scaled the same way but leave backWidth and
                                    // backHeight untouched.
                                    if (groundsNamesBitmaps.size() == 1) {
                                        backWidth = displayWidth;
                                        backHeight = (int) ((float) displayWidth / currentImgRatio);
                                    }
                                } else {
                                    if (name.contains("_top") || name.contains("_bottom")) {
                                        groundsNamesBitmaps.put(name, Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), displayWidth,
                                                (int) ((float) displayWidth / currentImgRatio), true));
                                    } else {
                                        groundsNamesBitmaps.put(name, Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                                (int) ((float) displayHeight * currentImgRatio), displayHeight, true));
                                    }
                                    if (groundsNamesBitmaps.size() == 1) {
                                        backWidth = (int) ((float) displayHeight * currentImgRatio);
                                        backHeight = displayHeight;
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                // When the filtered scale runs out of memory, the same sizes are
                                // retried with filtering off. An IllegalArgumentException from
                                // either attempt, such as one raised by a zero computed size, is
                                // printed and that layer is skipped.
                                try {
                                    if (screenRatio > currentImgRatio) {
                                        groundsNamesBitmaps.put(name, Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), displayWidth,
                                                (int) ((float) displayWidth / currentImgRatio), false));
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = displayWidth;
                                            backHeight = (int) ((float) displayWidth / currentImgRatio);
                                        }
                                    } else {
                                        if (name.contains("_top") || name.contains("_bottom")) {
                                            groundsNamesBitmaps.put(name, Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), displayWidth,
                                                    (int) ((float) displayWidth / currentImgRatio), false));
                                        } else {
                                            groundsNamesBitmaps.put(name, Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                                    (int) ((float) displayHeight * currentImgRatio), displayHeight, false));
                                        }
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = (int) ((float) displayHeight * currentImgRatio);
                                            backHeight = displayHeight;
                                        }
                                    }
                                } catch (IllegalArgumentException e1) {
                                    e1.printStackTrace();
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            is.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // set1 is kept unless the selected background's name contains an underscore-separated word
        // starting with set. The extension is cut at the first dot, so a name ending _set3.jpg
        // gives set3, and when several such words appear the last one wins.
        set = "set1";
        for (String word : Ncdr.decryptName(prefs.getString("listBackground", imageList.get(0))).split("_")) {
            if (word.startsWith("set")) {
                if (word.contains(".")) {
                    set = word.substring(0, word.indexOf("."));
                } else {
                    set = word;
                }
            }
        }

        try {
            prefs.getString("clock", "clock1");
            prefs.getString("arrow", "arrow1");
            // object and layer hold the chosen preferences. Below, a name tagged _object or _layer
            // is kept only if it contains that value, and the test is a plain substring match.
            String object = prefs.getString("object", "object1");
            String layer = prefs.getString("layer", "layer1");
            // Sprite pass. Files starting with sprite_ that fit the orientation become entries of
            // spritesNamesBitmaps: portrait drops _hor and _landscape, landscape drops _vert and
            // _portrait, and square keeps both. Files tagged spark_, firework_ or stamp_ feed
            // their own lists instead.
            for (int i = 0; i < list.length; i++) {
                String name = names[i];
                SpriteParameters sp;
                if (name.startsWith("sprite_") && (displayWidth >= displayHeight || !(name.contains("_hor") || name.contains("_landscape")))
                        && (displayWidth <= displayHeight || !(name.contains("_vert") || name.contains("_portrait")))) {
                    // skip objects and layers other than the selected ones
                    if ((name.contains("_object") && !name.contains(object))
                            || (name.contains("_layer") && !name.contains(layer))) {
                        continue;
                    }
                    bytesBg = Ncdr.decodeFile(context.getAssets().open(list[i]));
                    is = new ByteArrayInputStream(bytesBg);
                    // Non-blankstub sprites are scaled by placement: _top and _bottom to backWidth
                    // wide with the ratio kept, _left and _right to display height tall, and all
                    // others by the frame search below. blankstub sprites are decoded at their
                    // native size.
                    if (!name.contains("blankstub")) {
                        sp = parseSpriteParameters(name, displayWidth, displayHeight);
                        sp.setName(name);
                        // This bounds probe gives the aspect ratio; the full decodes below read
                        // bytesBg again, because this stream has already been consumed.
                        BitmapFactory.decodeStream(is, null, bitmapOptions);
                        int size = sp.getSize();
                        int frames = sp.getFrames();
                        currentImgRatio = (float) bitmapOptions.outWidth
                                / (float) bitmapOptions.outHeight;
                        if (sp.getName().contains("_top") || sp.getName().contains("_bottom")) {
                            LinkedHashMap<String, Bitmap> nameBitmap = new LinkedHashMap<>();
                            nameBitmap.put(name, Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                    backWidth, (int) ((float) backWidth / currentImgRatio), true));
                            spritesNamesBitmaps.add(nameBitmap);
                        } else if (sp.getName().contains("_left") || sp.getName().contains("_right")) {
                            LinkedHashMap<String, Bitmap> nameBitmap = new LinkedHashMap<>();
                            nameBitmap.put(name, Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                    (int) ((float) displayHeight * currentImgRatio), displayHeight, true));
                            spritesNamesBitmaps.add(nameBitmap);
                        } else {
                            // Frame search: the target height is size percent of backHeight, the
                            // target width keeps the image ratio, and k (0 to 100) trims the width
                            // until it divides evenly by frames, so each frame of the strip is a
                            // whole number of pixels. The arithmetic is integer, left to right.
                            // Example: backHeight 1000, size 20, an 800x200 image and frames 3
                            // give 1000*20/100=200 and 200*800/200=800; 800 and 799 fail, and k=2
                            // gives 798/3=266, so the bitmap is 798x200. If no k fits, nothing is
                            // added.
                            for (int k = 0; k < 101; k++) {
                                if (isInt((double) (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - k)
                                        / (double) frames)) {
                                    try {
                                        LinkedHashMap<String, Bitmap> nameBitmap = new LinkedHashMap<>();
                                        nameBitmap.put(name, Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                                (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight) - k,
                                                (backHeight * size / 100), true));
                                        spritesNamesBitmaps.add(nameBitmap);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        // blankstub sprites keep their native size; an IllegalArgumentException is
                        // printed and the entry is skipped.
                        try {
                            LinkedHashMap<String, Bitmap> nameBitmap = new LinkedHashMap<>();
                            nameBitmap.put(name, BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length));
                            spritesNamesBitmaps.add(nameBitmap);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    is.close();
                } else if ((name.startsWith("spark_") || name.contains("firework_") || name.contains("stamp_"))) {
                    // Spark, firework and stamp files. The name tests use contains for firework_
                    // and stamp_ but startsWith for spark_, and firework_ is checked first, so a
                    // name holding both firework_ and stamp_ counts as a firework. Fireworks and
                    // sparks are typed STAR whatever their words say, while stamps keep their
                    // parsed type.
                    bytesBg = Ncdr.decodeFile(context.getAssets().open(list[i]));
                    is = new ByteArrayInputStream(bytesBg);
                    sp = parseSpriteParameters(name, displayWidth, displayHeight);
                    if (name.contains("firework_")) {
                        sp.setType(SpriteType.STAR);
                        sp.setName(name);
                        fireworksParameters.add(sp);
                    } else if (name.contains("stamp_")) {
                        sp.setName(name);
                        stampsParameters.add(sp);
                    } else {
                        sp.setType(SpriteType.STAR);
                        sp.setName(name);
                        sparksParameters.add(sp);
                    }
                    BitmapFactory.decodeStream(is, null, bitmapOptions);
                    int size = sp.getSize();
                    int frames = sp.getFrames();
                    // This is the same frame search as for sprites; the result goes to the bitmap
                    // list that matches the branch which chose the parameter list above.
                    for (int k = 0; k < 101; k++) {
                        if (isInt((double) (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / (double) frames)) {
                            try {
                                if (name.contains("firework_")) {
                                    fireworks.add(Bitmap.createScaledBitmap(
                                            BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                            (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight) - k,
                                            backHeight * size / 100, true));
                                } else if (name.contains("stamp_")) {
                                    stampsBtm.add(Bitmap.createScaledBitmap(
                                            BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                            (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight) - k,
                                            backHeight * size / 100, true));
                                } else {
                                    sparksBtm.add(Bitmap.createScaledBitmap(
                                            BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                            (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight) - k,
                                            backHeight * size / 100, true));
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //stores the default decoration effect, unless one has been chosen
        SharedPreferences.Editor editor = prefs.edit();
        // Runs only while no effect preference exists. The first name in sorted order that carries
        // _default together with a decoration tag decides the stored effect, and the trailing
        // break ends the loop after any matching branch. Glass effects store the tag itself, and
        // the others store a tag_enabled value that the decorPath checks below expect.
        for (String name : names) {
            if (prefs.contains("effect")) {
                break;
            } else if (name.contains("drops_on_glass") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "drops_on_glass");
                editor.commit();
                break;
            } else if (name.contains("misted_glass") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "misted_glass");
                editor.commit();
                break;
            } else if (name.contains("frozen_glass") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "frozen_glass");
                editor.commit();
                break;
            } else if (name.contains("crash_glass") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "crash_glass");
                editor.commit();
                break;
            } else if (name.contains("bullet_holes") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "bullet_holes");
                editor.commit();
                break;
            } else if (name.contains("overlay_") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "overlay_enabled");
                editor.commit();
                break;
            } else if (name.contains("_rain") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "rain_enabled");
                editor.commit();
            } else if (name.contains("_snowfall") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "snowfall_enabled");
                editor.commit();
            } else if (name.contains("fog_") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "fog_enabled");
                editor.commit();
            } else if (name.contains("web_") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "web_enabled");
                editor.commit();
            } else if (name.contains("_random") && name.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "random_enabled");
                editor.commit();
            } else {
                continue;
            }
            break;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.share);
        stamps = new ArrayList<>();
        // With no background layers, the scene uses a single image: the chosen listBackground
        // file, or in gallery mode imageList[0], with imageList[1 % size] loaded in the background
        // (index 0 again when there is only one image). That task may still be running when the
        // constructor returns, so imgNext can be null until it completes.
        if (groundsNamesBitmaps.size() == 0) {
            if (!isGallery) {
                imgCurrent = getBitmap(context, prefs.getString("listBackground", imageList.get(0)), displayWidth, displayHeight);
            } else {
                imgCurrent = getBitmap(context, imageList.get(0), displayWidth, displayHeight);
                new LoadNextGround().execute(imageList.get(1 % imageList.size()));
            }
        }

        // decorPath selects one decoration. Fog is scaled to the scene width. Web and overlay
        // files are cropped to the display and both set webEnabled, and glass effects load the
        // overlay whose name contains the effect name. sparks_enabled, fireworks_enabled and
        // stamps_enabled only set flags, while rain, snowfall and random only affect which sprites
        // are built below.
        decorPath = prefs.getString("effect", "none");
        if (decorPath.equals("fog_enabled")) {
            fogEnabled = true;
            fog = getMist(context, backWidth, backHeight);
        } else if (decorPath.equals("web_enabled")) {
            webEnabled = true;
            overlayBitmap = getOverlay(context, "web_", null, displayWidth, displayHeight);
        } else if (decorPath.equals("overlay_enabled")) {
            webEnabled = true;
            overlayBitmap = getOverlay(context, "overlay_", null, displayWidth, displayHeight);
        } else if (decorPath.equals("sparks_enabled")) {
            sparksEnabled = true;
        } else if (decorPath.equals("fireworks_enabled")) {
            fireworksEnabled = true;
        } else if (decorPath.equals("stamps_enabled")) {
            stampsEnabled = true;
        } else if (decorPath.equals("misted_glass") || decorPath.equals("drops_on_glass")
                || decorPath.equals("frozen_glass") || decorPath.equals("crash_glass")
                || decorPath.equals("bullet_holes")) {
            glassEnabled = true;
            overlayBitmap = getOverlay(context, decorPath, null, displayWidth, displayHeight);
        }

        // sprite numbers each accepted bitmap name rather than each copy, so all copies of one
        // name share an id; skipped and disabled names do not advance it.
        int sprite = 0;
        sprites = new ArrayList<>();
        for (LinkedHashMap<String, Bitmap> hashMap : spritesNamesBitmaps) {
            for (String name : hashMap.keySet()) {
                // Decoration sprites tagged _random, _rain, _snowfall or _drops are built only
                // when their decoration is the active effect.
                if ((name.contains("_random") && !decorPath.equals("random_enabled"))
                        || (name.contains("_rain") && !decorPath.equals("rain_enabled"))
                        || (name.contains("_snowfall") && !decorPath.equals("snowfall_enabled"))
                        || (name.contains("_drops") && !decorPath.equals("drops_on_glass"))) {
                    continue;
                }
                SpriteParameters sp = parseSpriteParameters(name, displayWidth, displayHeight);
                if (sp.isTrajectoryRandom()) {
                    // Random-trajectory sprites can be switched off by name with the boolean
                    // preference name + "Enabled" (default on). Their copy count is an int
                    // preference keyed by the bare name, defaulting to 100 for RAIN or SNOWFALL
                    // types, 80 for _random names and 7 otherwise.
                    if (prefs.getBoolean(name + "Enabled", true)) {
                        int count = 0;
                        if (sp.getType().equals(SpriteType.RAIN) || sp.getType().equals(SpriteType.SNOWFALL)) {
                            count = prefs.getInt(name, 100);
                        } else if (name.contains("_random")) {
                            count = prefs.getInt(name, 80);
                        } else {
                            count = prefs.getInt(name, 7);
                        }
                        // SNOWFALL copies get the display size as their area. Other random sprites
                        // get the scene width, which is imgCurrent's width or backWidth when
                        // layers exist, and a height of 0.
                        if (sp.getType().equals(SpriteType.SNOWFALL)) {
                            for (int i = 0; i < count; i++) {
                                sprites.add(new Sprite(context, sprite, hashMap.get(name), sp, displayWidth, displayHeight, displayWidth, displayHeight));
                            }
                        } else {
                            if (groundsNamesBitmaps.size() == 0) {
                                for (int i = 0; i < count; i++) {
                                    sprites.add(new Sprite(context, sprite, hashMap.get(name), sp, displayWidth, displayHeight, imgCurrent.getWidth(), 0));
                                }
                            } else {
                                for (int i = 0; i < count; i++) {
                                    sprites.add(new Sprite(context, sprite, hashMap.get(name), sp, displayWidth, displayHeight, backWidth, 0));
                                }
                            }
                        }
                        ++sprite;
                    }
                } else {
                    // Fixed-trajectory sprites get one object each. Edge-anchored names (_left,
                    // _right, _top, _bottom) get a 0x0 area, and others get imgCurrent's size or,
                    // with layers, backWidth by backHeight. imgCurrent must exist here when no
                    // layer was loaded.
                    if (groundsNamesBitmaps.size() == 0) {
                        if (!name.contains("_left") && !name.contains("_right")
                                && !name.contains("_top") && !name.contains("_bottom")) {
                            sprites.add(new Sprite(context, sprite, hashMap.get(name), sp, displayWidth, displayHeight, imgCurrent.getWidth(), imgCurrent.getHeight()));
                        } else {
                            sprites.add(new Sprite(context, sprite, hashMap.get(name), sp, displayWidth, displayHeight, 0, 0));
                        }
                        ++sprite;
                    } else {
                        if (!name.contains("_left") && !name.contains("_right")
                                && !name.contains("_top") && !name.contains("_bottom")) {
                            sprites.add(new Sprite(context, sprite, hashMap.get(name), sp, displayWidth, displayHeight, backWidth, backHeight));
                        } else {
                            sprites.add(new Sprite(context, sprite, hashMap.get(name), sp, displayWidth, displayHeight, 0, 0));

                        }
                        ++sprite;
                    }
                }
            }
        }
        // Set last, after the sprites exist, so a reader that sees true finds the lists above
        // filled.
        loaded = true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Removes the preference listener that the constructor registered, once this object is
        // finalized.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Lazy singleton: only the first call builds the object with its context and size, and later
     * calls return it unchanged, so size changes must go through surfaceChanged.
     */
    public static Resources getAnInstance(Context context, int width, int height) {
        if (resources == null) {
            resources = new Resources(context, width, height);
        }
        return resources;
    }

    /**
     * Returns the first asset whose Ncdr.decryptName form contains fileName's own Ncdr.decryptName
     * form, sized for the display, or null. A name shorter than 2 characters returns null at once.
     */
    private Bitmap getBitmap(Context context, String fileName, int displayWidth, int displayHeight) {
        fileName = Ncdr.decryptName(fileName);
        if (fileName.length() < 2) {
            return null;
        }

        byte[] bytes;
        bitmapOptions.inJustDecodeBounds = true;

        // The asset root is listed again here rather than reusing list. Names are compared by
        // substring, so the first match in listing order is the one used.
        String[] fileList = null;
        try {
            fileList = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String file : fileList) {
            String name = Ncdr.decryptName(file);

            if (name.contains(fileName)) {
                try {
                    bytes = Ncdr.decodeFile(context.getAssets().open(file));
                } catch (IOException e) {
                    bytes = null;
                    e.printStackTrace();
                }

                is = new ByteArrayInputStream(bytes);
                // If the screen is wider than the image, the image fits display width and the
                // vertical centre is cropped to exactly the display size. Example: a 1920x1080
                // display (1.778) and a 1600x1200 image (1.333) scale to 1920x1440, cropped from
                // y=(1440-1080)/2=180 to 1920x1080. Otherwise the image fits display height and
                // keeps its full width (cropped from 0,0 at the scaled size), which leaves
                // horizontal room for xPixelOffset; a 1080x1920 display and a 1200x1600 image give
                // 1440x1920.
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                float screenRatio = (float) displayWidth / (float) displayHeight;
                float currentImgRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                try {
                    if (screenRatio > currentImgRatio) {
                        return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length), displayWidth,
                                (int) ((float) displayWidth / currentImgRatio), true),
                                0, (int) ((float) displayWidth / currentImgRatio - displayHeight) / 2, displayWidth, displayHeight);
                    } else {
                        return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                (int) ((float) displayHeight * currentImgRatio), displayHeight, true),
                                0, 0, (int) ((float) displayHeight * currentImgRatio), displayHeight);
                    }
                } catch (OutOfMemoryError e) {
                    // Out-of-memory retry without filtering, with the same geometry. An
                    // IllegalArgumentException in either path moves on to the next matching asset,
                    // and null is returned if none succeeds.
                    try {
                        if (screenRatio > currentImgRatio) {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length), displayWidth,
                                    (int) ((float) displayWidth / currentImgRatio), false),
                                    0, (int) ((float) displayWidth / currentImgRatio - displayHeight) / 2, displayWidth, displayHeight);
                        } else {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                    (int) ((float) displayHeight * currentImgRatio), displayHeight, false),
                                    0, 0, (int) ((float) displayHeight * currentImgRatio), displayHeight);
                        }
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Loads a decoration overlay: the first asset in list whose name contains fileName, belongs to
     * currentBg's set when currentBg is given, and suits the orientation (landscape or square
     * drops _vert, portrait drops _hor). Returns null when fileName is shorter than 2 characters
     * or when nothing matches and decodes.
     */
    private Bitmap getOverlay(Context context, String fileName, String currentBg, int displayWidth, int displayHeight) {
        byte[] bytes;

        if (fileName.length() < 2) {
            return null;
        }

        // Same set parsing as the constructor, but into a local variable so the field set is left
        // alone; when currentBg is null no set filter applies.
        String set = "set1";
        if (currentBg != null) {
            for (String word : Ncdr.decryptName(currentBg).split("_")) {
                if (word.startsWith("set")) {
                    if (word.contains(".")) {
                        set = word.substring(0, word.indexOf("."));
                    } else {
                        set = word;
                    }
                }
            }
        }
        bitmapOptions.inJustDecodeBounds = true;

        for (String file : list) {
            String name = Ncdr.decryptName(file);
            if (name.contains(fileName) && (currentBg == null || name.contains("_" + set))
                    && ((displayWidth >= displayHeight && !name.contains("_vert"))
                    || (displayWidth < displayHeight && !name.contains("_hor")))) {
                try {
                    bytes = Ncdr.decodeFile(context.getAssets().open(file));
                } catch (IOException e) {
                    bytes = null;
                    e.printStackTrace();
                }

                is = new ByteArrayInputStream(bytes);
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                float screenRatio = (float) displayWidth / (float) displayHeight;
                float currentImgRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                try {
                    // Full-screen overlays are centre-cropped on both axes to exactly the display
                    // size. Example: a 1080x1920 display and a 2000x2000 image fit height at
                    // 1920x1920, then crop 1080 wide from x=(1920-1080)/2=420. _top and _bottom
                    // overlays are only scaled to display width with their ratio kept, and are not
                    // cropped.
                    if (!name.contains("_bottom") && !name.contains("_top")) {
                        try {
                            if (screenRatio > currentImgRatio) {
                                return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length), displayWidth,
                                        (int) ((float) displayWidth / currentImgRatio), true),
                                        0, (int) ((float) displayWidth / currentImgRatio - displayHeight) / 2, displayWidth, displayHeight);
                            } else {
                                return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                        (int) ((float) displayHeight * currentImgRatio), displayHeight, true),
                                        (int) ((float) displayHeight * currentImgRatio - displayWidth) / 2, 0, displayWidth, displayHeight);
                            }
                        } catch (OutOfMemoryError e) {
                            // Unfiltered retry after running out of memory; an
                            // IllegalArgumentException here is still caught by the outer handler,
                            // which moves on to the next file.
                            if (screenRatio > currentImgRatio) {
                                return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length), displayWidth,
                                        (int) ((float) displayWidth / currentImgRatio), false),
                                        0, (int) ((float) displayWidth / currentImgRatio - displayHeight) / 2, displayWidth, displayHeight);
                            } else {
                                return Bitmap.createBitmap(Bitmap.createScaledBitmap(
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                        (int) ((float) displayHeight * currentImgRatio), displayHeight, false),
                                        (int) ((float) displayHeight * currentImgRatio - displayWidth) / 2, 0, displayWidth, displayHeight);
                            }
                        }
                    } else {
                        return Bitmap.createScaledBitmap(
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length), displayWidth,
                                (int) ((float) displayWidth / currentImgRatio), true);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first fog_ asset scaled to backWidth wide with its ratio kept, so a 2000x500
     * image on a 1440-wide scene becomes 1440x360, or null if none decodes. Callers pass the scene
     * size, so it must already be computed.
     */
    private Bitmap getMist(Context context, int backWidth, int backHeight) {
        byte[] bytes;
        bitmapOptions.inJustDecodeBounds = true;
        for (String file : list) {
            if (Ncdr.decryptName(file).contains("fog_")) {
                try {
                    bytes = Ncdr.decodeFile(context.getAssets().open(file));
                } catch (IOException e) {
                    bytes = null;
                    e.printStackTrace();
                }
                is = new ByteArrayInputStream(bytes);
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                float decorImgRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                try {
                    return Bitmap.createScaledBitmap(
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length), backWidth, (int) ((float) backWidth / decorImgRatio), true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Starts one sound and returns true. Returns false when the volumeLevelEnabled preference is
     * off, a sound is already marked playing, or no tracks were loaded. If the sounds preference
     * is not -1 it is an index into audioTracks and must be in range, and -1 picks a random track.
     * Playback runs later on a background task, so true means a start was queued.
     */
    public boolean playSound(Context context) {
        if (!prefs.getBoolean("volumeLevelEnabled", true)) {
            return false;
        }
        if (playSound) {
            return false;
        }
        if (audioTracks == null || audioTracks.size() == 0) {
            return false;
        }
        // The previous player is stopped and released before playByteArray creates a new one.
        stopSound();
        if (!prefs.getString("sounds", "-1").equals("-1")) {
            int soundNum = Integer.parseInt(prefs.getString("sounds", "-1"));
            playByteArray(context, audioTracks.get(soundNum));
        } else {
            int rand = randomGen.nextInt(audioTracks.size());
            playByteArray(context, audioTracks.get(rand));
        }
        return playSound = true;
    }

    /**
     * Writes the bytes to a temporary file in the cache directory and hands its path to a fresh
     * MediaPlayer, all inside AsyncTask.execute so that file and player work stay off the calling
     * thread. Volume is the volumeLevel percent divided by 100, so 50 becomes 0.5 for both
     * channels.
     */
    private void playByteArray(Context context, byte[] mp3SoundByteArray) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final float volume = prefs.getInt("volumeLevel", 50) / 100.0f;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // create temp file that will hold byte array
                    File tempMp3 = File.createTempFile("TCL", "mp3", context.getCacheDir());
                    // The file is also deleted right after setDataSource, so deleteOnExit only
                    // matters if an exception interrupts the steps before that.
                    tempMp3.deleteOnExit();
                    try (FileOutputStream fos = new FileOutputStream(tempMp3)) {
                        fos.write(mp3SoundByteArray);
                    }

                    // new player instance for every playback
                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setDataSource(tempMp3.getPath());
                    // the player holds the file open from here on
                    tempMp3.delete();
                    mediaPlayer.setVolume(volume, volume);

                    // prepare blocks until the data is ready, which is acceptable because this
                    // runs on the background task. The completion listener is attached after start
                    // and clears playSound when the track ends.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playSound = false;
                        }
                    });
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops and releases the current player and clears playSound, returning false only when no
     * player exists. A playing player is paused and then stopped, and release runs either way. An
     * IllegalStateException, as thrown by an already released player, is printed and the flag is
     * still cleared.
     */
    public boolean stopSound() {
        if (mediaPlayer == null) {
            return false;
        }
        try {
            if (mediaPlayer.isPlaying()) {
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

    /**
     * Reads a sprite's settings from the underscore-separated words of its name, with each word
     * cut at its first dot. Unknown words are ignored, the type defaults to STATIC, and later
     * words override earlier ones. Numbers are the digits before the first lowercase letter: 12fr
     * sets 12 frames, 20pr a size of 20 percent and 300ms a delay of 300. A word that matches a
     * suffix but has no leading digits makes Integer.valueOf throw NumberFormatException.
     */
    private SpriteParameters parseSpriteParameters(String pattern, int width, int height) {
        SpriteParameters sp = new SpriteParameters();
        sp.setName(pattern);
        sp.setType(SpriteType.STATIC);
        for (String word : pattern.split("_")) {
            if (word.contains(".")) {
                word = word.split("\\.")[0];
            }
            // The tests run in this order and the first match wins, so a word ending in fr is
            // never read as any later pattern.
            if (word.endsWith("fr")) {
                sp.setFrames(Integer.valueOf(word.split("[a-z]")[0]));
            } else if (word.endsWith("pr")) {
                sp.setSize(Integer.valueOf(word.split("[a-z]")[0]));
            } else if (word.endsWith("pos")) {
                // x is the text before the first pos and y the text after it, with a leading n
                // turned into a minus sign: n10pos30pos splits into n10 and 30, giving (-10, 30).
                String x = word.split("pos")[0], y = word.split("pos")[1];
                int px = x.startsWith("n") ? Integer.valueOf(x.replaceFirst("n", "-")) : Integer.valueOf(x);
                int py = y.startsWith("n") ? Integer.valueOf(y.replaceFirst("n", "-")) : Integer.valueOf(y);
                sp.setPosition(new Point(px, py));
            } else if (word.equals("tr")) {
                sp.setTrajectoryRandom(true);
            } else if (word.equals("sin")) {
                sp.setTrajectorySin(true);
            } else if (word.endsWith("ms")) {
                sp.setDelay(Integer.valueOf(word.split("[a-z]")[0]));
            } else if (word.endsWith("left")) {
                // Edge words set a fixed offset of 50 in the named direction: left gives (-50, 0),
                // right (50, 0), top (0, -50) and bottom (0, 50).
                sp.setPosition(new Point(-50, 0));
            } else if (word.endsWith("right")) {
                sp.setPosition(new Point(50, 0));
            } else if (word.endsWith("top")) {
                sp.setPosition(new Point(0, -50));
            } else if (word.endsWith("bottom")) {
                sp.setPosition(new Point(0, 50));
            } else if (word.endsWith("gr")) {
                // Gravity is the number as per mille of the longer display side, truncated. A word
                // containing n is negative, and any nonzero value is at least 1 in size. Example:
                // 5ngr on 1080x1920 gives 1920*5/1000 = 9.6, stored as -9; 0gr gives 0; 1gr with a
                // 480-pixel long side gives 0.48, raised to 1.
                if (word.contains("n")) {
                    Integer i = Integer.valueOf(word.split("[a-z]")[0]);
                    if (i == 0) {
                        sp.setGravity(0);
                    } else {
                        float f = (float) (width > height ? width : height) * i / 1000.0f;
                        if (f < 1.0f) {
                            sp.setGravity(-1);
                        } else {
                            sp.setGravity(-(int) f);
                        }
                    }
                } else {
                    Integer i = Integer.valueOf(word.split("[a-z]")[0]);
                    if (i == 0) {
                        sp.setGravity(0);
                    } else {
                        float f = (float) (width > height ? width : height) * i / 1000.0f;
                        if (f < 1.0f) {
                            sp.setGravity(1);
                        } else {
                            sp.setGravity((int) f);
                        }
                    }
                }
            } else if (word.endsWith("wd")) {
                // Wind follows the same rule as gravity: 3wd with a 1920 long side gives 5.76,
                // stored as 5, and 3nwd gives -5.
                if (word.contains("n")) {
                    Integer i = Integer.valueOf(word.split("[a-z]")[0]);
                    if (i == 0) {
                        sp.setWind(0);
                    } else {
                        float f = (float) (width > height ? width : height) * i / 1000.0f;
                        if (f < 1.0f) {
                            sp.setWind(-1);
                        } else {
                            sp.setWind(-(int) f);
                        }
                    }
                } else {
                    Integer i = Integer.valueOf(word.split("[a-z]")[0]);
                    if (i == 0) {
                        sp.setWind(0);
                    } else {
                        float f = (float) (width > height ? width : height) * i / 1000.0f;
                        if (f < 1.0f) {
                            sp.setWind(1);
                        } else {
                            sp.setWind((int) f);
                        }
                    }
                }
            } else if (word.equals("firefly")) {
                // Type words replace the type outright, while the behaviour words further down are
                // added, so one name can carry several behaviours.
                sp.setType(SpriteType.FIREFLY);
            } else if (word.equals("star")) {
                sp.setType(SpriteType.STAR);
            } else if (word.equals("butterfly")) {
                sp.setType(SpriteType.BUTTERFLY);
            } else if (word.equals("bubble")) {
                sp.setType(SpriteType.BUBBLE);
            } else if (word.equals("leaf")) {
                sp.setType(SpriteType.LEAF);
            } else if (word.equals("cloud")) {
                sp.setType(SpriteType.CLOUD);
            } else if (word.equals("fish")) {
                sp.setType(SpriteType.FISH);
            } else if (word.equals("bird")) {
                sp.setType(SpriteType.BIRD);
            } else if (word.equals("diamond")) {
                sp.setType(SpriteType.DIAMOND);
            } else if (word.equals("flower")) {
                sp.setType(SpriteType.FLOWER);
            } else if (word.equals("heart")) {
                sp.setType(SpriteType.HEART);
            } else if (word.equals("snow")) {
                sp.setType(SpriteType.SNOW);
            } else if (word.equals("coffee")) {
                sp.setType(SpriteType.COFFEE);
            } else if (word.equals("nut")) {
                sp.setType(SpriteType.NUT);
            } else if (word.equals("rain")) {
                sp.setType(SpriteType.RAIN);
            } else if (word.equals("snowfall")) {
                sp.setType(SpriteType.SNOWFALL);
            } else if (word.equals("pumpkin")) {
                sp.setType(SpriteType.PUMPKIN);
            } else if (word.equals("spider")) {
                sp.setType(SpriteType.SPIDER);
            } else if (word.equals("bat")) {
                sp.setType(SpriteType.BAT);
            } else if (word.equals("meteor")) {
                sp.setType(SpriteType.METEOR);
            } else if (word.equals("static")) {
                sp.setType(SpriteType.STATIC);
            } else if (word.equals("rotate")) {
                sp.addBehavior(SpriteBehavior.ROTATE);
            } else if (word.equals("pendulum")) {
                sp.addBehavior(SpriteBehavior.PENDULUM);
            } else if (word.equals("scale")) {
                sp.addBehavior(SpriteBehavior.SCALE);
            } else if (word.equals("press")) {
                sp.addBehavior(SpriteBehavior.PRESS);
            } else if (word.equals("firework")) {
                sp.addBehavior(SpriteBehavior.FIREWORK);
            } else if (word.equals("stamp")) {
                sp.addBehavior(SpriteBehavior.STAMP);
            }
        }
        return sp;
    }

    /**
     * True when num has no fractional part, as with 798/3.0 = 266.0; the cast truncates toward
     * zero, so negative whole numbers pass as well.
     */
    private boolean isInt(double num) {
        return (num - (int) num == 0);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Records the key once, in first-change order; nothing is reloaded here, and the keys wait
        // in sharedPreferenceChanged.
        if (!sharedPreferenceChanged.contains(key)) {
            sharedPreferenceChanged.add(key);
        }
    }

    /**
     * Recycles the spark, firework and stamp bitmaps and the current, next, overlay and fog
     * images, empties the lists and maps, drops prefs, bitmapOptions and randomGen, and releases
     * the player. Afterwards the loaders cannot run again, because bitmapOptions and prefs are
     * null.
     */
    private void releaseResources() {

        // The sprite and background maps are only cleared, not recycled, so their bitmaps are left
        // to garbage collection.
        spritesNamesBitmaps.clear();
        if (sparksBtm != null) {
            for (Bitmap bitmap : sparksBtm) {
                bitmap.recycle();
            }
        }
        if (fireworks != null) {
            for (Bitmap bitmap : fireworks) {
                bitmap.recycle();
            }
        }
        if (stampsBtm != null) {
            for (Bitmap bitmap : stampsBtm) {
                bitmap.recycle();
            }
        }
        groundsNamesBitmaps.clear();
        if (sparksParameters != null) {
            sparksParameters.clear();
        }
        if (fireworksParameters != null) {
            fireworksParameters.clear();
        }
        if (stampsParameters != null) {
            stampsParameters.clear();
        }
        bitmapOptions = null;
        if (audioTracks != null) {
            audioTracks.clear();
        }
        prefs = null;
        backWidth = 0;
        backHeight = 0;
        randomGen = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        System.gc();
        prefs = null;
        if (imagePortraitList != null) {
            imagePortraitList.clear();
        }
        if (imageList != null) {
            imageList.clear();
        }
        nextID = 0;
        decorPath = null;
        if (points != null) {
            points.clear();
        }
        if (alphas != null) {
            alphas.clear();
        }
        if (sparks != null) {
            sparks.clear();
        }
        if (pointsArr != null) {
            pointsArr.clear();
        }
        if (imageLandscapeList != null) {
            imageLandscapeList.clear();
        }
        if (sprites != null) {
            sprites.clear();
        }
        if (stamps != null) {
            stamps.clear();
        }
        randomGen = null;
        if (imgCurrent != null) {
            imgCurrent.recycle();
        }
        if (imgNext != null) {
            imgNext.recycle();
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }
        if (fog != null) {
            fog.recycle();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Shows the image that the previous LoadNextGround call loaded, starts loading the one at
     * nextID, and advances nextID with wrap-around. With three images and nextID 2 at startup, the
     * shown image becomes index 1, index 2 is requested, and nextID wraps to 0. If the earlier
     * task has not finished, imgCurrent takes whatever imgNext holds at that moment.
     */
    public void loadNext() {
        imgCurrent = imgNext;
        // The modulo keeps nextID valid after surfaceChanged swaps in a shorter imageList; an
        // empty list makes it throw ArithmeticException.
        nextID %= imageList.size();
        new LoadNextGround().execute(imageList.get(nextID));
        // Wrapping when nextID + 1 reaches the size means that with three images the requested
        // indexes run 2, 0, 1, 2 and so on.
        if ((nextID + 1) >= imageList.size()) {
            nextID = 0;
        } else {
            ++nextID;
        }
    }

    /**
     * Runs getBitmap off the main thread and stores the result straight into imgNext from the
     * background thread; it returns no result and does nothing on completion.
     */
    private class LoadNextGround extends AsyncTask<String, String, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            imgNext = getBitmap(context, strings[0], displayWidth, displayHeight);
            return null;
        }
    }

    /**
     * Handles a new display size. It clears loaded, reselects imageList for the orientation,
     * recomputes gallery mode, reloads and rescales the background layers, resets the scene size
     * and xPixelOffset, and repositions existing sprites. Sprite bitmaps keep their old scale;
     * only their placement is updated.
     */
    public void surfaceChanged(int width, int height) {
        loaded = false;
        this.displayWidth = width;
        this.displayHeight = height;
        if (imagePortraitList.size() == 0) {
            imageList = imageLandscapeList;
        } else if (imageLandscapeList.size() == 0) {
            imageList = imagePortraitList;
        } else {
            if (this.displayWidth < this.displayHeight) {
                imageList = imagePortraitList;
            } else {
                imageList = imageLandscapeList;
            }
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (isClock) {
            isGallery = prefs.getString("listBackground", imageList.get(0)).equals("gallery");
        } else {
            isGallery = prefs.getString("listBackground", "gallery").equals("gallery");
        }
        // The map is cleared before reloading, so the first layer put again fixes backWidth and
        // backHeight.
        if (groundsNamesBitmaps != null) {
            groundsNamesBitmaps.clear();
        }

        byte[] bytesBg;
        float screenRatio = (float) this.displayWidth / (float) this.displayHeight;
        float currentImgRatio;

        try {
            // Same layer loading as in the constructor, so a square size again loads no layer.
            for (int i = 0; i < list.length; i++) {
                if (names[i].contains("background")) {
                    if ((this.displayWidth < this.displayHeight && !names[i].contains("_hor") && !names[i].contains("_landscape"))
                            || (this.displayWidth > this.displayHeight && !names[i].contains("_vert") && !names[i].contains("_portrait"))) {
                        bytesBg = Ncdr.decodeFile(context.getAssets().open(list[i]));
                        is = new ByteArrayInputStream(bytesBg);
                        if (names[i].contains("blankstub")) {
                            groundsNamesBitmaps.put(names[i], BitmapFactory.decodeStream(is, null, null));
                        } else {
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            currentImgRatio = (float) bitmapOptions.outWidth
                                    / (float) bitmapOptions.outHeight;
                            try {
                                if (screenRatio > currentImgRatio) {
                                    groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(
                                            BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), this.displayWidth,
                                            (int) ((float) this.displayWidth / currentImgRatio), true));
                                    if (groundsNamesBitmaps.size() == 1) {
                                        backWidth = this.displayWidth;
                                        backHeight = (int) ((float) this.displayWidth / currentImgRatio);
                                    }
                                } else {
                                    if (names[i].contains("_top") || names[i].contains("_bottom")) {
                                        groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), this.displayWidth,
                                                (int) ((float) this.displayWidth / currentImgRatio), true));
                                    } else {
                                        groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                                (int) ((float) this.displayHeight * currentImgRatio), this.displayHeight, true));
                                    }
                                    if (groundsNamesBitmaps.size() == 1) {
                                        backWidth = (int) ((float) this.displayHeight * currentImgRatio);
                                        backHeight = this.displayHeight;
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                try {
                                    if (screenRatio > currentImgRatio) {
                                        groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), this.displayWidth,
                                                (int) ((float) this.displayWidth / currentImgRatio), false));
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = this.displayWidth;
                                            backHeight = (int) ((float) this.displayWidth / currentImgRatio);
                                        }
                                    } else {
                                        if (names[i].contains("_top") || names[i].contains("_bottom")) {
                                            groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length), this.displayWidth,
                                                    (int) ((float) this.displayWidth / currentImgRatio), false));
                                        } else {
                                            groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                                    (int) ((float) this.displayHeight * currentImgRatio), this.displayHeight, false));
                                        }
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = (int) ((float) this.displayHeight * currentImgRatio);
                                            backHeight = this.displayHeight;
                                        }
                                    }
                                } catch (IllegalArgumentException e1) {
                                    e1.printStackTrace();
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            is.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without layers the scene is imgCurrent's width by display height, and xPixelOffset
        // centres it: a 1440-wide image on a 1080-wide display starts 180 pixels in. imgCurrent
        // must be non-null here. With layers, the offset centres backWidth instead.
        if (groundsNamesBitmaps.size() == 0) {
            if (!isGallery) {
                imgCurrent = getBitmap(context, prefs.getString("listBackground", imageList.get(0)), this.displayWidth, this.displayHeight);
            } else {
                imgCurrent = getBitmap(context, imageList.get(0), this.displayWidth, this.displayHeight);
                new LoadNextGround().execute(imageList.get(1 % imageList.size()));
            }
            backWidth = imgCurrent.getWidth();
            backHeight = this.displayHeight;
            xPixelOffset = (imgCurrent.getWidth() - this.displayWidth) / 2;
        } else {
            xPixelOffset = (backWidth - this.displayWidth) / 2;
        }

        // Each sprite receives the new display and scene sizes through reposition.
        for (Sprite sprite : sprites) {
            sprite.reposition(this.displayWidth, this.displayHeight, backWidth, backHeight);
        }

        loaded = true;
    }

    /**
     * Applies the given keys one at a time, handling listBackground, object, layer, effect and any
     * key containing sprite_, and ignoring all others. loaded stays false for the whole pass, and
     * a second call during it returns at once. The list passed in is not cleared here.
     */
    public void preferencesChange(ArrayList<String> arrayList) {
        if (preferencesChangeLoading) {
            return;
        }

        loaded = false;
        preferencesChangeLoading = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (String key : arrayList) {

            if (key.equals("listBackground")) {
                // Same default rule as the constructor. A new listBackground reloads only the
                // single-image background, not layered ones, and the set token is recomputed.
                isGallery = prefs.getString("listBackground", isClock ? imageList.get(0) : "gallery").equals("gallery");
                if (groundsNamesBitmaps.size() == 0) {
                    if (!isGallery) {
                        imgCurrent = getBitmap(context, prefs.getString("listBackground", imageList.get(0)), displayWidth, displayHeight);
                    } else {
                        imgCurrent = getBitmap(context, imageList.get(0), displayWidth, displayHeight);
                        new LoadNextGround().execute(imageList.get(1 % imageList.size()));
                    }
                }
                set = "set1";
                for (String word : Ncdr.decryptName(prefs.getString("listBackground", imageList.get(0))).split("_")) {
                    if (word.startsWith("set")) {
                        if (word.contains(".")) {
                            set = word.substring(0, word.indexOf("."));
                        } else {
                            set = word;
                        }
                    }
                }
            } else if (key.equals("object")) {
                String object = prefs.getString(key, "object1");
                // Removal runs from the end so that removing index i does not shift the entries
                // not yet visited.
                for (int i = sprites.size() - 1; i >= 0; i--) {
                    if (sprites.get(i).getSpriteParameters().getName()
                            .contains("_object")) {
                        sprites.remove(i);
                    }
                }
                // none removes the object sprites without adding any. Otherwise the first sprite_
                // asset that contains the object value and matches the orientation is loaded; the
                // orientation test uses strict comparisons, so a square display matches nothing.
                if (!object.equals("none")) {
                    byte[] bytesBg;
                    for (int i = 0; i < list.length; i++) {
                        String name = Ncdr.decryptName(list[i]);
                        if (name.startsWith("sprite_") && name.contains(object)
                                && ((displayWidth < displayHeight && !name.contains("_hor") && !name.contains("_landscape"))
                                || (displayWidth > displayHeight && !name.contains("_vert") && !name.contains("_portrait")))) {
                            SpriteParameters sp;
                            try {
                                bytesBg = Ncdr.decodeFile(context.getAssets().open(list[i]));
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                            is = new ByteArrayInputStream(bytesBg);
                            sp = parseSpriteParameters(name, displayWidth, displayHeight);
                            sp.setName(name);
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            int size = sp.getSize();
                            // Frame-width search as in the constructor; if no k from 0 to 100
                            // fits, no sprite is added.
                            for (int j = 0; j < 101; j++) {
                                if (isInt((double) (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j)
                                        / (double) sp.getFrames())) {
                                    Bitmap bitmap = null;
                                    try {
                                        bitmap = Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                                (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight) - j,
                                                (backHeight * size / 100), true);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    // The object sprite goes in at a random index from 0 to size
                                    // inclusive, which sets its place among the others, and that
                                    // index is also its id; its area is the display size.
                                    int index = randomGen.nextInt(sprites.size() + 1);
                                    sprites.add(index, new Sprite(
                                            context, index,
                                            bitmap, sp, displayWidth, displayHeight, displayWidth, displayHeight));
                                    break;
                                }
                            }
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Only the first matching file is used; this break stops the scan of
                            // list.
                            break;
                        }
                    }
                }
            } else if (key.equals("layer")) {
                String layer = prefs.getString(key, "layer1");
                for (int i = sprites.size() - 1; i >= 0; i--) {
                    if (sprites.get(i).getSpriteParameters().getName().contains("_layer")) {
                        sprites.remove(i);
                    }
                }
                if (!layer.equals("none")) {
                    byte[] bytesBg;
                    for (int i = 0; i < list.length; i++) {
                        String name = Ncdr.decryptName(list[i]);
                        if (name.startsWith("sprite_") && name.contains(layer)
                                && ((displayWidth < displayHeight && !name.contains("_hor") && !name.contains("_landscape"))
                                || (displayWidth > displayHeight && !name.contains("_vert") && !name.contains("_portrait")))) {
                            SpriteParameters sp;
                            try {
                                bytesBg = Ncdr.decodeFile(context.getAssets().open(list[i]));
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                            is = new ByteArrayInputStream(bytesBg);
                            sp = parseSpriteParameters(name, displayWidth, displayHeight);
                            sp.setName(name);
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            int size = sp.getSize();
                            for (int j = 0; j < 101; j++) {
                                if (isInt((double) (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j)
                                        / (double) sp.getFrames())) {
                                    Bitmap bitmap = null;
                                    try {
                                        bitmap = Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(bytesBg, 0, bytesBg.length),
                                                (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight) - j,
                                                (backHeight * size / 100), true);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    // Layer sprites are appended at the end of the list, with the
                                    // current size as id, and their area is the display size.
                                    sprites.add(sprites.size(), new Sprite(
                                            context, sprites.size(),
                                            bitmap, sp, displayWidth, displayHeight, displayWidth, displayHeight));
                                    break;
                                }
                            }
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            } else if (key.equals("effect")) {
                // Switching effect first clears the old one: fog and overlay bitmaps are recycled,
                // every effect flag is cleared, and sprites tagged _random, _drops, _rain or
                // _snowfall are removed from the end backward. The new decorPath is then applied
                // as in the constructor, but with fixed copy counts (10 drops, 80 random, 100 rain
                // or snowfall) instead of the per-name count preferences the constructor reads.
                decorPath = prefs.getString("effect", "none");
                if (fog != null) {
                    fog.recycle();
                }
                fogEnabled = false;
                if (overlayBitmap != null) {
                    overlayBitmap.recycle();
                }
                webEnabled = false;
                sparksEnabled = false;
                fireworksEnabled = false;
                stampsEnabled = false;
                glassEnabled = false;
                randomEnabled = false;
                for (int i = sprites.size() - 1; i >= 0; i--) {
                    if (sprites.get(i).getSpriteParameters().getName().contains("_random")
                            || sprites.get(i).getSpriteParameters().getName().contains("_drops")
                            || sprites.get(i).getSpriteParameters().getName().contains("_rain")
                            || sprites.get(i).getSpriteParameters().getName().contains("_snowfall")) {
                        sprites.remove(i);
                    }
                }
                if (decorPath.equals("fog_enabled")) {
                    fogEnabled = true;
                    fog = getMist(context, backWidth, backHeight);
                } else if (decorPath.equals("web_enabled")) {
                    webEnabled = true;
                    overlayBitmap = getOverlay(context, "web_", null, displayWidth, displayHeight);
                } else if (decorPath.equals("overlay_enabled")) {
                    webEnabled = true;
                    overlayBitmap = getOverlay(context, "overlay_", null, displayWidth, displayHeight);
                } else if (decorPath.equals("sparks_enabled")) {
                    sparksEnabled = true;
                } else if (decorPath.equals("fireworks_enabled")) {
                    fireworksEnabled = true;
                } else if (decorPath.equals("stamps_enabled")) {
                    stampsEnabled = true;
                } else if (decorPath.equals("misted_glass")
                        || decorPath.equals("drops_on_glass")
                        || decorPath.equals("frozen_glass")
                        || decorPath.equals("crash_glass")
                        || decorPath.equals("bullet_holes")) {
                    glassEnabled = true;
                    overlayBitmap = getOverlay(context, decorPath, null, displayWidth, displayHeight);
                    // Drop sprites are built only for this glass effect; each one's id is the
                    // position of its map in spritesNamesBitmaps.
                    if (decorPath.equals("drops_on_glass")) {
                        for (LinkedHashMap<String, Bitmap> tempSpriteNamesBitmaps : spritesNamesBitmaps) {
                            for (String name : tempSpriteNamesBitmaps.keySet()) {
                                if (name.startsWith("sprite_")
                                        && name.contains("_drops")) {
                                    SpriteParameters sp = parseSpriteParameters(name, displayWidth, displayHeight);
                                    for (int i = 0; i < 10; i++) {
                                        sprites.add(new Sprite(
                                                context, spritesNamesBitmaps.indexOf(tempSpriteNamesBitmaps),
                                                tempSpriteNamesBitmaps.get(name), sp, displayWidth, displayHeight, displayWidth, displayHeight));
                                    }
                                }
                            }
                        }
                    }
                } else if (decorPath.equals("random_enabled")) {
                    for (LinkedHashMap<String, Bitmap> tempSpriteNamesBitmaps : spritesNamesBitmaps) {
                        for (String name : tempSpriteNamesBitmaps.keySet()) {
                            if (name.startsWith("sprite_")
                                    && name.contains("_random")) {
                                SpriteParameters sp = parseSpriteParameters(name, displayWidth, displayHeight);
                                for (int i = 0; i < 80; i++) {
                                    sprites.add(new Sprite(
                                            context, spritesNamesBitmaps.indexOf(tempSpriteNamesBitmaps),
                                            tempSpriteNamesBitmaps.get(name), sp, displayWidth, displayHeight, displayWidth, displayHeight));
                                }
                            }
                        }
                    }
                } else if (decorPath.equals("rain_enabled")) {
                    for (LinkedHashMap<String, Bitmap> tempSpriteNamesBitmaps : spritesNamesBitmaps) {
                        for (String name : tempSpriteNamesBitmaps.keySet()) {
                            if (name.startsWith("sprite_")
                                    && name.contains("_rain")) {
                                SpriteParameters sp = parseSpriteParameters(name, displayWidth, displayHeight);
                                for (int i = 0; i < 100; i++) {
                                    sprites.add(new Sprite(
                                            context, spritesNamesBitmaps.indexOf(tempSpriteNamesBitmaps),
                                            tempSpriteNamesBitmaps.get(name), sp, displayWidth, displayHeight, displayWidth, displayHeight));
                                }
                            }
                        }
                    }
                } else if (decorPath.equals("snowfall_enabled")) {
                    for (LinkedHashMap<String, Bitmap> tempSpriteNamesBitmaps : spritesNamesBitmaps) {
                        for (String name : tempSpriteNamesBitmaps.keySet()) {
                            if (name.startsWith("sprite_")
                                    && name.contains("_snowfall")) {
                                SpriteParameters sp = parseSpriteParameters(name, displayWidth, displayHeight);
                                for (int i = 0; i < 100; i++) {
                                    sprites.add(new Sprite(
                                            context, spritesNamesBitmaps.indexOf(tempSpriteNamesBitmaps),
                                            tempSpriteNamesBitmaps.get(name), sp, displayWidth, displayHeight, displayWidth, displayHeight));
                                }
                            }
                        }
                    }
                }
            } else if (key.contains("sprite_")) {
                // Per-sprite keys: name + Enabled toggles a sprite and the bare name changes its
                // count. The name is the key text before Enabled, so both forms give the same
                // sprite name.
                String name = key.split("Enabled")[0];
                SpriteParameters sp = parseSpriteParameters(name, displayWidth, displayHeight);
                // spriteNum becomes the 1-based position of the name among names starting with
                // sprite_; if the name is absent, it ends as the count of all such names.
                int spriteNum = 0;
                for (String spriteName : names) {
                    if (spriteName.startsWith("sprite_")) {
                        spriteNum++;
                        if (spriteName.equals(name)) {
                            break;
                        }
                    }
                }
                Bitmap bitmap = null;
                // bitmap is the stored bitmap whose name equals this one exactly. It stays null if
                // that sprite was never loaded, for example when orientation or the object choice
                // filtered it out.
                for (LinkedHashMap<String, Bitmap> collection : spritesNamesBitmaps) {
                    for (String bitmapName : collection.keySet()) {
                        if (bitmapName.equals(name)) {
                            bitmap = collection.get(bitmapName);
                        }
                    }
                    if (bitmap != null) {
                        break;
                    }
                }
                int count = 0;
                if (key.contains("Enabled")) {
                    // Turning a sprite on adds count copies (int preference, default 7) without
                    // removing existing ones; turning it off removes every sprite with this name.
                    if (prefs.getBoolean(key, true)) {
                        count = prefs.getInt(name, 7);
                        if (groundsNamesBitmaps.size() == 0) {
                            for (int i = 0; i < count; i++) {
                                sprites.add(new Sprite(context, spriteNum, bitmap, sp, displayWidth, displayHeight, imgCurrent.getWidth(), 0));
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                sprites.add(new Sprite(context, spriteNum, bitmap, sp, displayWidth, displayHeight, backWidth, 0));
                            }
                        }
                    } else {
                        for (int i = sprites.size() - 1; i >= 0; i--) {
                            if (sprites.get(i).getSpriteParameters().getName().equals(name)) {
                                sprites.remove(sprites.get(i));
                            }
                        }
                    }
                } else {
                    // A count change removes all copies and then adds the new count, so a count
                    // preference of 12 leaves 12 copies. New copies use the scene width and a
                    // height of 0, like the other random sprites.
                    for (int i = sprites.size() - 1; i >= 0; i--) {
                        if (sprites.get(i).getSpriteParameters().getName().equals(name)) {
                            sprites.remove(sprites.get(i));
                        }
                    }
                    count = prefs.getInt(name, 7);
                    if (groundsNamesBitmaps.size() == 0) {
                        for (int i = 0; i < count; i++) {
                            sprites.add(new Sprite(context, spriteNum, bitmap, sp, displayWidth, displayHeight, imgCurrent.getWidth(), 0));
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            sprites.add(new Sprite(context, spriteNum, bitmap, sp, displayWidth, displayHeight, backWidth, 0));
                        }
                    }
                }
            }
        }

        // loaded is set back only after every key has been handled, so readers see false until the
        // whole list is applied.
        preferencesChangeLoading = false;
        loaded = true;
    }

    /**
     * Reports whether an active network exists. From API 23 it needs capabilities for the active
     * network, and before that a CONNECTED state on the active network info. A missing
     * ConnectivityManager or null active network info gives false on every version.
     */
    public static boolean isInternetConnection(Context context) {

        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()) != null) {
                    connected = true;
                }
            } else if (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
        }
        return connected;
    }
}
