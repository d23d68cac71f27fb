package com.norretia.Doja.Cat.Popular.Song;

/**
 * The tags of a track file: artist, album and year (null when the file has none).
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
