/*
 * Holds process-wide static settings: an Android Context that callers set and read, and a fixed
 * default period of 10.
 */
package com.zalrilio.chart.indicator;

import android.content.Context;

public final class ChartSettings {
    private static Context context;
    private static int defaultPeriod = 10;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static int getDefaultPeriod() {
        return defaultPeriod;
    }

}
