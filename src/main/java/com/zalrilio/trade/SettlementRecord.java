/*
 * Copies a settlement record from a Record onto the FxSpotDeal fields and provides getters. Two of
 * the getters turn stored codes into OrderStatus and OrderAcceptType values. The constructor
 * accepts two field layouts: for the id, order, price and open details it reads one name when
 * present and falls back to another otherwise.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.client.base.FxSpotDeal;

import java.math.BigDecimal;
import java.sql.Date;

public class SettlementRecord
  extends FxSpotDeal
{
  public String getClientCode()
  {
    return this.clientCode;
  }
  
  public OrderStatus getOrderSettleStatus()
  {
    // Converts the stored code through OrderStatus.fromCode on every call, and keeps no converted
    // value.
    return OrderStatus.fromCode(this.orderSettleStatus);
  }
  
  public OrderAcceptType getOrderSettleType()
  {
    // Converts the stored settle-type code through OrderAcceptType.fromCode on every call.
    return OrderAcceptType.fromCode(this.orderSettleType);
  }
  
  public BigDecimal getSettlePrice()
  {
    return this.price;
  }
  
  public Integer getTicket()
  {
    return this.ticket;
  }
  
  public Long getId()
  {
    return this.id;
  }
  
  public BigDecimal getSize()
  {
    return this.size;
  }
  
  public Integer getMarketCode()
  {
    return this.marketCode;
  }
  
  public Date getOpenTradeTime()
  {
    return this.openTradeTime;
  }
  
  public Integer getOpenOrder()
  {
    return this.openOrder;
  }
  
  public BigDecimal getOpenPrice()
  {
    return this.openPrice;
  }
  
  public Integer getOptionType()
  {
    return this.optionType;
  }
  
  public BigDecimal getOrgOrderSize()
  {
    return this.orgSize;
  }
  
  /**
   * Returns the inherited side, which the constructor fills from nSettleSide.
   */
  public Integer getSettleSide()
  {
    return this.side;
  }
  
  public SettlementRecord(Record record)
    throws FieldNotFoundException
  {
    this.kind = 1;
    // Reads nID when present and nOpenID otherwise. When a record has both names, the first one
    // wins, and the same rule applies to the order, price and open fields below.
    this.id = record.getLong(record.hasField("nID") ? "nID" : "nOpenID");
    this.settleId = record.getInteger("nSettleID");
    this.orderNumber = record.getInteger(record.hasField("nOrder") ? "nOrder" : "nSettleOrder");
    this.ticket = record.getInteger("nTicket");
    this.clientCode = record.getString("sClientCode");
    
    this.marketCode = record.getInteger("nMarketCode");
    this.side = record.getInteger("nSettleSide");
    record.getInteger("nOpenSide");
    record.getInteger("nSettleSide");
    
    this.size = record.getBigDecimal("nSize");
    // The settle price comes from numPrice, or from numSettlePrice when numPrice is absent, and
    // getSettlePrice returns it.
    this.price = record.getBigDecimal(record.hasField("numPrice") ? "numPrice" : "numSettlePrice");
    record.getBigDecimal("numPreRequotePrice");
    
    this.orderSettleType = record.getInteger("nOrderSettleType");
    this.orderSettleStatus = record.getInteger("nOrderSettleStatusType");
    record.getTimestamp("dtCreate");
    record.getDate("dtCreateTrade");
    record.getTimestamp("dtExecute");
    record.getDate("dtExecuteTrade");
    
    // The open order, open price and open date each pick their field on their own, either the
    // nOpenOrder, numOpenPrice and dtOpenTrade names or the nOSOrder, numOSPrice and
    // dtOutstandingTrade names, so one record may mix the two layouts.
    this.openOrder = record.getInteger(record.hasField("nOpenOrder") ? "nOpenOrder" : "nOSOrder");
    this.openPrice = record.getBigDecimal(record.hasField("numOpenPrice") ? "numOpenPrice" : "numOSPrice");
    this.openTradeTime = record.getDate(record.hasField("dtOpenTrade") ? "dtOpenTrade" : "dtOutstandingTrade");
    
    record.getBigDecimal("numPL");
    record.getBigDecimal("numCommission");
    
    record.getString("sAgentCode");
    record.getInteger("nAgentGroupType");
    record.getInteger("nSourceType");
    
    this.premium = record.getBigDecimal("numPremium");
    record.getBigDecimal("numStrikeLevel");
    this.payoutRate = record.getBigDecimal("numPayoutRate");
    record.getDate("dtOptionExpiry");
    record.getBigDecimal("numSpotPrice");
    record.getString("sExpiryDesc");
    record.getInteger("nOptionStatusType");
    this.optionType = record.getInteger("nOptionType");
    this.productName = record.getString("sProductName");
    record.getString("sRefID");
    
    // The precision comes from nDecimal and the original size from nOrgOrderSize, which
    // getOrgOrderSize returns.
    this.decimals = record.getInteger("nDecimal");
    this.orgSize = record.getBigDecimal("nOrgOrderSize");
  }
}
