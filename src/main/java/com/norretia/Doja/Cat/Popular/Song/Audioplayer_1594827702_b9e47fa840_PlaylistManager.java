/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL intent is acted on at once in onStartCommand by flagging the running loader and
 * expander. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so other components can poll it through readStatus, isLoading, isSaving and isExpanding. Results
 * go out as local broadcasts, and loaded or expanded playlists also go to AudioService. The static
 * current playlist links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes
 * it.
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

public class Audioplayer_1594827702_b9e47fa840_PlaylistManager
  extends IntentService
{
  /**
   * Holds the loader made by the latest load or save; it is volatile because onStartCommand and
   * onDestroy set its state to CANCELLED from another thread while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the expander made by the latest EXPAND, which CANCEL and onDestroy may cancel from
   * another thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * It is static, so it survives the service instance, which is destroyed once its queue is empty;
   * a later EXPAND or SAVE depends on it.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by CANCEL and never cleared on this instance, so every later LOAD or EXPAND handled by the
   * same instance counts as cancelled.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1594827702_b9e47fa840_PlaylistManager()
  {
    super("Audioplayer_1594827702_b9e47fa840_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.action.LOAD", null, context, Audioplayer_1594827702_b9e47fa840_PlaylistManager.class);
    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", fileName);
    // A max age of zero makes loadPlaylist accept the saved copy whatever its age.
    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The clock is read before the file is read, so the age is measured from when the request
        // started.
        long time = System.currentTimeMillis();
        this.loader.read(this, fileName);

        // If the loader was cancelled or failed without throwing, the playlist stays null and the
        // status is left as the caller set it.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          // This turns time into the saved copy's age. For example, now 10,000 and timestamp 4,000
          // give 6,000, which a one-day max age of 86,400,000 accepts. A negative age, from a
          // timestamp ahead of the clock, is stale unless maxAge is non-positive.
          time -= this.loader.timestamp;
          // a non-positive max age accepts a saved copy of any age
          if ((maxAge <= 0L) || ((time >= 0L) && (time <= maxAge))) {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.playlistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // Without a playlist or a non-empty file name, the save fails straight away and no loader is
    // created.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  /**
   * Writes the field and the preferences together, so the status seen by readStatus in any context
   * matches this instance.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Callers set the status before calling this, so receivers learn the reason for the error from
    // this extra.
    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null)
      intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null) {
      intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", fileName);

    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Returns the prefix shared by the action and broadcast names; the extra keys use a different
   * prefix.
   */
  public static String getPrefix() {
    return "com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.";
  }
  
  private void writeStatus(String key, PlaylistStatus value) {
    // commit writes synchronously, so the status is stored before the next step runs on the worker
    // thread.
    SharedPreferences preferences = getSharedPreferences("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN until a status has been written. valueOf throws IllegalArgumentException if
   * the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }
  
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus current = readStatus(wrapper);
    // EXPANDING counts as saving as well as loading, so pollers treat an expansion as busy for
    // both.
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast this service sends goes through this manager, which is set only here.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a load
    // or expansion that is already running on the worker.
    if ((intent != null) && 
      ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }

      stopSelf();
    }

    // Every intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // A read or write is cancelled unless the status is SAVING, so a save in progress is left to
    // finish.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        if ((fileName != null) && (!"".equals(fileName))) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked three ways: the service flag, the loader's own state, and an
          // expander left from an earlier EXPAND on this instance.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled()))) {
            if (playlist != null)
            {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                setCurrentPlaylist(playlist);
                broadcast.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", fileName);
                broadcast.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);
              }
            } else {
              Intent broadcast = new Intent();
              broadcast.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
              // stopped without an exception.
              broadcast.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; without one
        // it reports ERROR_EXPANDING.
        Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          Playlist expandedPlaylist = null;

          // Each resource id defaults to 0, and getStringArray throws Resources.NotFoundException
          // for an id that does not exist, so callers must supply all four ids.
          int filesResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME");
          // A null file name passes the empty-string test, so the save is attempted and
          // savePlaylist reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The new expander takes the source's id and title, then its other metadata, and the
              // four resource arrays are passed to addTracks in that order.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

              if (this.playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(trackTypesResId);
                this.playlistExpander.author = sourcePlaylist.author;
                this.playlistExpander.genre = sourcePlaylist.genre;
                this.playlistExpander.description = sourcePlaylist.description;
                this.playlistExpander.version = sourcePlaylist.version;
                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          // Cancellation is checked after build, because a CANCEL can cancel the expander while
          // addTracks is running.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving changes the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
            // and sends its own broadcast.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          } else {
            // Reached when resources were null or build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        String fileName = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      } else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827702_b9e47fa840.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
}
