/*
 * Refers to the same array object as SimplifiedChineseDefaultTable.rows, not a copy.
 */
package com.zalrilio.localization;

/**
 * Simplified Chinese texts for this platform variant: the same rows as SimplifiedChineseDefaultTable.
 */
public class SimplifiedChinesePlainTable {
  static String[][] rows = SimplifiedChineseDefaultTable.rows;
}
