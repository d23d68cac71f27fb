package com.norretia.Doja.Cat.Popular.Song;

/**
 * Where a PlaylistManager is with its playlist; kept in its shared preferences as STATUS.
 */
public enum PlaylistStatus {
    /**
     * Tests compare these names as strings in STATUS extras, so keep them unchanged.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
