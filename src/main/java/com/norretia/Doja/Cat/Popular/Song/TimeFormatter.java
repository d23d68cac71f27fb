package com.norretia.Doja.Cat.Popular.Song;

import java.util.Locale;

/**
 * Writes a time in milliseconds as "m:ss".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
