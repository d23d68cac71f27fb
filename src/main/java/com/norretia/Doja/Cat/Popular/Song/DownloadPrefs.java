package com.norretia.Doja.Cat.Popular.Song;

/**
 * The app's download settings, fixed when the app is built.
 */
public class DownloadPrefs {

    /**
     * Whether tracks may be downloaded into the audio cache and deleted from it.
     */
    static boolean isAllowed() {
        // Always true, so every check of this setting passes. The same holds for the two settings
        // below.
        return true;
    }

    /**
     * Whether downloaded tracks are kept; when not, cached tracks no longer count as saved.
     */
    static boolean isSavingEnabled() {
        return true;
    }

    /**
     * Whether tracks queued for download are downloaded when the cache is next checked.
     */
    static boolean isQueueDownloadEnabled() {
        return true;
    }
}
