/*
 * Turns a timeframe code such as "1440" into its label ("Daily") by a linear scan of Intervals,
 * and returns null when no code matches.
 */
package com.zalrilio.chart2;

public class TimeframeLookup implements Timeframes {
    public static String findLabel(final String token) {
        for (int i = 0; i < Intervals.intervals.length; ++i) {
            if (token.equals(Intervals.intervals[i][0])) {
                return Intervals.intervals[i][1];
            }
        }
        return null;
    }
}
