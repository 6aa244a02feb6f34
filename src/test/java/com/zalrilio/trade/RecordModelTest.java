/*
 * Each test spells a server record as alternating names and values, turns it into typed tags,
 * serializes and parses it with MessageCodec, and only then wraps the parsed Record in TradeRecord
 * or OrderRecord. tradeHead holds the fields both wrappers read, optionBlock adds the option
 * fields, and concat joins these with each test's extras in order. The assertions check type and
 * status predicates, status text, rounding to nDecimal places and values read back after the codec
 * round trip.
 */
package com.zalrilio.trade;

import static org.junit.Assert.*;

import com.zalrilio.i.tagged.*;
import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.junit.Test;

/**
 * Builds the trade records from records laid out as the trade server sends them (sent through the
 * record codec) and reads them back as the position and quote screens do.
 */
public class RecordModelTest {

    /**
     * T2 is sent as dtProcessed, dtProcessedTrade, dtOptionExpiry and dtOptionHit alike, so an
     * assertion that a getter returns T2 does not show which of these fields it reads.
     */
    private static final Timestamp T1 = Timestamp.valueOf("2026-03-02 10:15:00");
    private static final Timestamp T2 = Timestamp.valueOf("2026-03-03 11:30:00");

    /** name/value pairs to a Record, sent through serializeRecord/parseMessage as on the wire. */
    private static Record rec(Object... kv) throws Exception {
        ArrayList<Tag> tags = new ArrayList<Tag>();
        // Reads kv as name, value pairs: an odd length fails on kv[i + 1], a name that is not a
        // String fails the cast, and a value of a type not listed below, or null, adds no tag at
        // all.
        for (int i = 0; i < kv.length; i += 2) {
            String n = (String) kv[i];
            Object v = kv[i + 1];
            // The boxed type picks the tag, so a literal's suffix sets the wire type: 9001L in
            // tradeHead becomes a LongTag and 5001 an IntTag.
            if (v instanceof String) tags.add(new StringField(n, (String) v));
            else if (v instanceof Integer) tags.add(new IntTag(n, (Integer) v));
            else if (v instanceof Long) tags.add(new LongTag(n, (Long) v));
            else if (v instanceof BigDecimal) tags.add(new DecimalValue(n, (BigDecimal) v));
            else if (v instanceof Timestamp) tags.add(new TimestampField(n, (Timestamp) v));
            else if (v instanceof Boolean) tags.add(new BooleanValue(n, (Boolean) v));
        }
        return MessageCodec.parseMessage(MessageCodec.serializeRecord(new Record(tags)));
    }

    /**
     * Built from a String so the scale is exact; assertEquals on BigDecimal goes through equals,
     * which compares scale, so d("1.2000") and d("1.2") are not equal.
     */
    private static BigDecimal d(String s) {
        return new BigDecimal(s);
    }

    /** The fields TradeRecord and OrderRecord both read, for a trade of the given type/status. */
    private static Object[] tradeHead(int type, int status, int orderType) {
        // type, status and orderType go into nType, nOrderStatusType and nOrderType; nDecimal 4 is
        // the place count the rounded getters are expected to give.
        return new Object[] { "nID", 9001L, "nSettleID", 0, "nLimitOpenID", 0L, "nLimitStopID", 0, "nType", type,
            "sClientCode", "C100", "nBranchCode", 1, "sAgentCode", "A1", "nOrder", 5001, "nTicket", 77,
            "dtCreate", T1, "dtCreateTrade", T1, "dtProcessed", T2, "dtProcessedTrade", T2,
            "nOrderType", orderType, "nOrderStatusType", status, "nMarketCode", 7, "nSide", 1,
            "nSize", d("2"), "nOrgOrderSize", d("2"), "nOutstandingSize", d("1.5"), "numPrice", d("1.23456"),
            "numLimitPrice", d("0"), "numStopPrice", d("0"), "numTakeProfit", d("12.5"), "numStopLoss", d("0"),
            "numCommission", d("0"), "numPL", d("30"), "numOrderPL", d("25"), "sProductName", "EUR/USD",
            "nDecimal", 4, "dtOpenOutstandingTrade", T1, "nOpenOrder", 4999, "numOpenPrice", d("1.20004"),
            "nOpenSize", d("2"), "nUnitContractSize", 100000 };
    }

