/*
 * Stand-in helper (not part of the app): builds the tagged records, tables and gzip blobs the
 * trade stand-in sends, with the project's own codec classes, in the layout the app's
 * trade/MessageCodec reads. Field types follow the name prefixes the app's readers expect:
 * num* decimal, n* int (the *Size fields decimal), s* string, dt* timestamp, b* boolean.
 */
package stubs;

import com.zalrilio.i.tagged.BooleanValue;
import com.zalrilio.i.tagged.BytesValue;
import com.zalrilio.i.tagged.CharsetResolver;
import com.zalrilio.i.tagged.DecimalValue;
import com.zalrilio.i.tagged.IntTag;
import com.zalrilio.i.tagged.LongTag;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.StringField;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.i.tagged.Tag;
import com.zalrilio.i.tagged.TimestampField;
import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {

	/** Field lists of the records the app's readers take whole (trade/*.java constructors). */
	static final String ORDER_OPEN = "sObjName nOrder nTicket dtCreate dtCreateTrade dtOutstanding dtOutstandingTrade sClientCode nMarketCode nSide nSize numPrice numPreRequotePrice nOrderType nOrderStatusType nID nOutstandingSize sAgentCode nAgentGroupType numPremium nOptionExpiryType dtOptionExpiry numPayoutRate numStrikeLevel numSpotPrice sExpiryDesc nOptionStatusType nOptionType sProductName sRefID numDayHedgeMarginMBP numDayMarginMBP nDecimal nUnitContractSize nOrgOrderSize numFloatingPL";
	static final String ORDER_SETTLE = "sObjName nID nOpenID nSettleID nOrder nSettleOrder nTicket sClientCode nMarketCode nSettleSide nOpenSide nSize numPrice numSettlePrice numPreRequotePrice nOrderSettleType nOrderSettleStatusType dtCreate dtCreateTrade dtExecute dtExecuteTrade nOpenOrder nOSOrder numOpenPrice numOSPrice dtOpenTrade dtOutstandingTrade numPL numCommission sAgentCode nAgentGroupType nSourceType numPremium numStrikeLevel numPayoutRate dtOptionExpiry numSpotPrice sExpiryDesc nOptionStatusType nOptionType sProductName sRefID nDecimal nOrgOrderSize";
	static final String LIMIT_OPEN = "sObjName nLimitOpenID nID nOrder nTicket dtCreate dtCreateTrade dtOutstanding dtOutstandingTrade sClientCode nMarketCode nSide nSize nFilledSize nRemainSize nOrderType numLimitPrice numStopPrice numStopLoss numTakeProfit nOrderStatusType dtLimitReached dtLimitReachedTrade numUpperBarrier numLowerBarrier dtActivated sProductName nDecimal sAgentCode nAgentGroupType nChangeID";
	static final String LIMIT_SETTLE = "sObjName nID nLimitStopID nOrder nTicket dtCreate dtCreateTrade dtExecute dtExecuteTrade sClientCode nMarketCode nSide nOpenSide nSettleSide nSize nFilledSize nRemainSize numLimitPrice numStopPrice nOrderSettleStatusType nOrderSettleType dtLimitReached dtLimitReachedTrade numUpperBarrier numLowerBarrier dtActivated sProductName nDecimal numPrice nOrderSize dtOutstanding sAgentCode nAgentGroupType nChangeID";
	static final String TRADE = "nID nSettleID nLimitOpenID nLimitStopID nType sClientCode nBranchCode sAgentCode nOrder nTicket dtCreate dtCreateTrade dtProcessed dtProcessedTrade nOrderType nOrderStatusType nMarketCode nSide nSize nOrgOrderSize nOutstandingSize numPrice numLimitPrice numStopPrice numTakeProfit numStopLoss numMarketPrice numInterest numCommission numFloatingPL numPL numOrderPL sProductName nDecimal dtOpenOutstandingTrade nOpenOrder numOpenPrice nOpenSize nUnitContractSize numDayHedgeMarginMBP numDayMarginMBP";
	/** What a TradeRecord with nOptionType also reads. */
	static final String OPTION_TRADE = " nOptionType nInvestID sPeriodDuration numInvest nInvestSeq dtOptionExpiry numHiTrigger numLoTrigger numPayoutRate nOptionStatusType numPayout bRenewable nStructID nReturnRateDecimal numStrikePrice numOptPremium nDeliveryType nStrategy nTimeSpanSecond numExpirePrice numOptPremiumOpen nPeriodDuration nPeriod sDurationType";
	static final String ORDER_RECORD = "nID nSettleID nLimitOpenID nLimitStopID nType sClientCode nBranchCode sAgentCode nOrder nTicket dtCreate dtCreateTrade dtProcessed dtProcessedTrade nOrderType nOrderStatusType nMarketCode nSide nUnitContractSize nSize nOrgOrderSize nOutstandingSize nFilledSize nRemainSize numPrice numLimitPrice numStopPrice numTakeProfit numStopLoss numCommission numPL numOrderPL sProductName nDecimal dtOpenOutstandingTrade numOpenPrice nOpenOrder nOpenSize numInvest sPeriodDuration nInvestID nInvestSeq dtOptionExpiry numPayoutRate numPayout numHiTrigger numLoTrigger nOptionStatusType bRenewable numStrikePrice nOptionType nMergedWith nStructID nReturnRateDecimal dtOptionHit numOptionHitPrice nStrategy nTimeSpanSecond numExpirePrice numOptPremium numOptPremiumOpen nPeriodDuration nPeriod sDurationType nDeliveryType numDayMarginMBP numDayHedgeMarginMBP";
	static final String DAILY_BALANCE = "sObjName sClientCode dtDate numCommission numAgentCommission numInterest numPL numBalance numStorageAdjustment numBOE numMarginDeposit numMarginWithdrawal numDividend numPerformanceFees nCalcDecimal numLockAmount numOptPremium numOptLongFloatingPL numOptShortFloatingPL numOptShortBinaryPayout numOptShortBinaryFloatingPL numOptNM numOptFloatingLockAmount numCredit numSettlementLimit";
	static final String ACCOUNT_BALANCE = "sClientCode dtRecordTrade numAdjustment numPerformanceFees numCommission numAgentCommission numClientCommission numInterest numPL numBOE numBalance numProjectedMargin numFloatingPL numEM numDeposit numWithdrawal numNecessaryMargin sCurrencyDescription sFirstName sLastName numDividend numPremium nCalcDecimal sBranchName numLockAmount numOptPremium numOptLongFloatingPL numOptShortFloatingPL numOptShortBinaryPayout numOptShortBinaryFloatingPL numOptNM numOptFloatingLockAmount numCredit numSettlementLimit numMarginSettlement";
	static final String PRODUCT_PARAM = "sObjName sClientCode nMarketCode sDescription sQSDescription nMarketType nBidSide nAskSide nDecimal nPipette nPriceSpread nOCOLimit nOCOStop nPriceLimitVariationLimit nPriceStopVariationLimit nSLTPVariationLimit nInterestDayCount nForexProductCode nContractSize numBuyInterest numSellInterest nDay numDayCommission numDayMargin numDayHedgeMargin nInterestType nMarginType nCommissionType nMarginPctRoundUp numMarginPct numHedgeMarginPct sCategory sName sSuffix nMonth nLimitOpenPerm nLimitStopPerm nMinChange nConversionType nCurrencyType nSort numRescaleRatio sUnit numDiscountCommission nType sTypeName sNameEn sNameZhS sNameZhTw nTradability nVisibility nBOTradability numMinTrade bMinTradeBySize numMinTradeMultiple numMaxTrade nOptionID nOptionType nDecimalTrade sPayoutName nCutTime numPremium nOptionOpenTime nOptionCloseTime nMasterType dtClose sOptionList";
	static final String BRANCH = "nBranchCode sBranchName nBranchCurrencyType nBranchType nMarketType sPhone sCurrentTradeDate nOutstandingSizeLimit nMinSize nMaxSize nOCOLimit nPriceLimitVariationLimit nPriceStopVariationLimit nPriceLimitOpenVariationLimit nSLTPVariationLimit nAutoRejectLimit nAutoSizeLimit numAutoHedgeStrikePoint numAutoSettleStrikePoint numAgentCommissionOpen numAgentCommissionSettle bFXQuote nUndoTimeout nUndoLimit bAutoAccept bOTMarginCall numFXDayEndStrikePoint numFXWeekendStrikePoint numCFDDayEndStrikePoint numCFDWeekendStrikePoint numCFDMarketCloseStrikePoint numFXMarketCloseStrikePoint numUSDRate numJPYRate numCHFJPYRate numCADJPYRate numEURGBPRate numUSDIDRRate numAUDUSDRate numEURAUDRate numAUDJPYRate nChgOverall numEURRate numGBPRate numEURJPYRate numGBPJPYRate numUSDCNYRate numUSDTWDRate numGBPTWDRate numEURTWDRate numTWDJPYRate numUSDHKDRate numGBPHKDRate numEURHKDRate numHKDJPYRate dtDate bRealtimeExchangeRate bEnableStopLossTakeProfit";
	static final String CLIENT = "sObjName bLite sClientCode nBranchCode dtChgTimestamp sAgentCode sLoginID sFirstName sLastName nClientStatusType bAutoMargin bFreeMargin sAgentPassword nChgDiscount nChgAccount nChgProductParam nChgOrder nChgOrderSettle nChgLimitOpen nChgLimitSettle";

	/** n* fields the app reads as decimals. */
	private static final String DECIMAL_SIZES = " nSize nFilledSize nRemainSize nOrderSize nOrgOrderSize nOutstandingSize nOpenSize nMinSize nMaxSize nAutoSizeLimit nOutstandingSizeLimit ";

	private Wire() {
	}

	/** The value a schema field has when the stand-in holds nothing for it. */
	static Object blank(String name) {
		if (name.startsWith("num") || DECIMAL_SIZES.contains(" " + name + " "))
			return BigDecimal.ZERO;
		if (name.startsWith("dt"))
			return new Timestamp(System.currentTimeMillis());
		if (name.startsWith("b"))
			return Boolean.FALSE;
		if (name.startsWith("s"))
			return "";
		return 0;
	}

	/** A record with every field of the schema, taking values from the map and blanks for the rest. */
	static Record record(String schema, Map<String, Object> values) {
		ArrayList<Tag> fields = new ArrayList<>();
		for (String name : schema.split(" "))
			fields.add(tag(name, values.containsKey(name) ? values.get(name) : blank(name)));
		return new Record(fields);
	}

	/** A record of exactly the given name/value pairs. */
	static Record rec(Object... kv) {
		ArrayList<Tag> fields = new ArrayList<>();
		for (int i = 0; i < kv.length; i += 2)
			fields.add(tag((String) kv[i], kv[i + 1]));
		return new Record(fields);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Tag tag(String name, Object v) {
		if (v instanceof Integer)
			return new IntTag(name, (Integer) v);
		if (v instanceof Long)
			return new LongTag(name, (Long) v);
		if (v instanceof BigDecimal)
			return new DecimalValue(name, (BigDecimal) v);
		if (v instanceof String)
			return new StringField(name, (String) v);
		if (v instanceof Boolean)
			return new BooleanValue(name, (Boolean) v);
		if (v instanceof java.util.Date)
			return new TimestampField(name, new Timestamp(((java.util.Date) v).getTime()));
		if (v instanceof byte[])
			return new BytesValue(name, (byte[]) v);
		if (v != null)
			throw new IllegalArgumentException(name + ": " + v.getClass());
		// a typed null, by the name's prefix
		Object b = blank(name);
		if (b instanceof BigDecimal)
			return new DecimalValue(name, null);
		if (b instanceof Timestamp)
			return new TimestampField(name, null);
		if (b instanceof Boolean)
			return new BooleanValue(name, null);
		if (b instanceof String)
			return new StringField(name, null);
		return new IntTag(name, null);
	}

	static Table table(List<Record> rows) {
		Table t = new Table();
		for (Record r : rows)
			t.addRecord(r);
		return t;
	}

	/** A nested blob as MessageCodec.serializeRecord/serializeList write it (type 6, 2, or 0 for null). */
	static byte[] blob(Object recordOrTable) {
		try {
			Packet p = new Packet(true, true, true, true, 1024, 1024, 1024);
			int type = 0;
			if (recordOrTable instanceof Record) {
				((Record) recordOrTable).write(p, new CharsetResolver());
				type = 6;
			} else if (recordOrTable instanceof Table) {
				((Table) recordOrTable).write(p, new CharsetResolver());
				type = 2;
			}
			p.setMsgId((byte) type);
			p.finalizeMessage();
			return new ByteArrayBuffer(p.toByteArray(true), p.getLength(), true).compressed().toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] blob(List<Record> rows) {
		return blob(table(rows));
	}

	/** Reads a nested blob as MessageCodec.parseMessageList does; null for null or an id-0 blob. */
	static Table readTableBlob(byte[] bd) throws IOException {
		if (bd == null)
			return null;
		try {
			byte[] raw = new ByteArrayBuffer(bd, bd.length, true).decompressed().getBuffer();
			Packet p = new Packet(true, true, true, true, 1024, 1024, 1024);
			if (!p.parse(raw, raw.length) || p.getMsgId() != 2)
				return null;
			return Table.read(p, new CharsetResolver());
		} catch (com.zalrilio.packet.PacketException e) {
			throw new IOException(e);
		}
	}
}
