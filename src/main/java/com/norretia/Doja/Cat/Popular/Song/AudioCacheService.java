/*
 * Keeps a table of downloaded audio items (an AudioCacheMap) for whichever cache file is current,
 * and passes the slow work to other services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads that belong
 * to a cache file other than the current one. Those services report back through local broadcasts.
 * Four inner receivers, registered in onCreate, turn those reports into item status changes,
 * pending-download bookkeeping and AudioCache broadcasts of their own. Maps are kept by cache
 * filename in a static table, so switching files can reuse a map already in memory. Each status
 * change stamps lastUpdateTime and each confirmed save stamps lastSaveTime, and comparing the two
 * decides whether a save is due. The service goes into the foreground for every queued download
 * and leaves it, saving first, once its counter of unfinished downloads drops to zero.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The same id is passed to startForeground and to the progress updates in
     * FileDownloaderReceiver, so progress replaces the foreground notification in place rather
     * than posting a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Name of the cache file whose map is held in cache. It stays empty until the first
     * setCurrentFile, and downloader reports are matched against it to decide whether they belong
     * to the current file.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting for a running save to end. The saver receiver loads it once any save
     * outcome arrives, and loadCache clears it when it starts loading that same file.
     */
    private String queuedFilename = "";

    /**
     * Wall-clock milliseconds of the last item status change or completed load. isModified
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Wall-clock milliseconds at which AudioCacheSaverReceiver last saw a SAVED report for the
     * file it was waiting on.
     */
    private long lastSaveTime;
    /**
     * Number of startForeground requests not yet matched by a finished, cancelled or failed
     * download. The receivers decrement it, clamp it at zero, and stop the foreground only when it
     * reaches zero.
     */
    private int foregroundCount;
    /**
     * Set in onCreate and used for every broadcast the service sends, so these intents reach only
     * receivers in this process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate fills it in
     * and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source URIs handed to FileDownloader or reported as downloading that have not finished yet.
     * The field is null whenever the set would be empty, and isQueued treats null as "nothing
     * pending".
     */
    private Set<String> pendingDownloads;

    /**
     * savingFilename and loadingFilename each name the cache file whose save or load is running,
     * or hold "" when none is. They stop a second request for the same file from starting and let
     * the receivers ignore reports about other files.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * When non-null, statusBroadcaster forwards every item status change to this listener after
     * sending the local broadcast.
     */
    private StatusListener statusListener;

    /**
     * Each call counts one more foreground request, so the receivers leave the foreground only
     * after the last download ends. Calling startForeground again with the same id just updates
     * the notification.
     */
    private void startForegroundWith(Notification notification) {
        this.foregroundCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Shared by every instance of the service and created on first put. ConcurrentHashMap accepts
     * no null keys or values, which is why putCacheMap screens out null names and removes on a
     * null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * The capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * With a map, stores it under the filename, replacing any earlier one. With null, removes the
     * entry. A null or empty filename changes nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been put yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Sets a "notfound_" flag for the file in the private preferences file "AudioCacheService".
     * mergeAndDeleteFile reads that flag and skips the file from then on. apply() writes to disk
     * in the background, but the in-memory preferences see the flag at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is first put into the shared table
     * under that name. No save starts while the same file is still being saved, because
     * savingFilename holds it until the saver receiver gets SAVED, CANCELLED or ERROR.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Given to every map this service adopts. It turns a map's file-deletion result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the "unable to delete" message with the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean isFileDeleted) {
            if (isFileDeleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, so fileDeleteListener already exists here.
     * statusBroadcaster is declared further down and is still null at this point, which is why
     * onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), this.fileDeleteListener);

    /**
     * When no map is registered under the name, an empty one is created, registered and handed to
     * the loader. When the loader's LOADED report for the current file arrives, this method runs
     * again with merging on and adopts whatever map is then registered under that name. Both
     * branches attach this service's listeners to the map they keep.
     */
    private void selectCache(String filename, boolean mergeLoadedCache) {
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
        if (audioCache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.fileDeleteListener);
            this.cache.statusListener = this.statusBroadcaster;
            putCacheMap(filename, this.cache);
            loadCache(filename);
        } else {
            audioCache.fileDeleteListener = this.fileDeleteListener;
            audioCache.statusListener = this.statusBroadcaster;
            // Folds the map being replaced into the one being selected, so items recorded before
            // the switch are carried over. This only happens when both exist and are distinct
            // objects.
            if (mergeLoadedCache && this.cache != null && audioCache != this.cache) {
                audioCache.mergeFrom(this.cache);
            }
            this.cache = audioCache;
        }
        // Updated only after loadCache has started. The loader receiver applies a LOADED report
        // only while the name still matches this field.
        this.currentFilename = filename;
    }

    private void saveCurrent(String filename) {
        saveCache(filename, this.cache);
    }

    /**
     * Saves only when a status change has happened since the last confirmed save. For example, an
     * update at 5000 ms after a save at 4000 ms triggers a save, but a save confirmed at 6000 ms
     * does not.
     */
    private void saveIfChanged() {
        if (isModified()) {
            saveCurrent(this.currentFilename);
        }
    }

    /**
     * Tells listeners the URI needed no download because its cached file already exists at toPath.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI", fromUri);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also used by AudioCacheUpdaterReceiver for downloads recorded in a cache file other than the
     * current one.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI", fromUri);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners can tell it apart from
     * broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename argument goes into the FILE extra. Callers here pass a source URI or a full
     * path, not a cache filename.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file, and after a merge-and-delete load has been
     * folded in.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI", fromUri);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or a load of a cache file was cancelled. FILENAME names that cache file.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when a status change is strictly newer than the last confirmed save. With both
     * still 0, as before any change, it is false.
     */
    private boolean isModified() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Built once and then reused. Later callers change the content text and progress on this
     * shared builder before each build. The channel id must match the channel created in onCreate
     * on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
                    android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set is created on demand. Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * The filename must be non-null, and an empty name is ignored. Choosing the file already
     * current does nothing. The first choice, made while currentFilename is empty, merges the
     * startup map into the selected one. Any later switch first saves the outgoing map and then
     * selects the new one without merging. When cache is null after onDestroy, the method goes
     * straight to selectCache.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // Keeps the outgoing map in the shared table under its own name, so switching back
                // later finds it in memory instead of loading it again.
                putCacheMap(this.currentFilename, this.cache);
                saveCurrent(this.currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then merges the current map into it, adopts the result as the current map, deletes that file
     * and flags it as not found. Files already flagged, and the current file, are skipped.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME", filename);
                intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A second request for a file that is already loading is dropped. loadingFilename is cleared
     * by the loader receiver on a LOADED report for the current file, and on CANCELLED and on
     * FILE_NOT_FOUND or ERROR reports that are not merge requests.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // Starting a load of the queued file counts as serving the queue, so the saver
            // receiver will not load it a second time.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * A plain download: it does not force a fresh fetch, does not autoplay and has no pending
     * intent to send afterwards.
     */
    public final boolean downloadFile(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * The checks run in order. An already pending URI returns true without starting a second
     * download, even when forceDownload is set. A missing map or an empty URI returns false. A
     * cached item whose file exists is set to READY, announced with ALREADY_IN_CACHE and returns
     * true. DownloadPrefs can then refuse with false. Only after all that does the service enter
     * the foreground and start FileDownloader.
     */
    public final boolean downloadWithOptions(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent startPlaying) {
        if (isQueued(fromUri)) {
            return true;
        }
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!forceDownload && this.cache.isCached(fromUri)) {
            String toPath = this.cache.getCachedPath(fromUri);
            // A cached entry whose file has disappeared from disk falls through and is downloaded
            // again.
            if (new File(toPath).exists()) {
                this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, toPath);
                return true;
            }
        }
        if (!DownloadPrefs.isAllowed()) {
            return false;
        }
        // The notification starts with empty text. The first PROGRESS report fills in the file
        // name and the progress bar.
        startForegroundWith(getNotificationBuilder().setContentText("").build());
        // Through statusBroadcaster, this status change also stamps lastUpdateTime, so the cache
        // counts as modified from here on.
        this.cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Makes sure the cache directory exists before any path inside it is used. mkdirs returns
        // false when the directory already exists, and that result is not checked.
        new File(this.cache.getCacheDirectory()).mkdirs();
        this.cache.setTempPath(fromUri, this.cache.createTempPath(fromUri));
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI", fromUri);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH", this.cache.getCachedPath(fromUri));
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY", autoplay);
        // FileDownloader echoes this name back in its reports. FileDownloaderReceiver compares it
        // with currentFilename to tell whether the download belongs to the cache that is current
        // when the report arrives.
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TIMESTAMP", System.currentTimeMillis());
        if (startPlaying != null) {
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY_INTENT", startPlaying);
        }
        // OVERWRITE is sent as false and text/html is listed as an unacceptable MIME type.
        // FileDownloader acts on both.
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.norretia.Doja.Cat.Popular.Song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Recorded after the downloader has been started. A later DOWNLOADING report adds the same
        // URI again, which has no effect on the set.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Acts only on items still QUEUED or DOWNLOADING. Nothing changes here: the CANCELLED report
     * from FileDownloader later sets the status, frees the pending entry and gives back the
     * foreground slot.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cache.getItemStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI", fromUri);
                intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, before the file has actually been deleted. The
     * outcome arrives later as a DELETED or ERROR broadcast. An empty cached path also returns
     * true, with nothing changed.
     */
    public final boolean deleteCacheFile(String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!DownloadPrefs.isAllowed() || !this.cache.isCached(fromUri)) {
            return false;
        }
        String path = this.cache.getCachedPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The deletion runs through FileDeleteTask, and the callback uses fromUri and
                // path, which are captured as effectively final values.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            AudioCacheService.this.cache.setItemSaved(fromUri, false);
                            AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(fromUri,
                                AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the item is reset right away and no DELETED
                // broadcast is sent.
                this.cache.setItemSaved(fromUri, false);
                this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * This and the delegating methods that follow pass the call to the current map. Once onDestroy
     * has set cache to null, they return neutral values instead: an empty item, false, "", or no
     * action.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (this.cache != null) {
            return this.cache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (this.cache != null) {
            return this.cache.containsItem(fromUri);
        }
        return false;
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setItemStatus(fromUri, status);
        }
    }

    public final boolean isCached(String fromUri) {
        if (this.cache != null) {
            return this.cache.isCached(fromUri);
        }
        return false;
    }

    public final String getCachedPath(String fromUri) {
        if (this.cache != null) {
            return this.cache.getCachedPath(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    public final String getTempPath(String fromUri) {
        if (this.cache != null) {
            return this.cache.getTempPath(fromUri);
        }
        return "";
    }

    public final void setItemSaved(String fromUri, boolean isSaved) {
        if (this.cache != null) {
            this.cache.setItemSaved(fromUri, isSaved);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (this.cache != null) {
            this.cache.setItemSize(fromUri, size);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * Reports whether the URI is still waiting in pendingDownloads. A null set or a null URI gives
     * false.
     */
    final boolean isQueued(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Every item status change in the adopted map passes through here. It stamps lastUpdateTime,
     * which marks the cache as unsaved, broadcasts STATUS_CHANGE with the enum's name and the URI,
     * and then tells the external listener, if one is set.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.STATUS", status.name());
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Each bind gets a fresh ServiceBinder that wraps this instance. Returning true from onUnbind
     * makes the framework call onRebind for later binds instead of onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // localBroadcastManager is obtained first because every later step, including any
        // broadcast from a status change, depends on it.
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one uses low importance, with
        // no badge, lights or vibration, and with VISIBILITY_SECRET it is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally gives cache a map already. It is replaced when it is null
        // or the shared emptyCache instance, so the service never attaches its listeners to that
        // shared object.
        if (this.cache == null || this.cache == AudioCacheMap.emptyCache) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.fileDeleteListener);
        }
        // The listener is attached before any receiver is registered, so every status change from
        // here on is broadcast and marks the cache as modified.
        this.cache.statusListener = this.statusBroadcaster;
        // One filter per helper service. Each helper's result actions are routed to the matching
        // inner receiver. All filters require CATEGORY_DEFAULT, which every broadcast in this
        // service also adds.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Registration resets the save guard so that no leftover name can block the first
                // save.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so late helper reports can no longer reach the service
     * while it shuts down.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // A pending change is saved while cache is still set. The saver runs as its own service
        // and is started with this context.
        saveIfChanged();
        if (this.cache != null) {
            // The listeners are detached because the map can stay in the static table after this
            // instance is gone, and it must not call back into a destroyed service.
            this.cache.statusListener = null;
            this.cache.fileDeleteListener = null;
        }
        // After this, the delegating methods return their neutral defaults.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is used without a null check. START_NOT_STICKY below means the system does
        // not recreate the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
            // When FILENAME is empty or missing, the save targets the current cache file.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when isModified is true. Without it,
            // the save always happens.
            if (!intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCurrent(filename);
            }
        } else if (action.equals("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.DOWNLOAD")) {
            // The command's OVERWRITE extra becomes downloadWithOptions' forceDownload, which
            // skips the already-cached shortcut.
            downloadWithOptions(intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI"),
                    intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.DELETE")) {
            deleteCacheFile(intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles reports from AudioCacheUpdater, which records finished downloads in cache files that
     * are not current. KEY carries the source URI and PATH the saved file. On SAVED, the autoplay
     * intent is sent and DOWNLOADED is broadcast. For a URI still pending, the entry is also
     * removed and one foreground slot is given back. CANCELLED and ERROR only do that release.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PendingIntent autoplayIntent;
            String savedFilename;
            String savedPath;
            if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                savedFilename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.KEY");
                if (savedFilename != null && savedFilename.length() > 0) {
                    savedPath = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.PATH");
                    if (intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY", false)
                            && (autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY_INTENT")) != null) {
                        try {
                            // A cancelled PendingIntent throws CanceledException, which is
                            // ignored, so a dead autoplay target does not stop the rest of the
                            // handling.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    if (AudioCacheService.this.isQueued(savedFilename)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(savedFilename);
                            // The set is collapsed back to null when it becomes empty, keeping the
                            // rule that null means "nothing pending".
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(savedFilename, savedPath);
                        AudioCacheService.this.foregroundCount--;
                        // Clamping at zero keeps extra reports from driving the count negative.
                        // The last release saves any change and then removes the foreground
                        // notification.
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    // A URI that was not pending still gets its DOWNLOADED broadcast but does not
                    // touch the foreground count.
                    AudioCacheService.this.broadcastDownloaded(savedFilename, savedPath);
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                savedFilename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.KEY");
                if (savedFilename != null && savedFilename.length() > 0 && AudioCacheService.this.isQueued(savedFilename)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(savedFilename);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                savedFilename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.KEY");
                if (savedFilename != null && savedFilename.length() > 0 && AudioCacheService.this.isQueued(savedFilename)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(savedFilename);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader reports. isCurrent is true when the report's cache filename equals
     * the current one. A report changes the current map only when isCurrent is true or the map
     * already holds the URI. Only current or pending downloads give back a foreground slot.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean cancelled;
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    // A download that is running is recorded as pending here too, so a later
                    // DOWNLOADED, CANCELLED or ERROR report gives back its foreground slot.
                    if (isCurrent || AudioCacheService.this.cache.containsItem(filename)) {
                        String toPath = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH");
                        AudioCacheService.this.cache.setItemStatus(filename, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(filename);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI", filename);
                        downloadingIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.containsItem(filename)) {
                        String toPath = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH");
                        // The saved flag is set before the status change to DOWNLOADED.
                        AudioCacheService.this.cache.setItemSaved(filename, true);
                        AudioCacheService.this.cache.setItemStatus(filename, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Here cancelled means the download holds a foreground slot: it is current
                        // or still pending. It must be computed before the pending entry is
                        // removed below, or isQueued would always be false.
                        if (isCurrent || AudioCacheService.this.isQueued(filename)) {
                            cancelled = true;
                        } else {
                            cancelled = false;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filename);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(filename, toPath);
                        if (cancelled) {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download whose cache file is not current is passed on to AudioCacheUpdater
                    // to be recorded in that file. This happens even when the current map also
                    // holds the URI. When the report has no cache filename, no URI or no path,
                    // nothing is passed on.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so that file is updated separately
                        String toPath = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && filename != null && !filename.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra is copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, and then the cache name, KEY and PATH that the
                                // updater reads are set.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            setDownloadedIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.KEY", filename);
                            setDownloadedIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Shows only the last part of TO_PATH. For "/data/cache/a.mp3", the last '/' is at
            // index 11, so "a.mp3" is shown. A backslash is looked for only when the path has no
            // '/', and a null path shows "".
            if ("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.containsItem(filename)) {
                        String filenameToDisplay;
                        long progressBytes = intent.getLongExtra("com.norretia.Doja.Cat.Popular.Song.extra.PROGRESS_BYTES", 0L);
                        // Both byte counts are narrowed to int for setProgress, so a value above
                        // Integer.MAX_VALUE wraps around. A missing extra counts as 0.
                        int totalBytes = (int) intent.getLongExtra("com.norretia.Doja.Cat.Popular.Song.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.TO_PATH");
                        if (toPath != null) {
                            filenameToDisplay = toPath;
                            int slashIndex = filenameToDisplay.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = filenameToDisplay.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                filenameToDisplay = filenameToDisplay.substring(slashIndex + 1);
                            }
                        } else {
                            filenameToDisplay = "";
                        }
                        // Posting with NOTIFICATION_ID updates the foreground notification that
                        // startForegroundWith showed.
                        AudioCacheService.this.notificationManager.notify(NOTIFICATION_ID,
                                AudioCacheService.this.getNotificationBuilder().setContentText(filenameToDisplay).setProgress(totalBytes, (int) progressBytes, false).build());
                        return;
                    }
                    return;
                }
                return;
            }
            // Marks the item CANCELLED. When the download is current or pending, its pending entry
            // and foreground slot are released as well.
            if ("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.containsItem(filename)) {
                        AudioCacheService.this.cache.setItemStatus(filename, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isQueued(filename)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(filename);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            String errorFilename;
            if ("com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.ERROR".equals(action)) {
                errorFilename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI");
                if (errorFilename != null && errorFilename.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.containsItem(errorFilename)) {
                        AudioCacheService.this.cache.setItemStatus(errorFilename, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.ERROR_MESSAGE");
                        // Without a message, a generic ERROR is sent. With a message, the message
                        // is put in the FILE extra of the ERROR broadcast, not in ERROR_MESSAGE.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILE", errorMessage);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        // As in the DOWNLOADED branch, only a current or pending download gives
                        // back its pending entry and foreground slot.
                        if (isCurrent || AudioCacheService.this.isQueued(errorFilename)) {
                            cancelled = true;
                        } else {
                            cancelled = false;
                        }
                        if (cancelled) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(errorFilename);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the file named in savingFilename. SAVED stamps lastSaveTime, which makes
     * isModified false until the next change, and re-broadcasts the save. CANCELLED and ERROR
     * broadcast their outcome instead. All three clear the guard and then start any load queued
     * behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameToLoad;
            if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.norretia.Doja.Cat.Popular.Song.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    // A load queued behind the save starts only now, once the save has finished or
                    // failed.
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        filenameToLoad = AudioCacheService.this.queuedFilename;
                        AudioCacheService.this.queuedFilename = "";
                        AudioCacheService.this.loadCache(filenameToLoad);
                    }
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        filenameToLoad = AudioCacheService.this.queuedFilename;
                        AudioCacheService.this.queuedFilename = "";
                        AudioCacheService.this.loadCache(filenameToLoad);
                    }
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        filenameToLoad = AudioCacheService.this.queuedFilename;
                        AudioCacheService.this.queuedFilename = "";
                        AudioCacheService.this.loadCache(filenameToLoad);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader reports. A LOADED report with MERGE_AND_DELETE set merges the
     * current map into the other file's map, adopts the result and removes that file. A plain
     * LOADED report is applied only when it names the current file. CANCELLED, FILE_NOT_FOUND and
     * ERROR for a plain load are broadcast only when they match loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameToDelete;
            if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.MERGE_AND_DELETE", false)) {
                        boolean filenameFound = false;
                        // The current file is never merged into itself. If no map is registered
                        // under the loaded name, nothing is merged, deleted or broadcast.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
                            if (audioCache != null) {
                                audioCache.fileDeleteListener = AudioCacheService.this.fileDeleteListener;
                                audioCache.statusListener = AudioCacheService.this.statusBroadcaster;
                                // The map in use is folded into the loaded one only when it exists
                                // and is a different object.
                                if (!(audioCache == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                    audioCache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = audioCache;
                                // The loaded map is registered under the current filename, since
                                // it now serves as the current cache.
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                filenameToDelete = filename;
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The file is deleted in the background,
                                // and only a failure is broadcast.
                                File file = AudioCacheService.this.getFileStreamPath(filenameToDelete);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            if (!success) {
                                                AudioCacheService.this.broadcastErrorMessage(fullPath,
                                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, fullPath));
                                            }
                                        }
                                    }).execute(fullPath);
                                }
                                // The merged file is flagged as not found and dropped from the
                                // shared table, so mergeAndDeleteFile will not load it again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filenameToDelete);
                                if (filenameToDelete.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filenameToDelete);
                                }
                                filenameFound = true;
                            }
                        }
                        if (filenameFound) {
                            // The merged contents have not been written yet, so they are stamped
                            // as a change for the next save.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Adopts the registered map, merging in the placeholder map that
                        // selectCache created when the load started.
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        // A completed load counts as a change, so the next saveIfChanged or
                        // ONLY_IF_CHANGED save writes the cache.
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(audioCacheFilename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filenameToLoad = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
                // For a merge request, a missing file is just flagged so mergeAndDeleteFile skips
                // it from now on. For a plain load of the file being loaded, a generic error is
                // broadcast and the empty placeholder map stays in use.
                if (intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filenameToLoad);
                } else if (filenameToLoad != null && filenameToLoad.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filenameToDelete = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.FILENAME");
                // Errors on merge requests produce no broadcast. Only a plain load that matches
                // loadingFilename reports ERROR and clears the guard.
                if (!intent.getBooleanExtra("com.norretia.Doja.Cat.Popular.Song.extra.MERGE_AND_DELETE", false)) {
                    if (filenameToDelete != null && filenameToDelete.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }
}
