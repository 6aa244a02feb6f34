/*
 * Loads a language's string table into key-to-text maps and translates keys, filling in optional
 * %1 to %4 values. setLanguage picks a table from the language code and the mode flags. load then
 * fills the per-instance maps and copies them into a static cache, which the static lookup reads.
 * translateWithPlaceholders splits keys that hold [[ ]] segments and passes each piece through
 * substitute, which falls back to the key itself. Mode setters only store flags, and a changed
 * flag takes effect at the next setLanguage call.
 */
package com.zalrilio.localization;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Localizer {
  private static Logger logger = Logger.getLogger("RS");

  /**
   * Shared by every instance, and each load replaces its whole contents, so lookup returns text
   * from the table loaded most recently by any instance.
   */
  private static HashMap<String, String> cache = new HashMap<>();

  private HashMap<String, String> resources;
  /**
   * Maps the table text back to its key; when two rows share a text, the key of the later row is
   * kept.
   */
  private HashMap<String, String> reverseResources;

  /**
   * Read by selectTable and resolveOverride only while a table loads; changing a flag does not
   * reload the maps.
   */
  private boolean defaultVariant = false;
  private boolean legacyMode = false;
  private boolean valueSelectMode = false;
  private boolean compactMode = false;
  private boolean currencyMode = false;
  private boolean productMode = false;
  private boolean valueMode = false;
  private boolean condensedMode = false;
  private boolean extendedMode = false;
  private boolean fullMode = false;
  private boolean lightMode = false;
  private boolean plainMode = false;

  private String englishText = "English";
  private String traditionalChineseText = "Traditional Chinese";
  private String simplifiedChineseText = "Simplified Chinese";
  private String japaneseText = "Japanese";
  private String koreanText = "Korean";

  public String language = "";

  /**
   * No flag has been set yet, so setLanguage loads the language's fallback table, or JapaneseTable
   * for ja, before the display names are translated from it.
   */
  public Localizer(String language) {
    this.language = language;
    resources = new HashMap<String, String>();
    reverseResources = new HashMap<String, String>();
    setLanguage(language);
    String arabicText = "<html><font FACE=Verdana>" + translate("ar") + "</font><html>";
    // A code missing from the table is used as its own text, so a table without an "en" row shows
    // "en".
    englishText = "<html><font FACE=Verdana>" + translate("en") + "</font><html>";
    // Several faces are listed so that HTML rendering can fall back to the next one when a face is
    // not installed.
    traditionalChineseText = "<html><font FACE='MingLiU,SimSun,\u7d30\u660e\u9ad4,SimHei'>"
        + translate("zh_TW") + "</font><html>";
    simplifiedChineseText = "<html><font FACE='MingLiU,SimSun,\u7d30\u660e\u9ad4,SimHei'>"
        + translate("zh_GB") + "</font><html>";
    japaneseText = "<html><font FACE='MS Mincho,MS Gothic,MingLiU,SimSun,\u7d30\u660e\u9ad4,SimHei'>"
        + translate("ja") + "</font><html>";
    koreanText = "<html><font FACE=Gulim>" + translate("kr") + "</font><html>";
    String indonesianText = "<html><font FACE=Verdana>" + translate("id") + "</font><html>";
    String frenchText = "<html><font FACE=Verdana>" + translate("fr") + "</font><html>";
    String russianText = "<html><font FACE=Verdana>" + translate("ru") + "</font><html>";
    String hungarianText = "<html><font FACE=Verdana>" + translate("hu") + "</font><html>";
  }

  /**
   * A key that is missing from the cache is returned unchanged; before any instance has loaded a
   * table, every key comes back as itself.
   */
  public static String lookup(String key) {
    String s = cache.get(key);

    if (s == null) {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Resource not found, key: '" + key + "'");
      }

      return key;
    }
    return s;
  }

  /**
   * Only when one of the four value or product flags is set does it act: currency keys take the
   * text of the table's Product row, and Val_Select_Currency. takes the text of
   * Val_Select_Product. If that target row is absent, the fallback, which is the row's own text,
   * is kept.
   */
  private String resolveOverride(String key, String[][] table, String fallback) {
    if ((valueSelectMode) || (currencyMode) || (productMode) || (valueMode)) {
      if ((key.equals("Curr."))
          || (key.equals("Curr."))
          || (key.equals("Currency"))) {
        return findValue("Product", table, fallback);
      }
      if ((key.equals("Val_Select_Currency."))) {
        return findValue("Val_Select_Product", table, fallback);
      }
    }
    return fallback;
  }

  /**
   * Flags are checked in a fixed order and the first one set wins, so with both defaultVariant and
   * compactMode set, en gets EnglishDefaultTable. The mapping differs by language: compactMode
   * picks a Full table for both Chinese codes but the Compact table for English. ja ignores every
   * flag, and any other code gets EnglishFallbackTable.
   */
  private String[][] selectTable(String lang) {
    if (lang.equals("en")) {
      if (this.defaultVariant) {
        return EnglishDefaultTable.rows;
      }
      if (this.compactMode) {
        return EnglishCompactTable.rows;
      }
      if (this.condensedMode) {
        return EnglishFullTable.rows;
      }
      if (this.extendedMode) {
        return EnglishPlainTable.rows;
      }
      if (this.fullMode) {
        return EnglishDefaultTable.rows;
      }
      if (this.legacyMode) {
        return EnglishBaseTable.rows;
      }
      if (this.lightMode) {
        return EnglishDefaultTable.rows;
      }
      if (this.plainMode) {
        return EnglishDefaultTable.rows;
      }
      return EnglishFallbackTable.rows;
    }
    if (lang.equals("zh_TW")) {
      if (this.defaultVariant) {
        return TraditionalChineseDefaultTable.rows;
      }
      if (this.compactMode) {
        return TraditionalChineseFullTable.rows;
      }
      if (this.condensedMode) {
        return TraditionalChineseCompactTable.rows;
      }
      if (this.extendedMode) {
        return TraditionalChinesePlainTable.rows;
      }
      if (this.fullMode) {
        return TraditionalChineseDefaultTable.rows;
      }
      if (this.legacyMode) {
        return TraditionalChineseVariantTable.rows;
      }
      if (this.lightMode) {
        return TraditionalChineseDefaultTable.rows;
      }
      if (this.plainMode) {
        return TraditionalChineseDefaultTable.rows;
      }
      return TraditionalChineseFallbackTable.rows;
    }
    if (lang.equals("zh_GB")) {
      if (this.defaultVariant) {
        return SimplifiedChineseDefaultTable.rows;
      }
      if (this.compactMode) {
        return SimplifiedChineseFullTable.rows;
      }
      if (this.condensedMode) {
        return SimplifiedChineseCompactTable.rows;
      }
      if (this.extendedMode) {
        return SimplifiedChinesePlainTable.rows;
      }
      if (this.fullMode) {
        return SimplifiedChineseDefaultTable.rows;
      }
      if (this.legacyMode) {
        return SimplifiedChineseVariantTable.rows;
      }
      if (this.lightMode) {
        return SimplifiedChineseDefaultTable.rows;
      }
      if (this.plainMode) {
        return SimplifiedChineseDefaultTable.rows;
      }
      return SimplifiedChineseFallbackTable.rows;
    }
    if (lang.equals("ja")) {
      return com.zalrilio.localization.JapaneseTable.rows;
    }
    return EnglishFallbackTable.rows;
  }

  /**
   * The scan runs from the last row to the first, so for a repeated key the value of the last row
   * is returned.
   */
  private String findValue(String key, String[][] table, String fallback) {
    for (int i = table.length; i-- > 0; ) {
      if ((table[i][0]).equals(key)) {
        return table[i][1];
      }
    }
    return fallback;
  }

  /**
   * A missing key is used as the template itself, so a raw string such as "Total %1" still gets
   * its value filled in.
   */
  public String substitute(String key, String value0, String value1, String value2, String value3) {
    String s = (String) resources.get(key);

    if (s == null) {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Resource not found, key: '" + key + "'");
      }
      s = key;
    }
    // literal replacement so that values containing '$' or '\' are inserted as-is
    if (value0 != null) {
      // The replacements run in order, so text inserted for %1 that contains %2 is replaced in the
      // next step. A null value leaves its marker as it is. For example, "%1 of %2" with A and B
      // gives "A of B".
      s = s.replace("%1", value0);
    }
    if (value1 != null) {
      s = s.replace("%2", value1);
    }
    if (value2 != null) {
      s = s.replace("%3", value2);
    }
    if (value3 != null) {
      s = s.replace("%4", value3);
    }
    return s;
  }

  public String getTraditionalChineseText() {
    return this.traditionalChineseText;
  }

  public String getSimplifiedChineseText() {
    return this.simplifiedChineseText;
  }

  public String getEnglishText() {
    return this.englishText;
  }

  public String getJapaneseText() {
    return this.japaneseText;
  }

  public String getKoreanText() {
    return this.koreanText;
  }

  public String getLanguage() {
    return this.language;
  }

  /**
   * The table is chosen using the flags as they stand now; this is the path that applies changed
   * mode flags.
   */
  public void setLanguage(String language) {
    String[][] table = selectTable(language);
    this.language = language;
    load(table);
  }

  /**
   * Both maps are cleared first, so no row of the previous table remains. A later row overwrites
   * an earlier row with the same key, and the cache is rebuilt only after every override has been
   * applied.
   */
  public void load(String[][] table) {
    this.resources.clear();
    this.reverseResources.clear();
    for (String[] row : table) {
      String key = row[0];
      String value = resolveOverride(key, table, row[1]);
      String reverseKey = row[1];
      this.resources.put(key, value);
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Loading " + key + " = " + value);
      }
      this.reverseResources.put(reverseKey, key);
    }
    cache.clear();
    cache.putAll(this.resources);
  }

  public void setLightMode(boolean flag) {
    this.lightMode = flag;
  }

  public void setLegacyMode(boolean flag) {
    this.legacyMode = flag;
  }

  public void setIgnored(boolean flag) {}

  public void setCompactMode(boolean flag) {
    this.compactMode = flag;
  }

  public void setPlainMode(boolean flag) {
    this.plainMode = flag;
  }

  public void setDefaultVariant(boolean flag) {
    this.defaultVariant = flag;
  }

  public void setFullMode(boolean flag) {
    this.fullMode = flag;
  }

  public void setCondensedMode(boolean flag) {
    this.condensedMode = flag;
  }

  /**
   * The shorter forms pass null for the unused slots, which leaves those markers untouched.
   */
  public String translate(String key) {
    return translateWithPlaceholders(key, null, null, null, null);
  }

  public String translateWithOne(String key, String value) {
    return translateWithPlaceholders(key, value, null, null, null);
  }

  public String translateWithTwo(String key, String value1, String value2) {
    return translateWithPlaceholders(key, value1, value2, null, null);
  }

  public String translateWithThree(String key, String value1, String value2, String value3) {
    return translateWithPlaceholders(key, value1, value2, value3, null);
  }

  /**
   * Without a well-ordered [[ ]] pair, the whole key is translated as one. Otherwise the text
   * before the first [[, each bracketed segment and each gap between segments are translated
   * separately and joined, all with the same values. For example, x[[a]]y[[b]] yields substitute
   * of x, a, y and b, in that order.
   */
  public String translateWithPlaceholders(
      String key, String value0, String value1, String value2, String value3) {
    StringBuffer sb = new StringBuffer(key.length());
    int openIndex = key.indexOf("[[");
    int closeIndex = key.indexOf("]]");
    if ((openIndex == -1) || (closeIndex == -1) || (closeIndex <= openIndex)) {
      sb.append(substitute(key, value0, value1, value2, value3));
    } else {
      int keyLength = key.length();
      String str = key.substring(0, openIndex);
      if (str.length() > 0) {
        sb.append(substitute(str, value0, value1, value2, value3));
      }
      while ((openIndex != -1) && (closeIndex != -1) && (closeIndex > openIndex)) {
        sb.append(
            substitute(key.substring(openIndex + 2, closeIndex), value0, value1, value2, value3));
        // The gap text runs from just past the current ]] up to the next [[, or to the end of the
        // key.
        int nextIdx = closeIndex + 2;
        openIndex = key.indexOf("[[", closeIndex);
        // When no further [[ is found, openIndex becomes -1, and that ends the loop whatever
        // closeIndex holds.
        closeIndex = key.indexOf("]]", openIndex);
        if (nextIdx < keyLength) {
          String smallStr = key.substring(nextIdx, openIndex == -1 ? keyLength : openIndex);
          if (smallStr.length() > 0) {
            sb.append(substitute(smallStr, value0, value1, value2, value3));
          }
        }
      }
    }
    return sb.toString();
  }
}
