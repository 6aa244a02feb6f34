/*
 * Refers to the same array object as EnglishDefaultTable.rows, not a copy.
 */
package com.zalrilio.localization;

/**
 * English texts for this platform variant: the same rows as EnglishDefaultTable.
 */
public class EnglishPlainTable {
  static String[][] rows = EnglishDefaultTable.rows;
}
