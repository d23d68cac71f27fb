/*
 * Drives C's playlist manager service directly through onHandleIntent and records the local
 * broadcasts it sends back, covering load, save, expand and error paths. setUp builds the service
 * and registers one receiver for five broadcast actions under P. handle clears the record, calls
 * onHandleIntent on the test thread, idles the main looper so the broadcasts arrive, and returns
 * their short names. The current playlist is static state on the manager class, read and written
 * through getCurrentPlaylist and setCurrentPlaylist, so each test sets it before handling an
 * intent that works on it.
 */
package com.norretia.Doja.Cat.Popular.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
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

/**
 * C's PlaylistManager loading, saving and expanding its playlist as the screen asks it to.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix shared by the manager's requests (followed by "action.") and its broadcasts (followed
     * by "broadcast."); handle strips P plus "broadcast." to leave names such as PLAYLIST_LOADED.
     */
    private static final String P = "com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.";
    /**
     * Prefix of every extra key, both those sent in requests and the STATUS extra read back from
     * broadcasts.
     */
    private static final String X = "com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last handle call, kept as intents so tests can read extras
     * such as STATUS from got.get(0).
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private Audioplayer_1594827277_788407daed_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audioplayer_1594827277_788407daed_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // LocalBroadcastManager.getInstance keeps one instance per application, so this receiver
        // hears what the manager sends through its own context.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops receivers from piling up on that shared instance from one test to
        // the next.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private List<String> handle(Intent intent) {
        got.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle got would
        // still be empty when handle reads it.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : got) {
            // Example: an action of P + "broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED".
            actions.add(i.getAction().substring(P.length() + "broadcast.".length()));
        }
        return actions;
    }

    /**
     * Only the files array varies; titles, descriptions and types stay fixed, and the failing test
     * passes the titles array as files so that its entries are not asset paths.
     */
    private static Intent expand(int filesRes) {
        return new Intent(P + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", filesRes)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1594827277_788407daed_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1594827277_788407daed_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1594827277_788407daed_track_types)
                .putExtra(X + "FILENAME", "c.json");
    }

    /**
     * A one-entry playlist with just a storage key and the id "C", the entry that EXPAND replaces
     * with its tracks.
     */
    private Playlist source() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audioplayer_1594827277_788407daed/playlist_0";
        builder.playlistId = "C";
        return builder.build();
    }

    @Test
    public void loadAnswersNotFoundThenTheSavedCopyThenStale() throws Exception {
        // A maximum age of 60000 ms is one minute, so a copy saved moments earlier counts as
        // fresh.
        Intent load = new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "c.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 60000L);
        // Nothing has been saved under c.json yet, so LOAD reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(X + "STATUS"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "C";
        Playlist saved = builder.withResources(app, R.array.Audioplayer_1594827277_788407daed_track_files,
                R.array.Audioplayer_1594827277_788407daed_track_titles,
                R.array.Audioplayer_1594827277_788407daed_track_descriptions,
                R.array.Audioplayer_1594827277_788407daed_track_types).build();
        Audioplayer_1594827277_788407daed_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "c.json")));
        // Clearing the static playlist forces the next LOAD to read c.json back instead of reusing
        // the saved object.
        Audioplayer_1594827277_788407daed_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load));
        Playlist loaded = Audioplayer_1594827277_788407daed_PlaylistManager.getCurrentPlaylist();
        // A different instance with equal content shows that the playlist was read back from the
        // file.
        assertTrue(loaded != saved && loaded.sameContent(saved) && loaded.matches(saved));

        // After sleeping 20 ms with a maximum age of 10 ms, the file is at least 20 ms old, which
        // is more than 10, so the same LOAD now answers STALE.
        Thread.sleep(20);
        load.putExtra(X + "MAX_AGE_MILLISECS", 10L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("STALE", got.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandReplacesThePlaylistEntryByItsTracksAndSavesThem() {
        Audioplayer_1594827277_788407daed_PlaylistManager.setCurrentPlaylist(source());
        List<String> actions = handle(expand(R.array.Audioplayer_1594827277_788407daed_track_files)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING the manager broadcasts EXPANDED first and then SAVED, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions);
        Playlist expanded = Audioplayer_1594827277_788407daed_PlaylistManager.getCurrentPlaylist();
        // The source's single entry became the two tracks of the files array, so index 1 is the
        // second track.
        assertEquals(2, expanded.size());
        assertEquals("Track two", expanded.getItem(1).title);
        assertEquals("Audioplayer_1594827277_788407daed/track2.wav", expanded.uriAt(1));
        assertTrue(expanded.getItem(1).isAsset());
        // The expanded playlist keeps the id of the playlist it replaced.
        assertEquals("C", expanded.id);
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToTheRunningService() throws Exception {
        // One AudioService serves all four managers; each iteration first gives it the source
        // playlist so the assertion can see it being replaced.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : new String[] {"Audioplayer_1587183948_fb385e0d15", "Audioplayer_1593772797_9708fd6f82",
                "Audioplayer_1594827277_788407daed", "Audioplayer_1594827702_b9e47fa840"}) {
            // Each screen's manager class is loaded by name, so its static methods and
            // onHandleIntent are reached reflectively, with setAccessible on the protected
            // handler.
            Class<?> type = Class.forName("com.norretia.Doja.Cat.Popular.Song." + screen + "_PlaylistManager");
            Playlist source = source();
            service.setPlaylist(source);
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, source);
            Object expanding = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // Every manager expands C's track arrays; only the action is rewritten to that
            // screen's prefix.
            onHandleIntent.invoke(expanding, expand(R.array.Audioplayer_1594827277_788407daed_track_files)
                    .setAction("com.norretia.Doja.Cat.Popular.Song." + screen + ".PlaylistManager.action.EXPAND"));
            shadowOf(Looper.getMainLooper()).idle();
            // After the looper idles, the service must hold the very object the manager now holds
            // as its current playlist; the screen name is the failure message.
            assertSame(screen, type.getDeclaredMethod("getCurrentPlaylist").invoke(null), service.getPlaylist());
        }
        service.onDestroy();
    }

    @Test
    public void anEntryThatCannotBeReadEndsInErrorExpanding() {
        Audioplayer_1594827277_788407daed_PlaylistManager.setCurrentPlaylist(source());
        // the titles are no asset paths
        assertEquals(Arrays.asList("ERROR"), handle(expand(R.array.Audioplayer_1594827277_788407daed_track_titles)));
        // The failure arrives as the ERROR broadcast, with ERROR_EXPANDING in its STATUS extra.
        assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(X + "STATUS"));
    }
}
