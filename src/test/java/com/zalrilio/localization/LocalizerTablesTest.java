/*
 * Switches one Localizer between languages and reads the same key through the static lookup: zh_TW
 * gives a string different from English, while kr, having no table, gives the English one.
 */
package com.zalrilio.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Picking a language loads that language's table; a language without one gets English. */
public class LocalizerTablesTest {

  @Test
  public void languageWithoutATableGetsTheEnglishOne() {
    Localizer localizer = new Localizer("en");
    String english = Localizer.lookup("aboutUs");
    localizer.setLanguage("zh_TW");
    assertNotEquals(english, Localizer.lookup("aboutUs"));

    localizer.setLanguage("kr");
    assertEquals(english, Localizer.lookup("aboutUs"));
  }
}
