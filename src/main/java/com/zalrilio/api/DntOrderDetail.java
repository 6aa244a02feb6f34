/*
 * Holds one order reply as a serializable bean of boxed numbers, strings, timestamps and
 * BigDecimal amounts. Callers fill it through the setters, one per field, and only the reply code
 * and message can be read back through methods in this class. Every field starts null, and no
 * setter checks or converts its argument, so a field that is never set stays null.
 */
package com.zalrilio.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * The reply to a PRI (DNT, option type 11) order, as TradeClient fills it from the order reply
 * record and returns it as the StatusResult payload.
 */
public class DntOrderDetail implements Serializable {
	/**
	 * Boxed Integer rather than int, so a reply that was never set reads back as null from
	 * getReply, and callers must check for null before unboxing.
	 */
	private Integer reply;
	private String message;
	private Integer order;
	private String clientCode;
	private Integer branchCode;
	private String agentCode;
	private Long recordId;
	/**
	 * java.sql.Timestamp keeps nanosecond precision beyond java.util.Date. The setters store the
	 * caller's object, not a copy, so later changes to that object show through here.
	 */
	private Timestamp processed;
	private Timestamp processedTrade;
	private Integer marketCode;
	/**
	 * Money-like values are BigDecimal and are kept with whatever scale they arrive with; nothing
	 * here rounds or rescales them.
	 */
	private BigDecimal commission;
	private String productName;
	private Integer decimal;
	private BigDecimal investmentAmount;
	private Integer structId;
	private String periodDuration;
	private Integer investId;
	private Integer investSeq;
	private Timestamp optionExpiry;
	private BigDecimal payoutRate;
	private BigDecimal payout;
	private BigDecimal hiTrigger;
	private BigDecimal loTrigger;
	private Integer optionStatusType;
	private Integer renewable;
	private Integer optionType;
	private Integer returnRateDecimal;

	/**
	 * Both getters return the stored references directly and give null until the matching setter
	 * has run.
	 */
	public Integer getReply() { return reply; }
	public String getMessage() { return message; }
	/**
	 * Every setter accepts null, which clears the field again.
	 */
	public void setReply(Integer reply) { this.reply = reply; }
	public void setMessage(String message) { this.message = message; }
	public void setOrder(Integer order) { this.order = order; }
	public void setClientCode(String clientCode) { this.clientCode = clientCode; }
	public void setBranchCode(Integer branchCode) { this.branchCode = branchCode; }
	public void setAgentCode(String agentCode) { this.agentCode = agentCode; }
	public void setRecordId(Long recordId) { this.recordId = recordId; }
	public void setProcessed(Timestamp processed) { this.processed = processed; }
	public void setProcessedTrade(Timestamp processedTrade) { this.processedTrade = processedTrade; }
	public void setMarketCode(Integer marketCode) { this.marketCode = marketCode; }
	public void setCommission(BigDecimal commission) { this.commission = commission; }
	public void setProductName(String productName) { this.productName = productName; }
	public void setDecimal(Integer decimal) { this.decimal = decimal; }
	public void setInvestmentAmount(BigDecimal investmentAmount) { this.investmentAmount = investmentAmount; }
	public void setStructId(Integer structId) { this.structId = structId; }
	public void setPeriodDuration(String periodDuration) { this.periodDuration = periodDuration; }
	public void setInvestId(Integer investId) { this.investId = investId; }
	public void setInvestSeq(Integer investSeq) { this.investSeq = investSeq; }
	public void setOptionExpiry(Timestamp optionExpiry) { this.optionExpiry = optionExpiry; }
	public void setPayoutRate(BigDecimal payoutRate) { this.payoutRate = payoutRate; }
	public void setPayout(BigDecimal payout) { this.payout = payout; }
	public void setHiTrigger(BigDecimal hiTrigger) { this.hiTrigger = hiTrigger; }
	public void setLoTrigger(BigDecimal loTrigger) { this.loTrigger = loTrigger; }
	public void setOptionStatusType(Integer optionStatusType) { this.optionStatusType = optionStatusType; }
	public void setRenewable(Integer renewable) { this.renewable = renewable; }
	public void setOptionType(Integer optionType) { this.optionType = optionType; }
	public void setReturnRateDecimal(Integer returnRateDecimal) { this.returnRateDecimal = returnRateDecimal; }
}
