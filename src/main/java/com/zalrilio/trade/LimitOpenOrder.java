/*
 * Copies one tagged order record into the inherited FxLimitOrder fields and exposes most of them
 * through plain getters. The record constructor reads the fields in a fixed order and stops at the
 * first FieldNotFoundException, so a record missing any named field yields no object. Getters hand
 * back the stored references unchanged, and a getter for a field the constructor did not fill
 * returns that field's default. getOrderType is the only getter that converts anything, mapping
 * the stored int code through OrderAcceptType.fromCode on each call.
 */
package com.zalrilio.trade;

import com.zalrilio.client.base.FxLimitOrder;
import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Fills the inherited FxLimitOrder fields from one order record.
 */
public class LimitOpenOrder extends FxLimitOrder {
	/**
	 * Leaves every inherited field at its default. Only the record constructor fills them.
	 */
	public LimitOpenOrder(){}
	/**
	 * No read is guarded by hasField, so every named field must be in the record. This includes
	 * nOrder, the trade dates, nOrderStatusType, dtLimitReached, sAgentCode, nAgentGroupType and
	 * nChangeID, whose values are dropped.
	 */
	public LimitOpenOrder(Record rec) throws FieldNotFoundException	{
		// nLimitOpenID and nID go to two different fields. getLimitOpenId returns only the first.
		limitOpenId = rec.getLong("nLimitOpenID");
		orderId = rec.getLong("nID");
		rec.getInteger("nOrder");
		ticket = rec.getInteger("nTicket");
		// dtCreate and dtOutstanding are kept as timestamps; their ...Trade companions are read as
		// dates only to require them.
		createTime = rec.getTimestamp("dtCreate");
		rec.getDate("dtCreateTrade");
		outstandingTime = rec.getTimestamp("dtOutstanding");
		rec.getDate("dtOutstandingTrade");
		clientCode = rec.getString("sClientCode");
		marketCode = rec.getInteger("nMarketCode");
		side = rec.getInteger("nSide");
		size = rec.getBigDecimal("nSize");
		filledSize = rec.getBigDecimal("nFilledSize");
		remainSize = rec.getBigDecimal("nRemainSize");
		orderType = rec.getInteger("nOrderType");
		// The four price fields are copied whatever the order type, so a type that uses only a
		// limit price still needs stop, stop loss and take profit in the record.
		limitPrice = rec.getBigDecimal("numLimitPrice");
		stopPrice = rec.getBigDecimal("numStopPrice");
		stopLoss = rec.getBigDecimal("numStopLoss");
		takeProfit = rec.getBigDecimal("numTakeProfit");
		rec.getInteger("nOrderStatusType");
		rec.getTimestamp("dtLimitReached");
		rec.getDate("dtLimitReachedTrade");
		// The barrier reads come after the status and limit-reached reads, which only require
		// those fields to exist.
		upperBarrier = rec.getBigDecimal("numUpperBarrier");
		lowerBarrier = rec.getBigDecimal("numLowerBarrier");
		activatedTime = rec.getTimestamp("dtActivated");
		productName = rec.getString("sProductName");
		decimal = rec.getInteger("nDecimal");
		rec.getString("sAgentCode");
		rec.getInteger("nAgentGroupType");
		rec.getInteger("nChangeID");
	}
	/**
	 * Holds dtActivated as read from the record.
	 */
	public Timestamp getActivated() {
		return activatedTime;
	}
	public String getClientCode() {
		return clientCode;
	}
	public Timestamp getCreated() {
		return createTime;
	}
	/**
	 * Holds nDecimal, the record's own decimal count for this order's prices.
	 */
	public Integer getDecimal() {
		return decimal;
	}
	public BigDecimal getFilledSize() {
		return filledSize;
	}
	public Long getLimitOpenId() { //NOTE: do not confuse w/ orderId!
		return limitOpenId;
	}
	public Integer getTicket() {
		return ticket;
	}    	
	/**
	 * Converted from the stored int code on every call rather than kept as an object.
	 */
	public OrderAcceptType getOrderType() {
		return OrderAcceptType.fromCode(orderType);
	}
	public BigDecimal getLimitPrice() {
		return limitPrice;
	}
	/**
	 * size, getFilledSize and getRemainSize each return their own record field, so none of them is
	 * computed from the others.
	 */
	public BigDecimal getSize() {
		return size;
	}
	public BigDecimal getLowerBarrier() {
		return lowerBarrier;
	}
	public Integer getMarketCode() {
		return marketCode;
	}
	public String getProductName() {
		return productName;
	}
	public BigDecimal getRemainSize() {
		return remainSize;
	}
	public Integer getSide() {
		return side;
	}
	public BigDecimal getStopLoss() {
		return stopLoss;
	}
	public BigDecimal getStopPrice() {
		return stopPrice;
	}
	public BigDecimal getTakeProfit() {
		return takeProfit;
	}
	public BigDecimal getUpperBarrier() {
		return upperBarrier;
	}
}
