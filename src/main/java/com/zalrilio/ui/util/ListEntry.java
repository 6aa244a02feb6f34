/*
 * Lets code over a mixed list tell header entries apart from item entries.
 */
package com.zalrilio.ui.util;

public interface ListEntry {
    boolean isHeader();
}
