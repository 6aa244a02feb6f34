package com.zalrilio.ui.util;

import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.SettlementRecord;
import com.zalrilio.trade.TradeRecord;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helper methods for filtering order lists and mapping time-in-force codes.
 */
public class OrderListUtil {
    static {
        BigDecimal.ZERO.setScale(2);
        System.getProperty("file.separator");
    }

    /**
     * Filters orders by state and order type.
     *
     * @param oList  list of orders
     * @param standard if true, keep orders whose type is not 8, otherwise keep orders of type 8
     * @param showType if true, keep all order types
     * @param showState if true, keep filled and cancelled orders as well
     */
    public static List<OrderRecord> filterOrders(List<OrderRecord> oList,
												 boolean standard, boolean showType, boolean showState) {
        // Always returns a new list, so callers get an empty list rather than null when oList is
        // null. The input order is kept.
        List<OrderRecord> fList = new ArrayList<OrderRecord>();

        if (oList == null) return fList;

        for (int i = 0; i < oList.size(); i++) {
            /* filter out filled and cancelled orders */
            if (!showState && (oList.get(i).isFilled() || oList.get(i).isCancelled())) {
                continue;
            }
            /* filter out standard order types if looking for type 8 orders, and vice versa*/
            if (!(showType || standard && oList.get(i).getOrderType() != 8 ||
                !standard && oList.get(i).getOrderType() == 8)) {
                continue;
            }
            fList.add(oList.get(i));
        }
        return fList;
    }
    
    /**
     * Filters a mixed list of settlement records, order details and trades by type.
     *
     * @param oList  list of orders or positions
     * @param standard if true, show FX and FX Option types
     * @param showStd if true, keep settlement records, otherwise keep order details and trades
     * @param showType if true, show all order types
     * @param optionType if standard is false, show only this option type
     */
    public static List filterMixedOrders(List oList, 
    		boolean standard, boolean showStd, boolean showType, int optionType) {
        // Elements of any other class are dropped. showStd keeps settlement records only; without
        // it, order details and trades are kept.
        List fList = new ArrayList();

        if (oList == null) return fList;

        for (int i = 0; i < oList.size(); i++) {
            /* filter out standard order types if looking for type 8 orders, and vice versa*/
        	if (showStd && oList.get(i) instanceof SettlementRecord) {
            	// && binds tighter than ||, so optionType narrows only the non-standard branch. It
            	// is ignored when showType or standard is true.
            	if (showType ||                                                                          // Show all types
            		standard && ((SettlementRecord)oList.get(i)).getOrderSettleType().getCode() != 8 || //  show only standard types
            		!standard && ((SettlementRecord)oList.get(i)).getOrderSettleType().getCode() == 8 &&
            		((SettlementRecord)oList.get(i)).getOptionType() == optionType)						// show only option type
            		fList.add(oList.get(i));
        	}
        	else if (!showStd && oList.get(i) instanceof OrderDetail) {
            	if (showType ||
            		standard && ((OrderDetail)oList.get(i)).getOrderType().getCode() != 8 ||
            		!standard && ((OrderDetail)oList.get(i)).getOrderType().getCode() == 8 &&
            		((OrderDetail)oList.get(i)).getOptionType() == optionType)
            		fList.add(oList.get(i));
        	}
        	else if (!showStd && oList.get(i) instanceof TradeRecord) {
            	// Trades have no type code here; the option flag plays the role of type 8.
            	if (showType || 
            		standard && !((TradeRecord)oList.get(i)).isSettled() ||                                       // Standard order
            		!standard && ((TradeRecord)oList.get(i)).isSettled() &&
            		((TradeRecord)oList.get(i)).getOptionType2() == optionType)
                fList.add(oList.get(i));
        	}
        }
        return fList;
    }
    
