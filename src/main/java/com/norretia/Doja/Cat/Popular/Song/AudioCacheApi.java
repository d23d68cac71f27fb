/*
 * Declares what a player screen can ask of the audio cache service for a track uri: starting a
 * download (optionally forced, autoplayed or followed by a PendingIntent) or cancelling it,
 * reading or changing the track's cache entry, and finding or deleting its cached file.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.PendingIntent;

/**
 * What the player screens ask of the audio cache service.
 */
public interface AudioCacheApi {

    void setCurrentFile(String filename);

    void mergeAndDeleteFile(String filename);

    boolean downloadFile(String fromUri);

    boolean downloadWithOptions(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent startPlaying);

    void cancelDownload(String fromUri);

    boolean deleteCacheFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemSaved(String fromUri, boolean isSaved);

    void setItemSize(String fromUri, int size);

    String getCachedPath(String fromUri);
}
