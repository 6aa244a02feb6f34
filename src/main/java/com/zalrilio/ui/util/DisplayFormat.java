/*
 * Static helpers that turn amounts, percentages, dates and order sides into display strings.
 * Amount formatting reads a Currency stored once through setConfig and shared by every caller, so
 * setConfig must run before formatAmount is used. The date helpers use the shared formatters in
 * DateFormats and return "N/A" for null, while the BigDecimal helpers return null instead of
 * throwing when their input is missing.
 */
package com.zalrilio.ui.util;

import android.text.TextUtils;

import com.zalrilio.trade.Currency;
import com.zalrilio.trade.NamedItem;
import com.zalrilio.trade2.OrderSide;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

public class DisplayFormat {

    /**
     * Currency whose code prefixes each formatted amount and whose decimals set its scale; null
     * until setConfig is called.
     */
    private static Currency config;
    public static final DecimalFormat PERCENT_FORMAT;

    static {
        Math.pow(10, 10);
        // DecimalFormat multiplies by 100 for the percent sign, so 0.25 gives "25%" and -0.25
        // gives "(25%)".
        PERCENT_FORMAT = new DecimalFormat("###,###,##0%;(###,###,##0%)");
    }

    public static String formatAmount(BigDecimal amount) {
        if(amount == null) return "";
        
        String currency = config.getCode();
        // Extra digits are truncated toward zero, not rounded: with 2 decimals, 1.999 becomes
        // "1.99" and -1.999 becomes "-1.99".
        String unformatedVal =
                amount.setScale(config.getDecimals(), BigDecimal.ROUND_DOWN).toString();
        // Capacity is an estimate: code, digits, about one comma per three digits, plus room for a
        // sign and a point.
        StringBuilder result =
                new StringBuilder(currency.length() + unformatedVal.length() + unformatedVal.length() / 3 + 2);
        boolean neg = false;
        int p, offs;
        // The sign is stripped so the grouping loop sees only digits; it is put back in front of
        // the currency code at the end.
        if (unformatedVal.charAt(0) == '-') {
            neg = true;
            unformatedVal = unformatedVal.substring(1);
        }
        // offs marks the end of the integer part, or the whole string when there is no decimal
        // point.
        offs = unformatedVal.indexOf('.');
        if (offs < 0) {
            offs = unformatedVal.length();
        }
        // insert a thousands separator after every three digits of the integer part
        p = offs;
        // Digits are copied right to left in groups of three, with a comma before every group
        // except the leading one: "1234567.89" gives "1,234,567", and three or fewer integer
        // digits get no comma.
        while (p > 0) {
            int i = 0;
            do {
                --p;
                result.insert(0, unformatedVal.charAt(p));
                ++i;
            } while ( i < 3 && p > 0 );
            if (p == 0) {
                break;
            }
            result.insert(0, ',');
        }
        // The fraction digits are appended unchanged after the point.
        if (offs < unformatedVal.length()) {
            result.append('.');
            result.append(unformatedVal.substring(offs + 1));
        }

        // A negative amount puts the minus before the code, so code "X" gives "-X1,234,567.89".
        if (neg) {
            result.insert(0, '-');
            result.insert(1, currency);
        } else {
            result.insert(0, currency);
        }

        return result.toString();
    }

     /**
     * @return The amount rounded half-up to the scale. Null if amount is null or
     *         scaling fails.
     */
    public static BigDecimal scaleOrNull(BigDecimal amount, int scale) {
            if (amount == null) return null;

            try {
                // Half-up rounding: a BigDecimal 1.005 at scale 2 becomes 1.01.
                return amount.setScale(scale, BigDecimal.ROUND_HALF_UP);
            } catch (Exception ex) {
                    return null;
            }
    }

    public static BigDecimal scaleToCurrency(BigDecimal amount, NamedItem currency) {
        // The scale is the currency's getSortOrder value; a null currency or a null amount gives
        // null.
        if(currency == null) return null;
        return scaleOrNull(amount, currency.getSortOrder());
    }

    public static String formatDate(Date date) {
        if (date == null)
            return "N/A";
        return DateFormats.dateFormat.format(date);
    }
        
    public static String formatTime(Date date) {
        if (date == null)
            return "N/A";
        return DateFormats.dateTimeFormat.format(date);
    }

     public static String formatDateTime(Date date){
        if(date==null) return "N/A";

        return DateFormats.usDateFormatAlt2.format(date);
    }
    
    /**
     * Gives the toString() of OrderSide.BUY or OrderSide.SELL when value matches that side's
     * getValue(); null input or any other value gives null.
     */
    public static String formatSideLabel(Integer value) {
        if (value == null)
            return null;
        OrderSide type = null;
        if (value == OrderSide.BUY.getValue())
            type = OrderSide.BUY;
        else 
            if (value == OrderSide.SELL.getValue())
                type = OrderSide.SELL;
        return (type == null) ? null : type.toString();
    }
    
    public static String formatShortDate(Date date){
        if(date==null) return "N/A";

        return DateFormats.usDateFormatAlt.format(date);
    }
    
    /**
     * Convenience check for null values in string
     */
    public static boolean isBlankOrNull(String str){
        // The literal text "null", in any letter case, also counts as blank.
        return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
    }

    /**
     * Casting to long truncates toward zero, so adding ±0.5 first rounds halves away from zero:
     * roundTo(1.25, 10) gives 12.5 + 0.5 = 13, so 1.3, and roundTo(-1.25, 10) gives -1.3.
     */
    public static double roundTo(double value, long amount) {
        return ((long) (amount * value + (value >= 0 ? 0.5 : -0.5))) / (double) amount;
    }

    /**
     * The currency is held statically, so every later formatAmount call in the process uses it.
     */
    public static void setConfig(Currency config) {
        DisplayFormat.config = config;
    }
}