    /**
     * Keeps pending orders (optionally only today's) or trades that match the type filter.
     *
     * @param oList   list of orders or positions
     * @param standard if true, show FX and FX Option types
     * @param showStd if true, keep orders, otherwise keep trades
     * @param showType if true, show all order types
     * @param optionType if standard is false, show only this option type
     * @param todayOnly if true, show today only orders
     * @return the filtered list
     */
    public static List filterTodayOrders(List oList,
                                         boolean standard, boolean showStd, boolean showType,  int optionType, boolean todayOnly) {
        List fList = new ArrayList();
        OrderRecord order;
        Date orderDate;
        // Captured once, so every order is compared to the same moment. The comparison uses day,
        // month and year in the default time zone, not elapsed time.
        Date today = Calendar.getInstance().getTime();

        if (oList == null) return fList;

        for (int i = 0; i < oList.size(); i++) {
            if (showStd && oList.get(i) instanceof OrderRecord) {
                order = (OrderRecord) oList.get(i);
                // The processed time is only read when todayOnly is true and the order is a settle
                // record. Under that condition it must not be null.
                orderDate = order.getProcessedTime();
                /* include only today's settle records (kind 2, keyed by settle id), or if not only today, all of them */
            	if (order.isSwap()                                                                             //Show settled
            		&& (!todayOnly || orderDate.getDate() == today.getDate() &&                                  //Show all 
            		orderDate.getMonth() == today.getMonth() && orderDate.getYear() == today.getYear())
                && (showType ||
                		(standard && !((OrderRecord)oList.get(i)).isSettled()) 
                		|| (!standard && ((OrderRecord)oList.get(i)).isSettled() && order.getOptionType3() == optionType)))
                fList.add(oList.get(i));
            } else if (!showStd && oList.get(i) instanceof TradeRecord && 
            		(showType || standard && !((TradeRecord)oList.get(i)).isSettled() ||               //Show all or standard
            		(!standard && ((TradeRecord)oList.get(i)).isSettled() &&                          // Show option type
            		((TradeRecord)oList.get(i)).getOptionType2() == optionType))){
                fList.add(oList.get(i));
            }
        }
        return fList;
    }

    /**
     * Convert the int value of the amount to a BigDecimal positive or negative values of the
     * given scale.
     * @param precision  amount precision.
     * @param amt value of the amount represented as an integer
     * @return BigDecimal representation of the amount to the given scale
     */
    public static BigDecimal toScaledDecimal(int precision, int amt) {
        // A precision of zero or less returns the amount unscaled. A negative precision does not
        // multiply.
        double bdAmt = amt;
        if (precision <= 0)
            return new BigDecimal(bdAmt);
        // Example: precision 2 and amt -12345 give -123.45. The double quotient is rounded half-up
        // back to exactly two places.
        return new BigDecimal(bdAmt / intPow(10, precision)).setScale(precision, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Finds the tif code for the given tif name.
     * @param name a localized tif name
     * @param res localizer used to translate the tif names
     * @return an int representation of the tif type.
     */
    public static int tifFromName(String name, Localizer res) {
        // Names are compared with the translated text of the active locale. A null name throws.
        // Any unmatched name, including GTF, gives 4, which tifName maps back to GTF.
        if (name.equals(res.translate("Daily")))
            return 3;
        if (name.equals(res.translate("GTC")))
            return 5;
        if (name.equals(res.translate("MOC")))
            return 6;
        if (name.equals(res.translate("TAO")))
            return 7;
        return 4;
    }

    /**
     * Lists the supported time-in-force names (Daily, GTF, GTC, MOC).
     * @param tifFlag bitmap containing supported tif codes
     * @param res localizer used to translate the tif names
     * @return a list of tif strings
     */
    public static ArrayList<String> tifNamesFromFlags(int tifFlag, Localizer res) {
        ArrayList<String> tifList = new ArrayList<String>();
        // Bit n of the flag marks tif code n: 8 is Daily (3), 16 is GTF (4), 32 is GTC (5), 64 is
        // MOC (6). Example: flag 40 gives Daily and GTC. TAO is never listed.
        if ((intPow(2, 3) & tifFlag) > 0)
            tifList.add(res.translate("Daily"));
        if ((intPow(2, 4) & tifFlag) > 0)
            tifList.add(res.translate("GTF"));
        if ((intPow(2, 5) & tifFlag) > 0)
            tifList.add(res.translate("GTC"));
        if ((tifFlag & intPow(2, 6)) > 0)
            tifList.add(res.translate("MOC"));
        return tifList;
    }

    /**
     * Maps tif code to the tif name.
     * @param tifCode tif code
     * @param res localizer used to translate the tif name
     * @return String name of the time-in-force
     */
    public static String tifName(int tifCode, Localizer res) {
        String tifName;
        // Any code other than 3, 4, 5 or 7 falls through to MOC, including unknown codes.
        if (tifCode == 3)
            tifName = res.translate("Daily");
        else if (tifCode == 5)
            tifName = res.translate("GTC");
        else if (tifCode == 4)
            tifName = res.translate("GTF");
        else if (tifCode == 7)
            tifName = res.translate("TAO");
        else
            tifName =  res.translate("MOC");

        return tifName;
    }

    /**
     * Integer power.
     * @param base the base
     * @param power the exponent
     * @return base raised to power, or 0 for a negative power
     */
    public static int intPow(int base, int power) {
        // Returns 1 for power 0 even when base is 0.
        if (power == 0)
            return 1;
        if (power < 0) /* not supported */
            return 0;
        int result = base;
        // Multiplies power - 1 times after starting at base. Example: intPow(2, 5) gives 32.
        for (int i = 0; i < power - 1; i++) {
            result *= base;
        }
        return result;
    }

}
