package com.norretia.Doja.Cat.Popular.Song;

/**
 * Told when a track of the audio cache changes.
 */
public interface StatusListener {

    /**
     * status is the new state of the track named by fromUri.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
