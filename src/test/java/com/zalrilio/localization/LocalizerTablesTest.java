package com.zalrilio.localization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Picking a language loads that language's table; keys without a row show as themselves. */
public class LocalizerTablesTest {

  @Test
  public void languageChoiceSwitchesTexts() {
    Localizer localizer = new Localizer("zh_TW");
    assertEquals("登入", Localizer.lookup("Login"));
    assertEquals("aboutUs_zh_TW", Localizer.lookup("aboutUs"));

    localizer.setLanguage("en");
    assertEquals("aboutUs_en", Localizer.lookup("aboutUs"));
    assertEquals("English", Localizer.lookup("en"));
    assertEquals("The password must have at least 8 characters.",
        Localizer.lookup("Err_Min_Length").replace("%1", "8"));
    assertEquals("Login", Localizer.lookup("Login"));

    // a language without a table of its own gets the English one
    localizer.setLanguage("kr");
    assertEquals("aboutUs_en", Localizer.lookup("aboutUs"));
  }
}
