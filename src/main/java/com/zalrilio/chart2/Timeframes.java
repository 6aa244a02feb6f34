/*
 * Defines the table of timeframe codes and labels that TimeframeLookup reads. Initializing the
 * interface builds a CharsetConfig from UTF-8 and US-ASCII.
 */
package com.zalrilio.chart2;

import com.zalrilio.i.tagged.CharsetConfig;

import java.nio.charset.Charset;

public interface Timeframes {
  /**
   * The CharsetConfig is created as a side effect when this constant is initialized; this
   * interface keeps no reference to it.
   */
  public static final boolean initialized = initialize();
  
  static boolean initialize() {
    new CharsetConfig(Charset.forName("UTF-8"), Charset.forName("US-ASCII"));
    return true;
  }
  
  public static interface Intervals {
    /**
     * Each row is {code, label}. ChartData.alignTime treats 1440, 32767 and 31 as daily, weekly
     * and monthly, 0 as tick, and the other codes as minutes.
     */
    static final String[][] intervals = { 
        { "0", "Tick" }, 
        { "1", "1 Minute" }, 
        { "5", "5 Minutes" }, 
        { "15", "15 Minutes" }, 
        { "30", "30 Minutes" }, 
        { "60", "1 Hour" }, 
        { "240", "4 Hour" }, 
        { "1440", "Daily" }, 
        { "32767", "Weekly" }, 
        { "31", "Monthly" } };
  }
}
