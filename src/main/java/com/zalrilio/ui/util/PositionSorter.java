/*
 * Comparator for position items whose ordering depends on a sort mode held in a single shared
 * instance. setSortMode must be called before sorting, because compare switches on the mode; since
 * every caller gets the same instance, a mode change affects all later sorts. Each mode compares
 * one position field and breaks ties with further fields in a fixed order.
 */
package com.zalrilio.ui.util;

import java.io.Serializable;
import java.util.Comparator;

public class PositionSorter implements Comparator<PositionItem>, Serializable {

    private static PositionSorter s_instance = null;

    /**
     * Shared by every user of the singleton and null until setSortMode is called.
     */
    private SortMode sortMode;

    private PositionSorter() {
        //no instantiation allowed unless from static getInstance
    }

    public static synchronized PositionSorter getInstance() {
        if (s_instance == null) {
            s_instance = new PositionSorter();
        }
        return s_instance;
    }

    private static int compareByCode(PositionItem posItem1, PositionItem posItem2) {
        // Compares the position references.
        return posItem1.getPosition().getReference().compareTo(posItem2.getPosition().getReference());
    }

    private static int compareByQuantity(PositionItem posItem1, PositionItem posItem2) {

        // Compares the trade ids.
        return posItem1.getPosition().getTradeId().compareTo(posItem2.getPosition().getTradeId());
    }

    private static int compareByCommodity(PositionItem posItem1, PositionItem posItem2) {

        // Compares the update times.
        return posItem1.getPosition().getUpdateTime().compareTo(posItem2.getPosition().getUpdateTime());
    }

    private static int compareByExpiry(PositionItem posItem1, PositionItem posItem2) {
        // Compares the notes.
        return posItem1.getPosition().getNote().compareTo(posItem2.getPosition().getNote());
    }

    private static int compareByDirection(PositionItem posItem1, PositionItem posItem2) {
        // Compares the styles.
        return posItem1.getPosition().getStyle().compareTo(posItem2.getPosition().getStyle());
    }

    @Override
    public int compare(PositionItem posItem1, PositionItem posItem2) {
        int result = 0;
        // PRODUCT orders by note and then update time; DATE by update time and then reference;
        // SIDE by style, then reference, then update time.
        switch (sortMode) {
            case PRODUCT:
                result = compareByExpiry(posItem1, posItem2);
                if (result == 0) {
                    result = compareByCommodity(posItem1, posItem2);
                }
                break;
            case DATE:
                result = compareByCommodity(posItem1, posItem2);
                if (result == 0) {

                    result = compareByCode(posItem1, posItem2);
                }
                break;
            case SIDE:
                result = compareByDirection(posItem1, posItem2);
                if (result == 0) {
                    result = compareByCode(posItem1, posItem2);
                    if (result == 0) {
                        result = compareByCommodity(posItem1, posItem2);
                    }
                }
                break;
            default:
                result = compareByQuantity(posItem1, posItem2);
                break;
        }
        return result;
    }

    public void setSortMode(SortMode mode) {
        sortMode = mode;
    }

    /**
     * Modes recognized by compare; the text passed to each constant is not stored.
     */
    public enum SortMode {
        PRODUCT("Product"),
        DATE("Open Date"),
        SIDE(null);

        SortMode(String text) {
        }

    }
}
