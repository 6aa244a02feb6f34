/*
 * Maps quote display roles to color values resolved from app resources when the enum initialises,
 * so AppContext must be ready before the enum is first used; fromColor returns the first constant
 * with a matching resolved value, or null.
 */
package com.zalrilio.quote;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;

public enum QuoteColor {

    INACTIVE(R.color.quoteInactive),
    PRICE_UP(R.color.quoteUp),
    PRICE_DOWN(R.color.quoteDown),
    TEXT(R.color.quoteUnchange),
    ROW(R.color.row),
    ALT_ROW(R.color.altRow);

    private final int color;

    private QuoteColor(int color) {
        this.color = AppContext.getInstance().getResources().getColor(color);
    }

    public static QuoteColor fromColor(int color) {
        QuoteColor result = null;
        for (QuoteColor qc : QuoteColor.values()) {
            if (qc.color == color) {
                result = qc;
                break;
            }
        }
        return result;
    }

    public int getColor2() {
        return color;
    }
}
