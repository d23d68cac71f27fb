package com.norretia.Doja.Cat.Popular.Song;

/**
 * What a Shoutcast server's status page says about a live stream.
 */
public class AudioResult {

    private static final AudioResult EMPTY = new AudioResult();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String title = "";

    /**
     * The song playing now, or "" when unknown.
     */
    public String streamTitle() {
        return title;
    }

    /**
     * The one result that stands for "nothing known"; callers compare with ==.
     */
    public static AudioResult empty() {
        return EMPTY;
    }
}
