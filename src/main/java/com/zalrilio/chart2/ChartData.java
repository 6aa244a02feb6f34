/*
 * Holds one price series as parallel arrays of times, closes, highs, lows and volumes, and serves
 * it through ChartSeries. When type is 0, getSeries returns two arrays (times and closes); for any
 * other type it returns all five. The static alignTime decides which bar time a new tick belongs
 * to for a timeframe. For daily, weekly and monthly bars it calls boundaryOffset to find where the
 * current bar ends. copy and clone build a new series over cloned arrays.
 */
package com.zalrilio.chart2;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public class ChartData implements Cloneable, ChartSeries {
    private String symbol;
    private String name;
    private int type;
    private String period;
    private double[] times;
    private double[] closes;
    private double[] highs;
    private double[] lows;
    private double[] volumes;
    /**
     * A value of -1 means no explicit precision has been set, and getDecimals then derives it from
     * the symbol.
     */
    private int decimals = -1;

    public ChartData(final String symbol, final String name, final int type, final String period, final double[] times, final double[] closes, final double[] highs, final double[] lows, final double[] volumes) {
        this.symbol = symbol;
        this.name = name;
        this.type = type;
        this.period = period;
        this.times = times;
        this.closes = closes;
        this.highs = highs;
        this.lows = lows;
        this.volumes = volumes;
    }

    // tf 1440 = daily, 32767 = weekly, 31 = monthly; other values are minutes
    public static long alignTime(final long lastTime, final int tf, final TimeZone timeZone, final long openTime, final long time) {
        // For tf 0 (tick) the first call, where lastTime <= 0, starts at the tick's own time;
        // after that lastTime is kept.
        if (tf != 0) {
            if (tf != 1440 && tf != 32767 && tf != 31) {
                final long tfMillis = tf * 60 * 1000;
                // The first intraday bar rounds time down to a multiple of tfMillis since the
                // epoch and adds one period. For example, tf 5 gives 300000 ms, so time 1000000
                // becomes 1000000 - 100000 + 300000 = 1200000.
                if (lastTime <= 0L) {
                    return time - time % tfMillis + tfMillis;
                }
                // The bar advances only when the tick is more than one full period past lastTime,
                // and then by exactly one period. With lastTime 1200000 and tf 5, time 1600000
                // gives 1500000. Otherwise the code falls through and returns lastTime.
                if (time > lastTime + tfMillis) {
                    return lastTime + tfMillis;
                }
            } else {
                if (lastTime <= 0L) {
                    // Calendar fields 1, 2, 5 and 7 are YEAR, MONTH, DAY_OF_MONTH and DAY_OF_WEEK.
                    // The tick's date is read in timeZone, and the start of the first bar is built
                    // in that same zone.
                    final Calendar local = Calendar.getInstance(timeZone);
                    local.setTimeInMillis(time);
                    final Calendar align = Calendar.getInstance(timeZone);
                    if (tf == 31) {
                        align.set(local.get(1), local.get(2), 1, 0, 0, 0);
                        return align.getTimeInMillis();
                    }
                    if (tf == 1440) {
                        align.set(local.get(1), local.get(2), local.get(5), 0, 0, 0);
                        return align.getTimeInMillis();
                    }
                    // Weekly bars start at midnight of the tick's day, moved back by DAY_OF_WEEK -
                    // 1 days. With SUNDAY = 1, a Wednesday (4) moves back 3 days to Sunday.
                    if (tf == 32767) {
                        align.set(local.get(1), local.get(2), local.get(5), 0, 0, 0);
                        align.add(5, 1 - align.get(7));
                        return align.getTimeInMillis();
                    }
                } else {
                    // Once a bar exists, a calendar bar rolls over only when both the tick time
                    // and openTime have reached the end computed from lastTime. The new bar then
                    // starts exactly at that boundary.
                    final long tfClose = boundaryOffset(lastTime, tf, timeZone);
                    if (time >= tfClose && openTime >= tfClose) {
                        return tfClose;
                    }
                }
            }
        } else if (lastTime <= 0L) {
            return time;
        }
        return lastTime;
    }

    /**
     * Adds one timeframe length to time: 1 day for tf 1440 and 7 days for tf 32767. For tf 31 it
     * adds the length of the month that time falls in, read in timeZone. Any other tf adds nothing
     * and returns time unchanged.
     */
    private static long boundaryOffset(final long time, final int tf, final TimeZone timeZone) {
        long minutes = 0L;
        if (tf == 1440) {
            minutes = 1440L;
        } else if (tf == 32767) {
            minutes = 7L * 1440L;
        } else if (tf == 31) {
            // Thirty days is kept for months 3, 5, 8 and 10 (April, June, September, November) and
            // whenever timeZone is null. For example, a time in January (month 0) adds 31 days.
            minutes = 30 * 1440;
            if (timeZone != null) {
                final Calendar c = Calendar.getInstance(timeZone);
                c.setTimeInMillis(time);
                switch (c.get(2)) {
                    case 1: {
                        // Every year divisible by 4 is treated as a leap year here.
                        minutes = ((c.get(1) % 4 == 0) ? 29 : 28) * 1440;
                        break;
                    }
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 9:
                    case 11: {
                        minutes = 31 * 1440;
                        break;
                    }
                }
            }
        }
        return time + minutes * 60L * 1000L;
    }

    /**
     * Clones each array, so editing the copy leaves this series untouched. decimals is not passed
     * on, so the copy starts at -1.
     */
    public ChartSeries copy() {
        return new ChartData(this.symbol, this.name, this.type, this.period, this.times.clone(), this.closes.clone(), this.highs.clone(), this.lows.clone(), this.volumes.clone());
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public int getDecimals() {
        // With no explicit value, a symbol containing JPY gets 2 decimals and any other symbol
        // gets 4, so USDJPY gives 2 and EURUSD gives 4.
        return (this.decimals >= 0) ? this.decimals : ((this.symbol.indexOf("JPY") < 0) ? 4 : 2);
    }

    @Override
    public double[][] getSeries() {
        return (this.type == 0) ? new double[][]{this.times, this.closes} : new double[][]{this.times, this.closes, this.highs, this.lows, this.volumes};
    }

    @Override
    public String getSymbol() {
        return this.symbol;
    }

    @Override
    public double[][] getSlice(final int index, final int count) {
        // count is an end index, not a length, so the slice covers index up to count - 1. For
        // example, getSlice(2, 5) copies 3 entries. A count below index throws
        // NegativeArraySizeException, and bounds past the arrays make System.arraycopy throw.
        final double[] is = new double[count - index];
        final double[] cs = new double[count - index];
        double[] hs = null;
        double[] ls = null;
        double[] vs = null;
        System.arraycopy(this.times, index, is, 0, count - index);
        System.arraycopy(this.closes, index, cs, 0, count - index);
        // The high, low and volume arrays are copied only for a positive type. A negative type
        // therefore returns five arrays, the last three of them null.
        if (this.type > 0) {
            hs = new double[count - index];
            ls = new double[count - index];
            vs = new double[count - index];
            System.arraycopy(this.highs, index, hs, 0, count - index);
            System.arraycopy(this.lows, index, ls, 0, count - index);
            System.arraycopy(this.volumes, index, vs, 0, count - index);
        }
        return (this.type == 0) ? new double[][]{is, cs} : new double[][]{is, cs, hs, ls, vs};
    }

    @Override
    public int getCount() {
        // The size follows the times array alone, and is 0 when times is null.
        return (this.times == null) ? 0 : this.times.length;
    }

    @Override
    public String getDescription() {
        // String.valueOf prints a null name as "null".
        return String.valueOf(this.name) + " (" + this.period + ", #" + this.times.length + ")";
    }

    @Override
    public void setDecimals(final int decimals) {
        this.decimals = decimals;
    }

    static {
        Logger.getLogger("ChartData");
    }
}
