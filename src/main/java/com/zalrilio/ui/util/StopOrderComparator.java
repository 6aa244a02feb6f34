package com.zalrilio.ui.util;

import com.zalrilio.trade.OrderDetail;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for order details whose ordering depends on a sort mode held in a single shared
 * instance. setSortMode must be called before sorting, because compare switches on the mode, and a
 * mode change affects every caller of getInstance. Each mode compares one order field and breaks
 * ties with further fields in a fixed order.
 */
public class StopOrderComparator implements Comparator<OrderDetail>, Serializable {

    private static StopOrderComparator s_instance = null;

    /**
     * Shared by every user of the singleton and null until setSortMode is called.
     */
    private StopSortMode sortMode;

    private StopOrderComparator() {
        //no instantiation allowed unless from static getInstance
    }

    public static synchronized StopOrderComparator getInstance() {
        if (s_instance == null) {
            s_instance = new StopOrderComparator();
        }
        return s_instance;
    }

    private static int compareByCode(OrderDetail posItem1, OrderDetail posItem2) {
        // Compares the client codes.
        return posItem1.getClientCode().compareTo(posItem2.getClientCode());
    }

    private static int compareByQuantity(OrderDetail posItem1, OrderDetail posItem2) {

        // Compares the order ids.
        return posItem1.getId().compareTo(posItem2.getId());
    }

    private static int compareByCommodity(OrderDetail posItem1, OrderDetail posItem2) {

        // Compares the outstanding times.
        return posItem1.getOutstandingTime().compareTo(posItem2.getOutstandingTime());
    }

    private static int compareByExpiry(OrderDetail posItem1, OrderDetail posItem2) {
        // Compares the product names.
        return posItem1.getProductName().compareTo(posItem2.getProductName());
    }

    private static int compareByDirection(OrderDetail posItem1, OrderDetail posItem2) {
        // Compares the sides.
        return posItem1.getSide().compareTo(posItem2.getSide());
    }

    @Override
    public int compare(OrderDetail posItem1, OrderDetail posItem2) {
        int result = 0;
        // PRODUCT orders by product name and then outstanding time; DATE by outstanding time and
        // then client code; SIDE by side, then client code, then outstanding time.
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

    public void setSortMode(StopSortMode mode) {
        sortMode = mode;
    }

    /**
     * Modes recognized by compare; the text passed to each constant is not stored.
     */
    public enum StopSortMode {
        PRODUCT("Product"),
        DATE("Open Date"),
        SIDE(null);

        StopSortMode(String text) {
        }

    }
}
