/*
 * Builds an order snapshot from a tagged record, reading its fields in a fixed sequence into
 * fields inherited from FxSpotDeal and keeping order, pricing, option and product values. Two
 * trailing fields are optional and are read only when the record has them. Getters return the
 * stored values, while getStatus and getOrderType turn the stored integer codes into
 * PositionStatus and OrderAcceptType objects.
 */
package com.zalrilio.trade;

import com.zalrilio.client.base.FxSpotDeal;
import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
	Order details read from a record.
**/
public class OrderDetail extends FxSpotDeal
{
	
	/**
	 * A FieldNotFoundException from any read propagates out, so no OrderDetail is built from a
	 * record that lacks a required field; only the hasField-guarded fields at the end may be
	 * missing.
	 */
	public OrderDetail(Record r) throws FieldNotFoundException
	{
		// kind is fixed at 0 for every OrderDetail, whatever the record holds.
		this.kind = 0;
		
		orderNumber = r.getInteger("nOrder");
		ticket = r.getInteger("nTicket");
		r.getTimestamp("dtCreate");
		r.getDate("dtCreateTrade");
		outstandingTime = r.getTimestamp("dtOutstanding");
		r.getDate("dtOutstandingTrade");
		clientCode = r.getString("sClientCode");
		
		marketCode = r.getInteger("nMarketCode");
		
		side = r.getInteger("nSide");
		size = r.getBigDecimal("nSize");
		price = r.getBigDecimal("numPrice");
		
		r.getBigDecimal("numPreRequotePrice");
		
		orderType = r.getInteger("nOrderType");
		orderStatusType = r.getInteger("nOrderStatusType");
		
		id = r.getLong("nID");
		
		outstandingSize = r.getBigDecimal("nOutstandingSize");
		
		r.getString("sAgentCode");
		
		r.getInteger("nAgentGroupType");
		premium = r.getBigDecimal("numPremium");
		r.getInteger("nOptionExpiryType");
		r.getDate("dtOptionExpiry");
		payoutRate = r.getBigDecimal("numPayoutRate");
		r.getBigDecimal("numStrikeLevel");
		r.getBigDecimal("numSpotPrice");
		r.getString("sExpiryDesc");
		r.getInteger("nOptionStatusType");
		optionType = r.getInteger("nOptionType");
		
		productName = r.getString("sProductName");
		r.getString("sRefID");
		r.getBigDecimal("numDayHedgeMarginMBP");
		r.getBigDecimal("numDayMarginMBP");
		decimals = r.getInteger("nDecimal");
		r.getInteger("nUnitContractSize");
		
		// nOrgOrderSize may be absent; then orgSize keeps the value FxSpotDeal gave it, and
		// getOrgSize returns that value.
		if (r.hasField("nOrgOrderSize"))
		{
			orgSize = r.getBigDecimal("nOrgOrderSize");
		}
		
		if (r.hasField("numFloatingPL"))
		{
			r.getBigDecimal("numFloatingPL");
		}
	}
	
	/**
	    Client code.
	**/
	public String getClientCode()
	{
		return clientCode;
	}
	
	/**
	    Number of decimals to round to.
	**/
	public Integer getDecimals()
	{
		return decimals;
	}
	
	/**
	    Order ID.
	**/
	public Long getId()
	{
		return id;
	}
	
	/**
	    Order size.
	**/
	public BigDecimal getSize()
	{
		return size;
	}
	
	/**
	    Market code.
	**/
	public Integer getMarketCode()
	{
		return marketCode;
	}
	
	/**
	    Outstanding time of the order.
	**/
	public Timestamp getOutstandingTime()
	{
		return outstandingTime;
	}
	
	/**
	    Order number.
	**/
	public Integer getOrderNumber()
	{
		return orderNumber;
	}
	
	/**
	    Order status.
	**/
	public PositionStatus getStatus()
	{
		// Decodes with PositionStatus, not OrderStatus, so code 2 reads as Partially Closed; a
		// code that PositionStatus does not list gives null.
		return PositionStatus.fromCode(orderStatusType);
	}
	
	/**
	    Order accept type.
	**/
	public OrderAcceptType getOrderType()
	{
		return OrderAcceptType.fromCode(orderType);
	}
	
	/**
	    Order price.
	**/
	public BigDecimal getPrice()
	{
		return price;
	}
	
	/**
	    Order ticket number.
	**/
	public Integer getTicketNumber()
	{
		return ticket;
	}
	
	public Integer getOptionType()
	{
		return optionType;
	}
	
	public BigDecimal getOrgSize()
	{
		return orgSize;
	}
	
	/**
	    Outstanding size.
	**/
	public BigDecimal getOutstandingSize()
	{
		return outstandingSize;
	}
	
	public BigDecimal getPayoutRate()
	{
		return payoutRate;
	}
	
	public BigDecimal getPremium()
	{
		return premium;
	}
	
	/**
	    Product name.
	**/
	public String getProductName()
	{
		return productName;
	}
	
	/**
	    Order side.
	**/
	public Integer getSide()
	{
		return side;
	}
}
