/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by
 * intents whose actions are built from PREFIX. LOAD, EXPAND and SAVE each set a PlaylistStatus,
 * kept in a volatile field and also committed to private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any ContextWrapper. Results go out
 * as local broadcasts carrying the filename, the playlist id or the status name. Loaded and
 * expanded playlists become the static currentPlaylist, which EXPAND and SAVE then read as their
 * input. A CANCEL intent is seen in onStartCommand before it is queued and sets flags that the
 * worker checks after loading or expanding.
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

public class Audioplayer_1593772797_9708fd6f82_PlaylistManager extends IntentService {
	
	/**
	 * Created in onCreate, before any intent is handled; every broadcast helper sends through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared with callers of setCurrentPlaylist and getCurrentPlaylist;
	 * broadcastLoaded and broadcastExpanded replace it, and EXPAND and SAVE use it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; broadcastNotLoaded
	 * and broadcastError send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and read by the LOAD and EXPAND handling on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the operation in progress so that onStartCommand and onDestroy can cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static final String PREFIX = "com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82";
	private static final String MANAGER = "com.norretia.Doja.Cat.Popular.Song.PlaylistManager";
	private static final String PREFS_NAME = PREFIX + ".PlaylistManager";
	/**
	 * Default maximum age of 86,400,000 ms, used when a LOAD intent has no MAX_AGE_MILLISECS
	 * extra.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final String LOAD = PREFIX + ".PlaylistManager" + ".action.LOAD";
	private static final String EXPAND = PREFIX + ".PlaylistManager" + ".action.EXPAND";
	private static final String SAVE = PREFIX + ".PlaylistManager" + ".action.SAVE";
	private static final String CANCEL = PREFIX + ".PlaylistManager" + ".action.CANCEL";
	/**
	 * Extra keys are built on MANAGER, while actions and broadcasts are built on PREFIX; senders
	 * and receivers must use these same constants.
	 */
	private static final String FILENAME = MANAGER + ".extra.FILENAME";
	private static final String STATUS_KEY = "STATUS";
	private static final String STATUS_EXTRA = MANAGER + ".extra.STATUS";
	private static final String PLAYLIST_ID = MANAGER + ".extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = MANAGER + ".extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = MANAGER + ".extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = MANAGER + ".extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = MANAGER + ".extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = MANAGER + ".extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = MANAGER + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Package-visible so that receivers in this package can register for these actions.
	 */
	static final String PLAYLIST_LOADED = PREFIX + ".PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = PREFIX + ".PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = PREFIX + ".PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = PREFIX + ".PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
	static final String ERROR = PREFIX + ".PlaylistManager" + ".broadcast.ERROR";
	
