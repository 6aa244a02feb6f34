/*
 * Comparator that orders trade records by invest id and then by invest sequence, both ascending.
 * It keeps one shared instance that getInstance creates on first use under the class lock.
 */
package com.zalrilio.ui.util;

import com.zalrilio.trade.TradeRecord;
import java.io.Serializable;
import java.util.Comparator;

public class OrderSequenceComparator implements Comparator<TradeRecord>, Serializable {

    private static OrderSequenceComparator s_instance = null;

    public static synchronized OrderSequenceComparator getInstance() {
        if (s_instance == null) {
            s_instance = new OrderSequenceComparator();
        }
        return s_instance;
    }

    @Override
    public int compare(TradeRecord posItem1, TradeRecord posItem2) {
        int result;
        // The sign of the intValue difference decides the order; equal ids fall through to the
        // sequence comparison.
        result = posItem1.getInvestId().intValue() - posItem2.getInvestId().intValue();
        if (result == 0) {
            result = posItem1.getInvestSeq().intValue() - posItem2.getInvestSeq().intValue();
        }
        return result;
    }
}
