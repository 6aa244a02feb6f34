/*
 * Builds a trade entry from a tagged record into fields inherited from FxOptionTrade, reading a
 * fixed set of order, timing, pricing and P/L fields first. Option fields are read only when the
 * record has nOptionType, and within that block smaller groups also depend on their own fields
 * being present. optionType is assigned only in that block, so isClosed reports whether it was
 * read. Getters return the stored values, and setOrderType is the only setter, overwriting the
 * order type read from the record.
 */
package com.zalrilio.trade;

import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
    Trade record read from a record.
**/
public class TradeRecord extends FxOptionTrade
{
	/**
	 * Any FieldNotFoundException from an unchecked read propagates out, so no TradeRecord is built
	 * from a record that lacks one of the fixed fields.
	 */
	public TradeRecord(Record r) throws FieldNotFoundException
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
		size = r.getBigDecimal("nSize");
		
		r.getBigDecimal("nOrgOrderSize");
		// Read without a hasField check, unlike in OrderRecord, so it is treated as a required
		// field here.
		outstandingSize = r.getBigDecimal("nOutstandingSize");

		price = r.getBigDecimal("numPrice");
		r.getBigDecimal("numLimitPrice");
		r.getBigDecimal("numStopPrice");
		r.getBigDecimal("numTakeProfit");
		r.getBigDecimal("numStopLoss");
		r.getBigDecimal("numMarketPrice");
		r.getBigDecimal("numInterest");
		r.getBigDecimal("numCommission");
		floatingPL = r.getBigDecimal("numFloatingPL");
		pl = r.getBigDecimal("numPL");
		orderPL = r.getBigDecimal("numOrderPL");
		productName = r.getString("sProductName");
		
		decimals = r.getInteger("nDecimal");
		
		// openOutstandingTrade and openTradeDate are both read from the same record field,
		// dtOpenOutstandingTrade.
		openOutstandingTrade = r.getDate("dtOpenOutstandingTrade");
		openOrder = r.getInteger("nOpenOrder");
		openTradeDate = r.getDate("dtOpenOutstandingTrade");
		openPrice = r.getBigDecimal("numOpenPrice");
		r.getBigDecimal("nOpenSize");
		unitContractSize = r.getInteger("nUnitContractSize");
		
		// The margin pair is read together or not at all; if either field is missing, both margins
		// keep their inherited values.
		if (r.hasField("numDayHedgeMarginMBP") && r.hasField("numDayMarginMBP"))
		{
			dayHedgeMargin = r.getBigDecimal("numDayHedgeMarginMBP");
			dayMargin = r.getBigDecimal("numDayMarginMBP");
		}
		
		// Option fields are read only when the record carries an option type.
		if (r.hasField("nOptionType"))
		{
			investId = r.getInteger("nInvestID");
			periodDurationName = r.getString("sPeriodDuration");
			invest = r.getBigDecimal("numInvest");
			investSeq = r.getInteger("nInvestSeq");
			// processedTradeTime is read again here from the same dtProcessedTrade field already
			// read above.
			processedTradeTime = r.getDate("dtProcessedTrade");
			optionExpiry = r.getTimestamp("dtOptionExpiry");
			hiTrigger = r.getBigDecimal("numHiTrigger");
			loTrigger = r.getBigDecimal("numLoTrigger");
			payoutRate = r.getBigDecimal("numPayoutRate");
			optionStatusType = r.getInteger("nOptionStatusType");
			payout = r.getBigDecimal("numPayout");
			renewable = r.getBoolean("bRenewable");
			optionType = r.getInteger("nOptionType");
			structId = r.getInteger("nStructID");
			returnRateDecimal = r.getInteger("nReturnRateDecimal");
			strikePrice = r.getBigDecimal("numStrikePrice");
			
			// Only dtOptionHit is checked; when it is present, numOptionHitPrice is read as well,
			// and when it is absent both hit fields keep their inherited values.
			if (r.hasField("dtOptionHit"))
			{
				optionHitTime = r.getTimestamp("dtOptionHit");
				optionHitPrice = r.getBigDecimal("numOptionHitPrice");
			}
			
			// All three strategy fields must be present for any of them to be read.
			if (r.hasField("nStrategy") && r.hasField("nTimeSpanSecond") && r.hasField("numExpirePrice"))
			{
				strategy = r.getInteger("nStrategy");
				timeSpanSecond = r.getInteger("nTimeSpanSecond");
				expirePrice = r.getBigDecimal("numExpirePrice");
			}
			
			// The four period fields are likewise read as a group only when all four exist;
			// nOptionType alone does not bring them in.
			if (r.hasField("numOptPremiumOpen") && r.hasField("nPeriodDuration") && r.hasField("nPeriod") && r.hasField("sDurationType"))
			{
				r.getBigDecimal("numOptPremiumOpen");
				periodDurationId = r.getInteger("nPeriodDuration");
				period = r.getInteger("nPeriod");
				durationType = r.getString("sDurationType");
			}
			
			// numOptPremium and nDeliveryType are read for every record with nOptionType, with no
			// presence check of their own.
			optPremium = r.getBigDecimal("numOptPremium");
			deliveryType = r.getInteger("nDeliveryType");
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
	
	public Integer getOpenOrder() {
		return openOrder;
	}
	
	public BigDecimal getOpenPrice() {
		return openPrice;
	}
	
	/**
	 * A trade of an option, binary or PRI product (read with its option type): the trade lists
	 * keep these apart from the CFD trades (FEControlManager.getOpenTrades/getTradesByType).
	 */
	@Override
	public boolean isClosed() {
		return optionType != null;
	}

	public Integer getOptionType2() {
		return optionType;
	}
	
	public Integer getOrderType() {
		return orderType;
	}
	
	public BigDecimal getOutstandingSize() 
	{
		return outstandingSize;
	}

	public Timestamp getProcessedTime()
	{
		return processedTime;
	}

	public String getProductName()
	{
		return productName;
	}
	
	public Integer getSide2()
	{
		return side;
	}

	public BigDecimal getSize()
	{
		return size;
	}
	
	public Integer getStrategy() 
	{
		return strategy;
	}
	
	public BigDecimal getStrikePrice()
	{
		return strikePrice;
	}
	
	public Integer getStructId() 
	{
		return structId;
	}
	
	public Integer getUnitContractSize()
	{
		return unitContractSize;
	}
	
	/**
	 * Overwrites the order type read from the record, and getOrderType returns the new value
	 * afterwards.
	 */
	public void setOrderType(int value)
	{
		orderType = value;
	}
	
	public String getClientCode() {
		return clientCode;
	}
	
	public Date getCreateTradeDate() {
		return createTradeDate;
	}
	
	public Integer getDecimals2() {
		return decimals;
	}
	
	public BigDecimal getFloatingPL() {
		return floatingPL;
	}
	
	public Long getId() {
		return id;
	}
	
	public BigDecimal getInvest() {
		return invest;
	}
	
	public Integer getInvestId() {
		return investId;
	}
	
	public Integer getInvestSeq() {
		return investSeq;
	}
	
	public Integer getMarketCode() {
		return marketCode;
	}
}
