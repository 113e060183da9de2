package com.wellatix.lagu.anak.TK;

import java.util.Locale;

/**
 * Formats a player time for the time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds: 65000 gives "1:05". A negative time gives "0:00".
     */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
