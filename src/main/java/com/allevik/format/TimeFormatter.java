/*
 * Converts between millisecond positions, whole-second percentages and clock strings for a media
 * timeline.
 */
package com.allevik.format;

public class TimeFormatter {
    // Position in whole seconds (as milliseconds) at the given percent of maxTime.
    public int scaleByPercent(int percent, int maxTime) {
        // maxTime is cut to whole seconds before scaling, so 50 percent of 125400 ms gives 62 and
        // returns 62000.
        int m = (int) (percent / 100.0 * (maxTime / 1000));
        return m * 1000;
    }

    public int percentage(long currentTime, long maxTime) {
        int tmax = (int) (maxTime / 1000);
        int tcurrent = (int) (currentTime / 1000);
        // Both times are cut to whole seconds first, so 59999 of 120000 ms gives 59/120, which is
        // 49.
        Double percentage = (((double) tcurrent / (double) tmax) * 100);
        return percentage.intValue();
    }

    public String formatDuration(long duration) {
        int hours = (int) (duration / 3600000);
        int minutes = (int) (duration - hours * 3600000L) / 60000;
        int seconds = (int) (duration - hours * 3600000L - minutes * 60000) / 1000;
        String time = "";
        if (hours > 0) time += hours + ":";
        // Hours appear only when nonzero, and minutes are not padded, so 3725000 ms gives
        // "1:2:05".
        time = time + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        return time;
    }
}
