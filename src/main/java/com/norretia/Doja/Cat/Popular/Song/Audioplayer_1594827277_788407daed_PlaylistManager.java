/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND adds
 * tracks from string-array resources to the current playlist, and SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus in a field and in private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read progress from any Context.
 * Results go out as local broadcasts carrying the file name, the playlist id or the status name.
 * The static currentPlaylist links the jobs: LOAD or setCurrentPlaylist must fill it before EXPAND
 * or SAVE can work. A CANCEL intent seen in onStartCommand stops the running loader or expander.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594827277_788407daed_PlaylistManager extends IntentService
{
    /**
     * Static so the loaded or expanded playlist outlives each service instance; an IntentService
     * stops itself once its queue is empty, and a later EXPAND or SAVE reads this.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus; volatile because onHandleIntent writes it on the worker thread
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent in onStartCommand, and read by the LOAD and EXPAND
     * branches after their work returns.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current reader or writer so that onDestroy and a CANCEL can mark it cancelled in
     * the middle of a job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1594827277_788407daed_PlaylistManager()
    {
        super("Audioplayer_1594827277_788407daed_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted as FRESH; without this extra, onHandleIntent
     * would fall back to a 24-hour limit.
     */
    static Intent createLoadIntent(Context ctx, String path)
    {
        final Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1594827277_788407daed_PlaylistManager.class);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file with a new loader and returns the playlist only when the read was not
     * cancelled or failed and the file is young enough. Every other outcome returns null, and the
     * caller then broadcasts the cancel or not-loaded result. A cancelled or failed read that
     * throws no exception sets no status here, so LOADING stays in place.
     */
    private Playlist loadPlaylist(String path, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before the read, so the time the read takes does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.read(this, path);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the limit and the result is STALE. A timestamp later than
                    // now gives a negative age and is also STALE. A maxAge of 0 or less skips both
                    // checks.
                    if((maxAge > 0) && (((now - loader.timestamp) < 0) || ((now - loader.timestamp) > maxAge)))
                    { //if maxAge > 0, check if provided date/time/timestamp is within +/- maximum age
                        //Is older than maximum age
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; onHandleIntent stores the playlist in
                        // currentPlaylist and sends PLAYLIST_LOADED only after this returns.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass of it, which gives a missing
                // file its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status saved by setStatus and gives UNKNOWN when nothing has been stored yet; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager", Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Matches the start of this class's action and broadcast names, and, without the final dot,
     * its preferences file name; the extra keys use a different prefix.
     */
    public static String getPrefix()
    {
        return "com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path skips writing and ends in ERROR_SAVING plus an ERROR
     * broadcast. A successful write sets SAVED and sends PLAYLIST_SAVED. An IOException takes the
     * same error path as bad input.
     */
    private void savePlaylist(Playlist playlist, String path)
    {
        IOException error = null;

        if((playlist == null) || (path == null) || "".equals(path))
            error = new IOException();
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so that onDestroy sees this writer; onDestroy leaves it
            // alone while the status is still SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.write(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                }
                catch(IOException e)
                {
                    error = e;
                    e.printStackTrace();
                }
            }
        }

        if(error != null)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast reports ERROR_SAVING in its status extra, because setStatus runs
            // just before it.
            broadcastError(path, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy that readStatus
     * returns stay the same.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(statusKey, status.name());
                // commit blocks until the value is written, so the stored status matches the field
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", path);
        // broadcastManager is set in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String path, String id)
    {
        final Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status field, so callers set the error status first and this broadcast reports
        // it.
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.STATUS", status.name());

        if(path != null)
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", path);

        if(id != null)
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.PLAYLIST_ID", id);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it too.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running read or write is marked cancelled unless the status is SAVING, so a save in
        // progress is left to finish. A running or pending expander is cancelled either way.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @SuppressWarnings(value = "deprecation")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms, which is 24 hours, when the intent carries no max-age
                // extra; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty path fails at once with ERROR_LOADING and never creates a
                // loader.
                if((path != null) && !"".equals(path))
                {
                    playlist = this.loadPlaylist(path, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                
                // Checked after loading returns, so a CANCEL that arrived during the read wins
                // over any playlist the loader produced.
                if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                }
                else if(playlist != null)
                {
                    if(playlist != null)
                    {
                        final Intent i = new Intent();
                        i.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that reacts to
                        // PLAYLIST_LOADED can already fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        i.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", path);
                        i.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                { //Returned bad playlist
                    Intent i = new Intent();
                    i.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    i.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.STATUS", this.status.name());
                    i.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", path);
                    broadcastManager.sendBroadcast(i);
                }
            } //if LOAD
            else if("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                boolean saving = false;

                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypeResId = 0;
                String path;
                Resources resources = null;

                // EXPAND works only on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; when there is none, it fails with ERROR_EXPANDING.
                playlist = currentPlaylist;

                if(playlist != null)
                {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypeResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    path = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME");
                    // A null path is not equal to the empty string, so it counts as non-empty
                    // here; a null FILENAME with SAVE_AFTER_EXPANDING set makes savePlaylist run
                    // and report ERROR_SAVING.
                    saving = (!"".equals(path) && intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if(playlist != null)
                {
                    resources = this.getResources();
                    if(resources != null)
                    {
                        // The expander takes id and title, then author, genre, description and
                        // version, from the current playlist before the tracks are added.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null)
                        {
                            // Each resource id defaults to 0 when its extra is absent, and
                            // getStringArray throws Resources.NotFoundException for an id that
                            // does not exist, so the intent must supply all four arrays.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypeResId);
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that reached the expander during addTracks or build wins over any
                // playlist it built.
                if((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Runs in this order: AudioService is told first, then currentPlaylist is set
                    // and PLAYLIST_EXPANDED is broadcast, then the optional save runs on the
                    // expanded playlist.
                    AudioService.playlistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    if(saving)
                        this.savePlaylist(expandedPlaylist, path);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } //if EXPAND
            else if("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set before savePlaylist checks its input, so even bad input passes
                // through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME"));
            } //if SAVE
            else if("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.CANCEL".equals(action))
            {
            } //if CANCEL
        } //if intent
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * job that is already running in onHandleIntent on the worker thread. stopSelf follows, and
     * the intent is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expander != null)
                    expander.cancel();

                stopSelf();
            } //if CANCEL
        } //if intent

        return super.onStartCommand(intent, flags, startId);
    }
}
