/*
 * List entry for a section header that holds only a title and always reports itself as a header.
 */
package com.zalrilio.ui.util;

public class HeaderItem implements ListEntry {

    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    @Override
    public boolean isHeader() {
    	return true;
    }

    public String getTitle() {
        return title;
    }

}
