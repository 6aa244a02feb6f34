/*
 * Builds a historical order entry from a tagged record, reading a fixed sequence of order, timing,
 * pricing, P/L and option fields into fields inherited from FxOptionTrade, with take-profit kept
 * in a field of its own. Some fields are optional: the outstanding size, the strategy trio, the
 * margin pair and several trailing fields are read only when present. The getters return stored
 * values, and some derive their results: rounded prices use the record's decimal count, type 1
 * entries hide their order number and rounded price, and getLocalTime shifts the processed time
 * between time zones.
 */
package com.zalrilio.trade;

import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
    Order history record read from a record.
**/
public class OrderRecord extends FxOptionTrade
{
	public OrderRecord(Record r) throws FieldNotFoundException
	{
		id = r.getLong("nID");
		settleId = r.getInteger("nSettleID");
		limitOpenId = r.getLong("nLimitOpenID");
		limitStopId = r.getInteger("nLimitStopID");
		type = r.getInteger("nType");
		clientCode = r.getString("sClientCode");
		branchCode = r.getInteger("nBranchCode");
		r.getString("sAgentCode");
		orderNumber = r.getInteger("nOrder");
		ticket = r.getInteger("nTicket");
		
		createTime = r.getTimestamp("dtCreate");
		createTradeDate = r.getDate("dtCreateTrade");
		processedTime = r.getTimestamp("dtProcessed");
		processedTradeTime = r.getDate("dtProcessedTrade");
		
		orderType = r.getInteger("nOrderType");
		orderStatusType = r.getInteger("nOrderStatusType");
		marketCode = r.getInteger("nMarketCode");
		side = r.getInteger("nSide");
		unitContractSize = r.getInteger("nUnitContractSize");
		
		size = r.getBigDecimal("nSize");
		
		r.getBigDecimal("nOrgOrderSize");
		// An absent nOutstandingSize gives null rather than an exception, so callers of the
		// outstanding size must handle null.
		outstandingSize = r.hasField("nOutstandingSize") ? r.getBigDecimal("nOutstandingSize") : null;
		r.getBigDecimal("nFilledSize");
		r.getBigDecimal("nRemainSize");
		
		price = r.getBigDecimal("numPrice");
		
		r.getBigDecimal("numLimitPrice");
		r.getBigDecimal("numStopPrice");
		
		takeProfit = r.getBigDecimal("numTakeProfit");
		r.getBigDecimal("numStopLoss");
		
		r.getBigDecimal("numCommission");
		pl = r.getBigDecimal("numPL");
		orderPL = r.getBigDecimal("numOrderPL");
		
		productName = r.getString("sProductName");
		
		decimals = r.getInteger("nDecimal");
		
		openOutstandingTrade = r.getDate("dtOpenOutstandingTrade");
		openPrice = r.getBigDecimal("numOpenPrice");
		openOrder = r.getInteger("nOpenOrder");
		r.getBigDecimal("nOpenSize");
		
		invest = r.getBigDecimal("numInvest");
		periodDurationName = r.getString("sPeriodDuration");
		investId = r.getInteger("nInvestID");
		investSeq = r.getInteger("nInvestSeq");
		optionExpiry = r.getTimestamp("dtOptionExpiry");
		payoutRate = r.getBigDecimal("numPayoutRate");
		payout = r.getBigDecimal("numPayout");
		hiTrigger = r.getBigDecimal("numHiTrigger");
		loTrigger = r.getBigDecimal("numLoTrigger");
		optionStatusType = r.getInteger("nOptionStatusType");
		renewable = r.getBoolean("bRenewable");
		strikePrice = r.getBigDecimal("numStrikePrice");
		optionType = r.getInteger("nOptionType");
		
		r.getLong("nMergedWith");
		
		structId = r.getInteger("nStructID");
		returnRateDecimal = r.getInteger("nReturnRateDecimal");
		optionHitTime = r.getTimestamp("dtOptionHit");
		optionHitPrice = r.getBigDecimal("numOptionHitPrice");
		
		// The three strategy fields are read together or not at all; if any one is missing,
		// strategy, timeSpanSecond and expirePrice all keep their inherited values.
		if (r.hasField("nStrategy") && r.hasField("nTimeSpanSecond") && r.hasField("numExpirePrice"))
		{
			strategy = r.getInteger("nStrategy");
			timeSpanSecond = r.getInteger("nTimeSpanSecond");
			expirePrice = r.getBigDecimal("numExpirePrice");
		}
		
		optPremium = r.getBigDecimal("numOptPremium");
		r.getBigDecimal("numOptPremiumOpen");
		periodDurationId = r.getInteger("nPeriodDuration");
		period = r.getInteger("nPeriod");
		durationType = r.getString("sDurationType");
		deliveryType = r.getInteger("nDeliveryType");
		
		// Same all-or-nothing rule for the two margin fields.
		if (r.hasField("numDayMarginMBP") && r.hasField("numDayHedgeMarginMBP"))
		{
			dayMargin = r.getBigDecimal("numDayMarginMBP");
			dayHedgeMargin = r.getBigDecimal("numDayHedgeMarginMBP");
		}
		
		if (r.hasField("sReference"))
		{
			r.getString("sReference");
		}
		
		if (r.hasField("nSourceType"))
		{
			r.getInteger("nSourceType");
		}
		
		if (r.hasField("sRemark"))
		{
			r.getString("sRemark");
		}
		
		if (r.hasField("dtOpenOutstanding"))
		{
			r.getDate("dtOpenOutstanding");
		}
	}
		
