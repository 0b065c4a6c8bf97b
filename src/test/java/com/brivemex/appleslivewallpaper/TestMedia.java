package com.brivemex.appleslivewallpaper;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lets ShadowMediaPlayer play any data source for the given time, and collects the players. */
class TestMedia {

    /**
     * Applies to every MediaPlayer created afterwards. The list copes with players added from
     * another thread while a test iterates it.
     */
    static List<ShadowMediaPlayer> players(int duration) {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    // the app starts its player on a background thread
    static ShadowMediaPlayer started(List<ShadowMediaPlayer> players) throws InterruptedException {
        // Polls up to 100 × 50 ms, about 5 s, before failing.
        for (int i = 0; i < 100; i++) {
            for (ShadowMediaPlayer player : players) {
                if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                    return player;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no MediaPlayer started");
    }
}
