package com.mivorio.dev800077.app907749;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", for example 75000 as "1:15".
 */
final class TimeFormat {

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
