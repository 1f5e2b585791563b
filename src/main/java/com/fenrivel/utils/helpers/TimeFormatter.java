package com.fenrivel.utils.helpers;

import java.util.Locale;

/** Formats a length of time for display. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Whole minutes and seconds, "m:ss" (75000 ms gives "1:15"). */
    public static String format(long millis) {
        // Integer division drops the leftover milliseconds, so 75999 gives "1:15". Minutes are not
        // capped at 59.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