    private static Object[] optionBlock(int optionType, int optionStatus) {
        return new Object[] { "nInvestID", 3, "sPeriodDuration", "1W", "numInvest", d("1000"), "nInvestSeq", 2,
            "dtOptionExpiry", T2, "numHiTrigger", d("1.25"), "numLoTrigger", d("1.15"), "numPayoutRate", d("185"),
            "nOptionStatusType", optionStatus, "numPayout", d("1850"), "bRenewable", Boolean.TRUE,
            "nOptionType", optionType, "nStructID", 11, "nReturnRateDecimal", 2, "numStrikePrice", d("1.2"),
            "dtOptionHit", T2, "numOptionHitPrice", d("1.26"), "nStrategy", 1, "nTimeSpanSecond", 60,
            "numExpirePrice", d("1.21"), "numOptPremium", d("40"), "nDeliveryType", 1 };
    }

    private static Object[] concat(Object[]... parts) {
        ArrayList<Object> all = new ArrayList<Object>();
        for (Object[] p : parts) for (Object o : p) all.add(o);
        return all.toArray();
    }

    @Test
    public void tradeRecordTypePredicatesAndStatusText() throws Exception {
        // an open option trade (type 1, Outstanding), option order type 8, option type 8
        TradeRecord t = new TradeRecord(rec(concat(tradeHead(1, 1, 8),
            new Object[] { "numMarketPrice", d("0"), "numInterest", d("0"), "numFloatingPL", d("-3.5") },
            optionBlock(8, 2))));
        // Order status 1 from tradeHead gives Outstanding even though optionBlock sends option
        // status 2.
        assertEquals("Outstanding", t.getStatusText());
        // an option trade: listed apart from the CFD trades (isClosed)
        assertTrue(t.isFxo() && t.isSettled() && t.isOpen() && t.isClosed());
        assertFalse(t.isAdjusted() || t.isPending());

        // a CFD settle order (type 2) waiting on the dealer: no option block
        TradeRecord p = new TradeRecord(rec(concat(tradeHead(2, 4, 1),
            new Object[] { "numMarketPrice", d("0"), "numInterest", d("0"), "numFloatingPL", d("0") })));
        assertTrue(p.isSwap() && p.isPending());
        assertFalse(p.isSettled() || p.isOpen() || p.isClosed());
        assertEquals("Dealer Pending", p.getStatusText());
    }

    @Test
    public void orderRecordKeepsPriValuesAndClosedState() throws Exception {
        // a PRI (option type 11) order in history, type 2 Done
        OrderRecord o = new OrderRecord(rec(concat(tradeHead(2, 2, 8),
            new Object[] { "nFilledSize", d("2"), "nRemainSize", d("0"), "nMergedWith", 0L,
                "numOptPremiumOpen", d("0"), "nPeriodDuration", 3, "nPeriod", 1, "sDurationType", "M" },
            optionBlock(11, 8))));
        // nID went through the codec as a LongTag, so the getter's Long equals Long.valueOf(9001);
        // an Integer of the same value would not.
        assertEquals(Long.valueOf(9001), o.getId());
        assertEquals(Integer.valueOf(5001), o.getOrderNumber());
        // numPrice 1.23456 to four places: the fifth digit is 5 followed by 6, so it rounds up to
        // 1.2346 with scale 4.
        assertEquals(d("1.2346"), o.getRoundedPrice());
        // numOpenPrice 1.20004 at four places keeps its trailing zeros, so the expected value must
        // be written with scale 4.
        assertEquals(d("1.2000"), o.getOpenPriceRounded());
        assertEquals(d("12.5"), o.getTakeProfit());
        assertEquals(d("30"), o.getPL());
        assertEquals(d("25"), o.getOrderPL());
        assertEquals(T2, o.getEndTime());
        assertEquals(d("1.26"), o.getOptionHitPrice());
        assertEquals(Integer.valueOf(11), o.getOptionType3());
        assertEquals(Integer.valueOf(1), o.getSide3());
        assertEquals(Integer.valueOf(4), o.getDecimals3());
        // 8 is optionBlock's nOptionStatusType, kept apart from the nOrderStatusType of 2 that
        // tradeHead sends.
        assertEquals(8, o.getOptionStatusType());
        assertEquals(3, o.getTenorDays());
        assertEquals("M", o.getTypeName());
        // 185 is the value sent as numPayoutRate; numStrikePrice was sent as 1.2.
        assertEquals(d("185"), o.getAdjustedStrike());
        assertEquals("Done", o.getStatusText());
        assertTrue(o.isSwap() && o.isSettled() && o.isAdjusted() && o.isFilled() && o.isClosed());
        assertFalse(o.isCancelled() || o.isPending() || o.isOpen());
    }
}
