/*
 * Plays the Playlist a screen hands over with setPlaylist, using one MediaPlayer per track. PLAY,
 * START, PAUSE, STOP, NEXT and PREV arrive as start intents, while bound screens read position,
 * duration and state directly through the binder. A track is prepared asynchronously and started
 * in onPrepared; at its end the repeat mode picks what comes next, and any open or playback error
 * stops the service and broadcasts ERROR. Every state change is copied into the playlist's
 * playbackState and broadcast as STATE_CHANGED with the state's name. A static reference to the
 * running instance lets playlist managers hand newer copies of the playing playlist over on the
 * main thread.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service that plays the playlist a screen hands it with MediaPlayer,
 * and tells the screens about it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared for position, duration and seeking.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefixes of the action, extra and broadcast names; the screens spell the same strings out in
     * full, so both sides must stay equal.
     */
    private static final String PACKAGE = "com.norretia.Doja.Cat.Popular.Song";
    private static final String ACTION = PACKAGE + ".audio.action.";
    private static final String EXTRA = PACKAGE + ".extra.";
    private static final String BROADCAST = PACKAGE + ".broadcast.";

    // the running service, which playlistLoaded and playlistExpanded hand newer copies to
    private static volatile AudioService running;

    /** Milliseconds into the track where the next play starts. */
    int startPosition;

    private boolean playOnLoad;
    private Playlist playlist;
    private AudioItem item;
    /**
     * The only live MediaPlayer; release() frees it before a new one is made and when stopping, so
     * two players never overlap.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A missing TRACK_INDEX extra gives -1, which play() treats as "use the playlist's current
        // track".
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), false);
        } else if ((ACTION + "START").equals(action)) {
            // START only resumes a paused track; in any other state it does nothing.
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // advance and previous move the playlist's own index and return the new one; move then
            // decides whether that track is played.
            move(playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL));
        } else if (getPrevAction().equals(action) && playlist != null) {
            move(playlist.previous());
        }
        // The service is not restarted by the system after being killed; a screen must send PLAY
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at the index (its current track when the index is not valid);
     * a paused track is resumed unless restart is set.
     */
    private void play(int index, boolean restart) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 with a current index of -1 plays track 0; with a current index of 4 it
        // plays track 4.
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.currentIndex(), 0);
        }
        AudioItem next = playlist.getItem(index);
        // Pressing PLAY on the paused track continues from where it stopped; NEXT, PREV and
        // completion pass restart so they always start over.
        if (!restart && state == PlaybackState.Paused && AudioItem.isSame(item, next)) {
            resume();
            return;
        }
        // The old player is freed before the playlist index and item change, so a failure below
        // reports the new track's title.
        release();
        playlist.setCurrentIndex(index);
        item = next;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets live under the playlist's folder when it has one, e.g. folder "music" and
                // uri "a.mp3" open "music/a.mp3".
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so closing the asset
                // descriptor right after setDataSource is allowed.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Screens get TRACK_CHANGED, then Preparing, then the new title before preparing
            // starts; playback itself begins in onPrepared.
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException e) {
            // A track that cannot be opened stops the service and broadcasts ERROR with the
            // track's title.
            e.printStackTrace();
            fail();
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    // NEXT and PREV: a stopped player only moves its current track
    private void move(int index) {
        if (state == PlaybackState.Stopped) {
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        } else {
            play(index, true);
        }
    }

    private void stop() {
        release();
        item = null;
        setState(PlaybackState.Stopped);
        // Stopping ends the started service; it keeps running only while screens stay bound.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // The title is read before stop() clears the item, since stop() leaves item null.
        String title = item != null ? item.title : "";
        stop();
        send(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Screens that only hold the playlist read the state from it, so it is kept in step
            // with the service.
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek asked for before preparing is applied once here and then cleared, so the next
        // track starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        resume();
    }

    /**
     * At a track's end: repeat OFF stops after the last track, ONE_TRACK plays it again,
     * ALL_TRACKS wraps to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // getRepeatMode returns OFF when there is no playlist, so the ONE_TRACK branch always has
        // one.
        Playlist.PlaylistRepeatMode repeat = getRepeatMode();
        if (repeat == Playlist.PlaylistRepeatMode.ONE_TRACK) {
            play(playlist.currentIndex(), true);
        } else if (playlist == null || (repeat == Playlist.PlaylistRepeatMode.OFF && playlist.atLast())) {
            stop();
        } else {
            // Past the last track advance has to wrap (ALL_TRACKS) or step forward (OFF not at the
            // end); advancing uses the manual reason.
            play(playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL), true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion as well.
        fail();
        return true;
    }

    /**
     * Whether a playlist handed over while stopped starts playing.
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the track is a live stream.
     */
    public boolean isStreaming() {
        return item != null && item.source.isLiveStream();
    }

    public boolean hasTrack() {
        return item != null;
    }

    public String currentTitle() {
        return item != null ? item.title : "";
    }

    public AudioItem currentItem() {
        return item;
    }

    /**
     * Position and duration return -1 while Stopped or Preparing, which screens show as 0:00.
     */
    private boolean prepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int position() {
        return prepared() ? player.getCurrentPosition() : -1;
    }

    public int duration() {
        return prepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeks made while not prepared are kept in startPosition and applied by onPrepared.
        if (prepared()) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        } else {
            startPosition = ms;
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A PlaylistManager loaded the playlist: a running service playing a matching one takes it over.
     */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A PlaylistManager expanded the playlist: a running service playing a matching one takes it over.
     */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newer) {
        final AudioService service = running;
        // Null or empty playlists are never handed over; posting moves takeOver onto the main
        // thread, where the player and its callbacks run.
        if (service != null && newer != null && newer.size() != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takeOver(newer);
                }
            });
        }
    }

    // keeps the current track, its state and the modes
    private void takeOver(Playlist newer) {
        Playlist old = playlist;
        // Only a different playlist object that matches the one playing is taken over.
        if (old == null || old == newer || !old.matches(newer)) {
            return;
        }
        // The playing item is looked up first as an item and then by uri; with no item the old
        // current index is kept.
        int index = item != null ? newer.indexOf(item) : old.currentIndex();
        if (item != null && index == -1) {
            index = newer.indexOfUri(item.uri);
        }
        newer.setCurrentIndex(index);
        newer.shuffleMode = old.shuffleMode;
        newer.repeatMode = old.repeatMode;
        newer.playbackState = state;
        playlist = newer;
        // Only a stopped service with playOnLoad set starts playing on its own; screens clear that
        // flag when they start a track themselves.
        if (playOnLoad && state == PlaybackState.Stopped) {
            play(newer.currentIndex(), true);
        }
    }
}
