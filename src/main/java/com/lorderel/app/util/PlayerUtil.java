/*
 * Converts between playback positions in milliseconds, time text, and progress values from 0 to
 * 100. The methods are pure and keep no state.
 */
package com.lorderel.app.util;

import java.util.Locale;

public class PlayerUtil {

    /**
     * Time text of a position: "m:ss", or "h:mm:ss" from one hour on. 0 gives "0:00".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        // Milliseconds are truncated to whole seconds: 3,725,400 gives 3725 s, which is 1 h, 2 min
        // and 5 s, so "1:02:05"; 65,000 gives "1:05".
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Played share of the track, 0 to 100. A total of 0 (no source yet) gives 0.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        // The result rounds down: 30,000 of 120,000 gives 25, and 59,999 of 120,000 gives 49.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * Position in milliseconds for a progress of 0 to 100.
     */
    public static int progressToTimer(int progress, int totalDuration) {
        // The long product avoids int overflow: 100 × 30,000,000 ms is 3,000,000,000, above
        // Integer.MAX_VALUE. A progress of 50 on 240,000 ms gives 120,000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
