/*
 * Records a finished download for a cache file name and a track key. It takes the map
 * AudioCacheService holds for that file, or else reads the map from disk, or else starts an empty
 * one of the default size. It then marks the track downloaded and saved and writes the map back.
 * It runs as a foreground service meanwhile and reports SAVED or ERROR by a local broadcast that
 * carries the request's extras.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the track KEY downloaded and saved in the audio cache file AUDIO_CACHE_FILENAME,
 * one that is not the current one, and writes that file. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.norretia.Doja.Cat.Popular.Song.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called for every start request before IntentService queues the intent for
        // onHandleIntent.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped, with no broadcast at all.
        if (!"com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // The in-memory map comes first, and the file is read only when the service holds
            // none.
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the track goes into a new empty map of the
                    // default size, which is then written under this name.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.setItemSaved(key, true);
            cacheMap.writeTo(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Any failure while reading, marking or writing yields ERROR.
            result = "ERROR";
        }
        Intent done = new Intent("com.norretia.Doja.Cat.Popular.Song.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras lets a receiver match the reply to its file name and
        // key.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