	/**
	 * The take-profit level read from numTakeProfit; FxOptionTrade has no slot for it.
	 */
	private BigDecimal takeProfit;
	
	public BigDecimal getTakeProfit()
	{
		return takeProfit;
	}
	
	public BigDecimal getOptionPremium()
	{
		return optPremium;
	}
	
	public Timestamp getOptionExpiry()
	{
		return optionExpiry;
	}
	
	public BigDecimal getOptionHitPrice()
	{
		return optionHitPrice;
	}
	
	public int getOptionStatusType() {
		return optionStatusType;
	}
	
	public Integer getOptionType3() {
		return optionType;
	}
	
	public Integer getOrderStatusType() {
		return orderStatusType;
	}
	
	public Integer getOrderType() {
		return orderType;
	}
	
	public BigDecimal getPL() {
		return pl;
	}
	
	public BigDecimal getPrice() {
		return price;
	}
	
	public BigDecimal getExpiryPrice() {
		return expirePrice;
	}
	
	public Timestamp getProcessedTime() {
		return processedTime;
	}
	
	/**
	 * The processed time moved to the wall clock of the given zone (the server's), so that
	 * formatting it in the device zone shows the server's time. Null when not processed.
	 */
	public Timestamp getLocalTime(java.util.TimeZone zone) {
		if (processedTime == null)
			return null;
		long t = processedTime.getTime();
		// Adds the target zone's offset and subtracts the default zone's, both taken at instant t
		// so daylight saving at that moment counts. Example: a target at +8h (28,800,000 ms) and a
		// default at +1h (3,600,000 ms) add 25,200,000 ms, so 10:00 in the default zone prints as
		// 17:00, the target zone's wall time.
		return new Timestamp(t + zone.getOffset(t) - java.util.TimeZone.getDefault().getOffset(t));
	}
	
	public String getProductName() {
		return productName;
	}
	
	public Integer getSide3() {
		return side;
	}
	
	public BigDecimal getStrikePrice() {
		return strikePrice;
	}
	
	@Override
	public Timestamp getEndTime() {
		// The end time of this entry is the time the option was hit, read from dtOptionHit.
		return optionHitTime;
	}
	
	public String getClientCode() {
		return clientCode;
	}
	
	public Integer getOrderNumber() {
		// Entries with type 1 report no order number: null is returned instead of the stored
		// nOrder.
		return (type == 1) ? null : orderNumber;
	}
	
	public BigDecimal getOrderPL() {
		return orderPL;
	}
	
	public BigDecimal getRoundedPrice() {
		// Type 1 entries give null; otherwise the price is rescaled to decimals with half-up
		// rounding, e.g. 1.23456 with 3 decimals gives 1.235 and 1.2344 gives 1.234.
		return (type == 1) ? null : price.setScale(decimals, BigDecimal.ROUND_HALF_UP);
	}
	
	public Timestamp getCreateTime() {
		return createTime;
	}
	
	public Integer getDecimals3() {
		return decimals;
	}
	
	public Long getId() {
		return id;
	}
	
	public Date getOpenDate() {
		return openOutstandingTrade;
	}
	
	public BigDecimal getOpenPriceRounded()
	{
		// Same half-up rescaling as getRoundedPrice but with no type check, so it applies to every
		// entry.
		return openPrice.setScale(decimals, BigDecimal.ROUND_HALF_UP);
	}
	
	@Override
	public String toString()
	{
		// Uses the ticket number as the display text, and gives null when no ticket was read.
		return (ticket == null) ? null : ticket.toString();
	}
}
