package com.norretia.Doja.Cat.Popular.Song;

/**
 * What the audio cache knows of one track: its state, its file and whether that file is kept.
 */
public class CacheItem {

    /**
     * Where a track is in the cache and in the player.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * One shared instance. A change to its fields would be seen by every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean saved;
    public CacheState state = CacheState.NONE;
    /**
     * Empty, not null, when no file is cached.
     */
    public String cachedPath = "";
    public int size;

    static CacheItem empty() {
        return EMPTY;
    }
}