	public Audioplayer_1593772797_9708fd6f82_PlaylistManager() {
		super("Audioplayer_1593772797_9708fd6f82_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1593772797_9708fd6f82_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age, so the one-day default
		// applies only to intents built elsewhere.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and its age fits;
	 * otherwise null. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves the caller's
	 * LOADING status in place when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				// Taken before the read, so the age is measured from the start of loading: a
				// timestamp 1,000 ms before now passes with a one-day limit but is STALE with a
				// 500 ms limit, and a timestamp later than now fails any positive limit.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsed = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis <= 0L || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// Returning from inside the try means the setStatus below runs only after one of
				// the exceptions.
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

		/**
		 * Read from the persisted status, so these report the last status written by any instance,
		 * even after the service has stopped; EXPANDING counts as loading and as saving.
		 */
		static boolean isExpanding(ContextWrapper contextWrapper) {
			PlaylistStatus status = readStatus(contextWrapper);
			return status == PlaylistStatus.EXPANDING;
		}

		static boolean isLoading(ContextWrapper contextWrapper) {
			PlaylistStatus status = readStatus(contextWrapper);
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
		
		static boolean isSaving(ContextWrapper contextWrapper) {
			PlaylistStatus status = readStatus(contextWrapper);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

		static void setCurrentPlaylist(Playlist currentPlaylist) {
			Audioplayer_1593772797_9708fd6f82_PlaylistManager.currentPlaylist = currentPlaylist;
		}

		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}

		public static String getPrefix() {
			// The shared prefix of every action and broadcast name, ending with a dot.
			return PREFIX + ".PlaylistManager" + ".";
		}

		@Override
		public void onCreate() {
			super.onCreate();
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy() {
			// While the status is SAVING the loader is left running; otherwise a read or write in
			// progress is marked CANCELLED.
			if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				String action = intent.getAction();
				if (CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(FILENAME);
					Playlist playlist = null;
					long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DAY);
					// A null or empty filename gives ERROR_LOADING and an error broadcast with no
					// filename extra when it is null.
					if (filename != null && !"".equals(filename)) {
						playlist = loadPlaylist(filename, maxAgeMillis);
						// Cancellation is checked after loading and wins over a loaded playlist;
						// the expander checked here is whatever an earlier EXPAND left behind.
						if (cancelled
								|| (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// Reached with STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
							// loader failed, and that status goes out with the broadcast.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else if (EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// A snapshot, so a change to currentPlaylist during expansion does not affect
					// this run.
					Playlist input = currentPlaylist;
					if (input != null) {
						String playlistId = input.id;
						Playlist expandedPlaylist = null;
						// Missing resource ids default to 0 and are passed to getStringArray
						// unchanged.
						int filesRes = intent.getIntExtra(FILES_RES_ID, 0);
						int titlesRes = intent.getIntExtra(TITLES_RES_ID, 0);
						int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
						int trackTypeRes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(FILENAME);
						boolean saveAfterExpanding = false;
						// A null filename also passes this check; savePlaylist then reports
						// ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
						}
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, input.id);
						} else if (input != null) {
							Resources r = getResources();
							if (r != null) {
								// The expander copies id, title, description, genre, author and
								// version from the input and takes the four string arrays as
								// parallel track data.
								expander = new Playlist.PlaylistExpander(input.id, input.title);
								if (expander != null) {
									String[] files = r.getStringArray(filesRes);
									String[] titles = r.getStringArray(titlesRes);
									String[] descriptions = r.getStringArray(descriptionsRes);
									String[] trackTypes = r.getStringArray(trackTypeRes);
									expander.description = input.description;
									expander.genre = input.genre;
									expander.author = input.author;
									expander.version = input.version;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then broadcastExpanded makes the result
							// currentPlaylist, and an optional save follows, so the final status
							// can be SAVED or ERROR_SAVING rather than EXPANDED.
							AudioService.playlistExpanded(expandedPlaylist);
							broadcastExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(FILENAME);
					// Saves whatever currentPlaylist holds now; a null playlist ends as
					// ERROR_SAVING.
					savePlaylist(currentPlaylist, filename);
				} else if (CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		}

		private void savePlaylist(Playlist playlist, String filename) {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Kept in loader so that a CANCEL intent can mark the write cancelled; onDestroy
				// leaves it alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				} else {
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

		/**
		 * UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
		 * string is not a PlaylistStatus name.
		 */
		static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
			PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains(STATUS_KEY)) {
				String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				readStatus = PlaylistStatus.valueOf(status);
			}
			return readStatus;
		}

		/**
		 * The field and the preference are both updated, and commit writes synchronously, so
		 * readStatus elsewhere sees the new value once this returns.
		 */
		private void setStatus(PlaylistStatus newStatus) {
			status = newStatus;
			putStatus(STATUS_KEY, newStatus);
		}

		private void putStatus(String key, PlaylistStatus newStatus) {
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putString(key, newStatus.name());
					edit.commit();
				}
			}
		}

		private void broadcastLoaded(String filename, Playlist playlist) {
			if (playlist != null) {
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending, so a receiver that calls getCurrentPlaylist sees the new
				// playlist.
				currentPlaylist = playlist;
				intent.putExtra(FILENAME, filename);
				intent.putExtra(PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intent);
			}
		}

		private void broadcastNotLoaded(String filename) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
			intent.putExtra(STATUS_EXTRA, status.name());
			intent.putExtra(FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}

		private void broadcastExpanded(Playlist newPlaylist) {
			if (newPlaylist != null) {
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				intent.putExtra(PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(intent);
			}
		}

		private void broadcastSaved(String filename) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}

		private void broadcastError(String filename, String playlistId) {
			Intent intent = new Intent();
			intent.setAction(ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(STATUS_EXTRA, status.name());
			// Filename and playlist id are added only when non-null, so receivers must treat both
			// extras as optional.
			if (filename != null) {
				intent.putExtra(FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(intent);
		}

}
