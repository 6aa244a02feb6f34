/*
 * Refers to the same array object as TraditionalChineseDefaultTable.rows, not a copy.
 */
package com.zalrilio.localization;

/**
 * Traditional Chinese texts for this platform variant: the same rows as TraditionalChineseDefaultTable.
 */
public class TraditionalChineseFullTable {
  static String[][] rows = TraditionalChineseDefaultTable.rows;
}
