/*
 * Runs AudioService under Robolectric's shadow MediaPlayer on a two-track playlist of local files,
 * sending play, pause, stop, next and previous commands through onStartCommand and firing the
 * player's completion listener to end a track. A local receiver records each state-change
 * broadcast in states and each now-playing text in texts; the helpers clear states before every
 * step, so each assertion sees only the states that step caused, while texts keeps growing.
 */
package com.norretia.Doja.Cat.Popular.Song;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player service playing a playlist as the screens drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String S = "com.norretia.Doja.Cat.Popular.Song.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((S + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(S + "extra.STATE"));
            } else {
                texts.add(intent.getStringExtra(S + "extra.NOW_PLAYING_TEXT"));
            }
        }
    };
    private ShadowMediaPlayer player;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports a 300 ms duration and no preparation delay, which is why duration()
        // returns 300.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Keeps the shadow of the newest player, so complete ends the track that is actually
        // playing.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter(S + "broadcast.STATE_CHANGED");
        filter.addAction(S + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // files, not assets: closing an AssetFileDescriptor fails under Robolectric on Java 17
        // unless java.io is opened to it
        playlist = new Playlist.PlaylistExpander("C", "C").addTracks(new String[] {"/music/1.wav", "/music/2.wav"},
                new String[] {"Track one", "Track two"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void send(String action, int index) {
        states.clear();
        // Commands that need no track pass -1 as the index.
        service.onStartCommand(new Intent(S + "audio.action." + action).putExtra(S + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void complete() {
        states.clear();
        // Simulates the player reaching the end of the current track.
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseStopNextAndPrev() {
        // Index 1 is the second track, so the now-playing text is Track two.
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(Arrays.asList("Track two"), texts);
        assertEquals(300, service.duration());
        send("PAUSE", -1);
        assertEquals(Arrays.asList("Paused"), states);
        send("STOP", -1);
        assertEquals(Arrays.asList("Stopped"), states);

        // Next from track one moves to track two; previous then goes back and prepares track one
        // afresh.
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("Track two", service.currentTitle());
        send("PREV", -1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track one", service.currentTitle());
    }

    @Test
    public void atATracksEndRepeatDecidesWhatPlaysNext() {
        send("PLAY", 1);
        service.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK);
        // With ONE_TRACK the finished second track is prepared and played again at index 1;
        // ALL_TRACKS then wraps from the last index to 0.
        complete();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(1, playlist.currentIndex());

        service.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS);
        complete();
        assertEquals(0, playlist.currentIndex());
        assertEquals("Track one", service.currentTitle());

        // With OFF the end of track one moves on to index 1, and the end of that last track stops
        // playback instead of wrapping.
        service.setRepeatMode(Playlist.PlaylistRepeatMode.OFF);
        complete();
        assertEquals(1, playlist.currentIndex());
        complete();
        assertEquals(Arrays.asList("Stopped"), states);
    }
}
