package com.norretia.Doja.Cat.Popular.Song;

/**
 * Receives the tags of a track for the track info dialog.
 */
public interface DialogListener {

    /**
     * Called on the main thread with the track's tags, or null when they cannot be read.
     */
    void onTrackInfo(TrackInfo info);
}
