package com.norretia.Doja.Cat.Popular.Song;

/**
 * How tracks are played: streamed by the app's own player.
 */
public enum PlayerType {
    /**
     * The only value, so every player is of the stream kind.
     */
    STREAM
}
