/*
 * Pins down how TimeFormatter drops sub-second milliseconds when it scales times, computes
 * percents and builds unpadded-minute labels.
 */
package com.sellerex.naats;

import com.allevik.format.TimeFormatter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeFormatterTest {

    private final TimeFormatter formatter = new TimeFormatter();

    @Test
    public void aPercentOfTheTrackIsWholeSeconds() {
        // Half of 125900 is 62950, so the expected 62000 shows that the part below a whole second
        // is dropped.
        assertEquals(62000, formatter.scaleByPercent(50, 125900));
    }

    @Test
    public void thePercentPlayedCountsWholeSeconds() {
        assertEquals(25, formatter.percentage(30999, 120000));
        assertEquals(0, formatter.percentage(0, 500));
        // A position past the end, 200 percent here, gives Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, formatter.percentage(1000, 500));
    }

    @Test
    public void durationsShowMinutesAndPaddedSeconds() {
        assertEquals("6:29", formatter.formatDuration(389000));
        // 5999 ms shows as 0:05, so leftover milliseconds are cut, not rounded.
        assertEquals("0:05", formatter.formatDuration(5999));
        // 3725000 ms is 1 h 2 min 5 s, and only the seconds get a leading zero.
        assertEquals("1:2:05", formatter.formatDuration(3725000));
    }
}
