/*
 * Computes order amounts in an account currency, margin ranges and a client's total margin, and
 * groups orders by client. calcMarginRange takes the bid and ask for a symbol and calls
 * calcOrderAmount. calcOrderAmount multiplies price by contract size and quantity, then converts
 * through the session's rate matrices via applyRatio or through fixed per-currency rates. Each
 * conversion rate comes from getQuoteValue unless a positive rate is passed in. All methods are
 * static and keep no state of their own.
 */
package com.zalrilio.client;

import com.zalrilio.quote.QuoteEntry;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.trade.BranchInfo;
import com.zalrilio.trade.CurrencyTable;
import com.zalrilio.trade.Currency;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.ExecutionRecord;
import com.zalrilio.trade.FxSymbols;
import com.zalrilio.trade.MatrixPL;
import com.zalrilio.trade.MatrixRebase;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.TradeRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderCalculator {

    /**
     * Converts an amount by one matrix step. The rate is picked in this order: the rate argument
     * when baseSymbol is 0, then inputRate when it is positive, otherwise getQuoteValue for
     * baseSymbol. Example: 200000 with calcMethod 2 and rate 1.25 gives 160000, and with
     * calcMethod 1 gives 250000.
     */
    private static Double applyRatio(Double initialAmount, Double rate, int calcMethod, int baseSymbol,
                                     BranchInfo brInfo, Currency ccy, List<QuoteEntry> quotes, ExecutionRecord ex, Double inputRate) {
        double dAmt = initialAmount;
        Double quoteRate = null;
        if (baseSymbol == 0) {
            quoteRate = rate;
        } else if (inputRate > 0.00000000d) {
            quoteRate = inputRate;
        } else {
            quoteRate = getQuoteValue(brInfo, ccy, quotes, baseSymbol, ex).doubleValue();
        }
        // 1 multiplies by the rate, 2 divides by it, anything else leaves the amount unchanged
        switch (calcMethod) {
            case 1:
                dAmt *= quoteRate;
                break;
            case 2:
                dAmt /= quoteRate;
                break;
        }
        return dAmt;
    }

    /**
     * Finds a rate for a quote id in three stages. An execution record with status 2 for the same
     * id wins outright. Next, if the branch uses realtime rates, the first matching entry with a
     * non-null quote is taken, and its name text, if non-empty, is parsed as the rate. Otherwise
     * the branch's stored rate for the matching pair is returned. Unlisted ids give null.
     */
    public static BigDecimal getQuoteValue(BranchInfo brInfo, Currency ccy, List<QuoteEntry> quotes, int eodQuoteId, ExecutionRecord ex) {
        if (ex != null && ex.getStatus() == 2 && ex.getSessionId() == eodQuoteId) {
            return ex.getAmount();
        }
        if (brInfo.isRealtimeExchangeRate()) {
            QuoteRecord quote = null;
            for (QuoteEntry qe : quotes) {
                if (qe.getId() == eodQuoteId) {
                    quote = qe.getQuote();
                }
                if (quote != null) {
                    break;
                }
            }
            if (quote != null && quote.getName() != null && quote.getName().length() > 0) {
                return new BigDecimal(quote.getName());
            }
        }
        BranchInfo usdInfo = null;
        if (brInfo instanceof BranchInfo) {
            usdInfo = brInfo;
        }
        if (eodQuoteId == FxSymbols.usdJpy.getId()) {
            // For USD/JPY the branch holds two values, and the one returned depends on whether the
            // account currency is JPY.
            if (ccy.equals(CurrencyTable.jpy)) {
                return brInfo.getUsdRate();
            } else {
                return brInfo.getJpyRate();
            }
        } else if (eodQuoteId == FxSymbols.chfJpy.getId()) {
            return brInfo.getChfJpyRate();
        } else if (eodQuoteId == FxSymbols.cadJpy.getId()) {
            return brInfo.getCadJpyRate();
        } else if (eodQuoteId == FxSymbols.eurUsd.getId()) {
            return brInfo.getEurRate();
        } else if (eodQuoteId == FxSymbols.gbpUsd.getId()) {
            return brInfo.getGbpRate();
        } else if (eodQuoteId == FxSymbols.eurJpy.getId()) {
            return brInfo.getEurJpyRate();
        } else if (eodQuoteId == FxSymbols.gbpJpy.getId()) {
            return brInfo.getGbpJpyRate();
        } else if (eodQuoteId == FxSymbols.eurGbp.getId()) {
            return brInfo.getEurGbpRate();
        } else if (eodQuoteId == FxSymbols.usdIdr.getId()) {
            return brInfo.getUsdIdrRate();
        } else if (eodQuoteId == FxSymbols.audUsd.getId()) {
            return brInfo.getAudUsdRate();
        } else if (eodQuoteId == FxSymbols.eurAud.getId()) {
            return brInfo.getEurAudRate();
        } else if (eodQuoteId == FxSymbols.audJpy.getId()) {
            return brInfo.getAudJpyRate();
        } else if (eodQuoteId == FxSymbols.usdCny.getId()) {
            // The pairs from here on are read inside try blocks; an exception from the getter is
            // swallowed and null is returned for that pair.
            try {
                if (usdInfo != null) {
                    return usdInfo.getUsdCnyRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.usdTwd.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getUsdTwdRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.gbpTwd.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getGbpTwdRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.eurTwd.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getEurTwdRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.twdJpy.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getTwdJpyRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.usdHkd.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getUsdHkdRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.gbpHkd.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getGbpHkdRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.eurHkd.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getEurHkdRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        } else if (eodQuoteId == FxSymbols.hkdJpy.getId()) {
            try {
                if (usdInfo != null) {
                    return usdInfo.getHkdJpyRate();
                }
            } catch (Exception ex1) {
            }
            return null;
        }
        return null;
    }

    /**
     * Groups orders by client code, then for each client records every order whose side differs
     * from the first side seen for its market. A first side of 2 never matches. Example: client A
     * with market 5 side 0, then market 5 side 1, gives A→[5]; a further market 5 side 1 adds 5
     * again, so codes can repeat. Clients with no match are left out, and a null list gives an
     * empty map.
     */
    public static final HashMap<String, List<Integer>> groupSettlementKeys(List<OrderDetail> clientOrders) {
        HashMap<String, List<Integer>> unsettled = new HashMap<String, List<Integer>>();
        HashMap<String, List<OrderDetail>> groupClients = new HashMap<String, List<OrderDetail>>();
        if (clientOrders == null) {
            return unsettled;
        }
        for (OrderDetail order : clientOrders) {
            List<OrderDetail> orders = groupClients.get(order.getClientCode());
            if (orders == null) {
                orders = new ArrayList<OrderDetail>();
                orders.add(order);
                groupClients.put(order.getClientCode(), orders);
            } else {
                orders.add(order);
            }
        }

        Set<Map.Entry<String, List<OrderDetail>>> s = groupClients.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            List<OrderDetail> key = (List<OrderDetail>) me.getValue();
            List<Integer> matchedTkts = new ArrayList<Integer>();
            HashMap<Integer, Integer> firstSides = new HashMap<Integer, Integer>();
            for (OrderDetail ot : key) {
                // A null market code is keyed as 0, so orders without a market code are compared
                // with one another.
                Integer firstSide = firstSides.get(ot.getMarketCode() == null ? 0 : ot.getMarketCode());
                if (firstSide == null) {
                    firstSides.put(ot.getMarketCode() == null ? 0 : ot.getMarketCode(), ot.getSide());
                } else if (firstSide != 2 && !firstSide.equals(ot.getSide())) {
                    // a market already seen with the opposite side
                    matchedTkts.add(ot.getMarketCode() == null ? 0 : ot.getMarketCode());
                }
            }
            if (matchedTkts.size() > 0) {
                unsettled.put((String) me.getKey(), matchedTkts);
            }
        }
        return unsettled;

    }

    /**
     * Returns zero for a non-positive quantity, a missing product, branch or currency, or margin
     * type 3. Otherwise it starts from price times contract size. Example: price 100 and contract
     * size 1000 give 100000. Quantity 2 makes that 200000, and a JPY account with no exchange
     * matrix and rate 150 then gives 30,000,000, rounded half-up to scale digits.
     */
    public static BigDecimal calcOrderAmount(int symId, BigDecimal price, BigDecimal qty, ProductInfo pi, BranchInfo brInfo,
                                             Currency ccy, List<QuoteEntry> quotes, int scale, BigDecimal rate, BigDecimal baseRate, boolean numberOnly,
                                             boolean realTime, ClientSession session, boolean dayChanged) {
        if (qty.compareTo(BigDecimal.ZERO) <= 0 || pi == null || brInfo == null || ccy == null) {
            return BigDecimal.ZERO;
        }
        double contSize = price.multiply(new BigDecimal(pi.getContractSize().toString())).doubleValue();
        int calcType = 0;
        int currencyType = 3;
        int marginType = 1;
        if (pi instanceof ProductInfo) {
            calcType = pi.getConversionType();
            currencyType = pi.getCurrencyType();
            marginType = pi.getMasterType();
        }
        if (isFixedType(marginType)) {
            return BigDecimal.ZERO;
        }
        // IDR accounts with a non-ratio margin type are multiplied first by rate if it is
        // positive, otherwise by the USD/IDR quote. This happens before any matrix step.
        if (ccy.equals(CurrencyTable.idr) && !isRatioType(marginType)) {
            contSize *= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue()
                    : getQuoteValue(brInfo, ccy, quotes, FxSymbols.usdIdr.getId(), null).doubleValue();
        }

        // Both matrix lookups use the same key. The type is the product's currency type when its
        // conversion type is 1, 3 for ratio margin types and 0 otherwise. The quote id is 0 in the
        // first two cases and symId otherwise.
        int closeType = calcType == 1 ? currencyType : (isRatioType(marginType) ? 3 : 0);
        int qType = calcType == 1 || isRatioType(marginType) ? 0 : symId;
        MatrixRebase mtx = session.getClosingRate(ccy.getId(), closeType, qType);

        int openType = calcType == 1 ? currencyType : (isRatioType(marginType) ? 3 : 0);
        qType = calcType == 1 || isRatioType(marginType) ? 0 : symId;
        MatrixPL rebase = session.getExchangeRate(ccy.getId(), openType, qType);

        // The realtime path runs only when a closing matrix exists. Quantity is multiplied in only
        // when dayChanged is set, and the second operator applies only after a positive first one.
        if (realTime && mtx != null) {
            if (dayChanged) {
                contSize *= qty.doubleValue();
            }
            if (mtx.getOperator1() > 0) {
                ExecutionRecord exRec = session.getCloseExRate(symId);
                if (exRec != null && exRec.getStatus() != 2) {
                    exRec = null;
                }
                // The second argument is the quantity, which applyRatio uses as the rate only when
                // the matrix currency is 0. A zero rate passes 0.0, and like -1.0 it makes
                // applyRatio look the rate up.
                contSize = applyRatio(contSize, qty.doubleValue(), mtx.getOperator1(), mtx.getCurrency1(), brInfo, ccy, quotes, exRec, rate.compareTo(BigDecimal.ZERO) < 0 ? -1.0 : rate.doubleValue());
                if (mtx.getOperator2() > 0) {
                    contSize = applyRatio(contSize, qty.doubleValue(), mtx.getOperator2(), mtx.getCurrency2(), brInfo, ccy, quotes, exRec, baseRate.compareTo(BigDecimal.ZERO) >= 0 ? baseRate.doubleValue() : -1.0);
                }
            }
        } else {
            // As in the realtime branch, a negative rate becomes -1.0 here, so applyRatio falls
            // back to the quote lookup.
            contSize *= qty.doubleValue();
            if (rebase != null) {
                if (rebase.getOperator1() > 0) {
                    contSize = applyRatio(contSize, qty.doubleValue(), rebase.getOperator1(), rebase.getCurrency1(), brInfo, ccy, quotes, null, rate.compareTo(BigDecimal.ZERO) < 0 ? -1.0 : rate.doubleValue());
                    if (rebase.getOperator2() > 0) {
                        contSize = applyRatio(contSize, qty.doubleValue(), rebase.getOperator2(), rebase.getCurrency2(), brInfo, ccy, quotes, null, baseRate.compareTo(BigDecimal.ZERO) >= 0 ? baseRate.doubleValue() : -1.0);
                    }
                }
            } else if (ccy.equals(CurrencyTable.jpy)) {
                // With no exchange matrix, JPY, CNY, TWD and HKD multiply by the USD/JPY, USD/CNY,
                // USD/TWD and USD/HKD rates. EUR, GBP and AUD divide by EUR/USD, GBP/USD and
                // AUD/USD, and any other currency stays unconverted.
                contSize *= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue()
                        : getQuoteValue(brInfo, ccy, quotes, FxSymbols.usdJpy.getId(), null).doubleValue();
            } else if (ccy.equals(CurrencyTable.eur)) {
                contSize /= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue() : getQuoteValue(brInfo, ccy, quotes, FxSymbols.eurUsd.getId(), null).doubleValue();
            } else if (ccy.equals(CurrencyTable.gbp)) {
                contSize /= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue() : getQuoteValue(brInfo, ccy, quotes, FxSymbols.gbpUsd.getId(), null).doubleValue();
            } else if (ccy.equals(CurrencyTable.cny)) {
                contSize *= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue() : getQuoteValue(brInfo, ccy, quotes, FxSymbols.usdCny.getId(), null).doubleValue();
            } else if (ccy.equals(CurrencyTable.twd)) {
                contSize *= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue() : getQuoteValue(brInfo, ccy, quotes, FxSymbols.usdTwd.getId(), null).doubleValue();
            } else if (ccy.equals(CurrencyTable.hkd)) {
                contSize *= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue() : getQuoteValue(brInfo, ccy, quotes, FxSymbols.usdHkd.getId(), null).doubleValue();
            } else if (ccy.equals(CurrencyTable.aud)) {
                contSize /= rate.compareTo(BigDecimal.ZERO) > 0 ? rate.doubleValue() : getQuoteValue(brInfo, ccy, quotes, FxSymbols.audUsd.getId(), null).doubleValue();
            }
        }
        BigDecimal amount = new BigDecimal(contSize);
        return DecimalUtil.roundToDigits(amount, scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Returns the side margin in [0] and the ask-based hedge margin in [1], or null when the
     * product is missing. Both entries stay null unless both amounts are positive. Rates of -1
     * make calcOrderAmount look up each conversion rate itself.
     */
    public static BigDecimal[] calcMarginRange(int symId, BigDecimal qty, int side, ProductInfo pi, BranchInfo brInfo, Currency ccy,
                                               List<QuoteEntry> quotes, boolean dayChanged, ClientSession session, boolean realTime) {
        if (pi == null) {
            return null;
        }
        BigDecimal[] range = new BigDecimal[2];
        BigDecimal bid = new BigDecimal("0");
        BigDecimal ask = new BigDecimal("0");
        BigDecimal market = new BigDecimal("0");
        // The first quote entry for symId supplies the bid from its name text and the ask from its
        // market text. Side 0 uses the ask and any other side the bid; with no entry all three
        // stay zero.
        for (int i = 0; i < quotes.size(); i++) {
            QuoteEntry qe = quotes.get(i);
            if (qe.getId() != symId) {
                continue;
            }
            QuoteRecord quote = qe.getQuote();
            bid = new BigDecimal(quote.getName());
            ask = new BigDecimal(quote.getMarket());
            market = side == 0 ? ask : bid;
            break;
        }
        BigDecimal sideMargin = calcOrderAmount(symId, qty, market, pi, brInfo, ccy, quotes, ccy.getDecimals(), new BigDecimal("-1"), new BigDecimal("-1"), true, true, session, realTime);
        BigDecimal hedgeMargin = calcOrderAmount(symId, qty, ask, pi, brInfo, ccy, quotes, ccy.getDecimals(), new BigDecimal("-1"), new BigDecimal("-1"), true, true, session, realTime);
        // The setting selects the rounding: "1" rounds up and "-1" down, while "0", another number
        // or a missing setting keeps half-up. A non-numeric string makes parseInt throw
        // NumberFormatException.
        Object mtrObj = brInfo.getSettings().get("nTypeMarginRoundUp");
        int mth = BigDecimal.ROUND_HALF_UP;
        if (mtrObj != null) {
            int mtrm = Integer.parseInt((String) mtrObj);
            switch (mtrm) {
                case 0:
                    break;
                case 1:
                    mth = BigDecimal.ROUND_UP;
                    break;
                case -1:
                    mth = BigDecimal.ROUND_DOWN;
                    break;
            }
        }
        if (sideMargin.compareTo(BigDecimal.ZERO) > 0 && hedgeMargin.compareTo(BigDecimal.ZERO) > 0) {
            if (dayChanged) {
                range[0] = DecimalUtil.roundToDigits(sideMargin, ccy.getDecimals(), mth);
                range[1] = DecimalUtil.roundToDigits(hedgeMargin, ccy.getDecimals(), mth);
            } else {
                // The rounding position is the product setting negated. Dividing by 100 always
                // terminates, so the unscaled divide cannot throw. Example: a side margin of
                // 200000 at marginPct 4 gives 8000 before rounding.
                int restriction = -pi.getMarginPctRoundUp().intValue();
                BigDecimal divisor = new BigDecimal("100");
                range[0] = DecimalUtil.roundToDigits(sideMargin.multiply(pi.getMarginPct())
                        .divide(divisor), restriction, mth);
                range[1] = DecimalUtil.roundToDigits(hedgeMargin.multiply(pi.getHedgeMarginPct())
                        .divide(divisor), restriction, mth);
            }
        }
        return range;
    }

    /**
     * Sums margin over one client's trades that pass isOpenPosition, fed into a TradeAggregator.
     * If nothing is aggregated the result is zero. Each aggregated key is paired with every
     * product of the same client and market code, and the sum of the pairs is rounded by
     * ccy.roundAmount.
     */
    public static BigDecimal calcTotalMargin(String code, List<ProductInfo> piList, List<TradeRecord> trades, Currency ccy,
                                             boolean dayChanged, ClientSession session, BranchInfo brInfo, List<QuoteEntry> quotes) {
        TradeAggregator agg = new TradeAggregator();
        List<TradeRecord> openTrades = new ArrayList<TradeRecord>();
        BigDecimal specialMargin = new BigDecimal("0");
        for (TradeRecord trade : trades) {
            if (isSettledPosition(trade)) {
                openTrades.add(trade);
            }
            if (trade.getClientCode().equals(code) && isOpenPosition(trade)) {
                agg.addTrade(trade);
            }
        }
        if (agg.totals.size() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal newMargin = new BigDecimal("0");
        for (Integer key : agg.tradesByKey.keySet()) {
            for (ProductInfo pi : piList) {
                if (!pi.getClientCode().equals(code) || !pi.getMarketCode().equals(key)) {
                    continue;
                }
                // An exception from one pair is swallowed, so that product adds nothing and the
                // loop carries on.
                try {
                    BigDecimal aggMargin;
                    // With dayChanged set and margin type 2, the pricing variant uses the
                    // currency, branch rates, quotes and session; any other product is valued from
                    // the product alone.
                    if (dayChanged && pi.getMarginType().equals(2)) {
                        if (!agg.totals.containsKey(key)) {
                            continue;
                        }
                        aggMargin = agg.computeValueWithPricing(pi, ccy, brInfo, quotes, session);
                    } else {
                        if (!agg.totals.containsKey(key)) {
                            continue;
                        }
                        aggMargin = agg.computeValue(pi);
                    }
                    newMargin = newMargin.add(aggMargin);
                } catch (Exception ex) {
                }
            }
        }
        newMargin = ccy.roundAmount(newMargin);
        for (TradeRecord trade : trades) {
            if (trade.getClientCode().equals(code) && isOpenPosition(trade)) {
                agg.addTrade(trade);
            }
        }
        return newMargin;
    }

    /**
     * Margin types 1 and 2 count as ratio types. For these, calcOrderAmount skips the IDR
     * pre-conversion and uses matrix type 3 with quote id 0.
     */
    public static boolean isRatioType(int type) {
        return type == 1 || type == 2;
    }

    /**
     * Type 3 makes calcOrderAmount return zero outright.
     */
    public static boolean isFixedType(int type) {
        return type == 3;
    }

    /**
     * An open position has isFxo() or isSwap() true and is not closed; calcTotalMargin aggregates
     * only these.
     */
    public static boolean isOpenPosition(TradeRecord trade) {
        return (trade.isFxo() || trade.isSwap()) && !trade.isClosed();
    }

    /**
     * Requires a closed isFxo() or isSwap() trade with order type 1 and second option type 2.
     * equals is called on getOrderType(), so it must not return null.
     */
    public static boolean isSettledPosition(TradeRecord trade) {
        return (trade.isFxo() || trade.isSwap()) && trade.isClosed() && trade.getOrderType().equals(1)
                && trade.getOptionType2() != null && trade.getOptionType2().equals(2);
    }
}
