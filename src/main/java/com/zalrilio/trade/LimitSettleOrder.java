/*
 * Builds a limit settlement order from one tagged `Record` by copying named fields into fields
 * inherited from `FxLimitOrder`, then exposes them through getters. Each value is read once in the
 * constructor, so later changes to the record do not affect the order. The constructor declares
 * `FieldNotFoundException`, which propagates from the record reads. In `MessageCodec.parseOrders`
 * this type is chosen for records whose `sObjName` is `FXLimitSettle`.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class LimitSettleOrder extends com.zalrilio.client.base.FxLimitOrder {

    /**
     * Reads the fields in a fixed sequence. Some lookups keep no result, and numeric fields are
     * taken as `Integer`, `Long` or `BigDecimal` according to the getter used for each name.
     */
    public LimitSettleOrder(Record record) throws FieldNotFoundException {
        // Every order built here gets `type` 1, whatever the record holds.
        type = 1;
        // The order id is read as a `Long`, while the limit/stop id and ticket are read as
        // `Integer`s.
        orderId = record.getLong("nID");
        limitStopId = record.getInteger("nLimitStopID");
        record.getInteger("nOrder");
        ticket = record.getInteger("nTicket");
        createTime = record.getTimestamp("dtCreate");
        record.getDate("dtCreateTrade");
        record.getTimestamp("dtExecute");
        record.getDate("dtExecuteTrade");
        clientCode = record.getString("sClientCode");
        marketCode = record.getInteger("nMarketCode");
        side = record.getInteger("nSide");
        openSide = record.getInteger("nOpenSide");
        settleSide = record.getInteger("nSettleSide");
        size = record.getBigDecimal("nSize");
        filledSize = record.getBigDecimal("nFilledSize");
        remainSize = record.getBigDecimal("nRemainSize");
        limitPrice = record.getBigDecimal("numLimitPrice");
        stopPrice = record.getBigDecimal("numStopPrice");
        record.getInteger("nOrderSettleStatusType");
        // Only the raw integer is stored. `getSettleType` turns it into an `OrderAcceptType` when
        // asked.
        settleType = record.getInteger("nOrderSettleType");
        record.getTimestamp("dtLimitReached");
        record.getDate("dtLimitReachedTrade");
        upperBarrier = record.getBigDecimal("numUpperBarrier");
        lowerBarrier = record.getBigDecimal("numLowerBarrier");
        activatedTime = record.getTimestamp("dtActivated");
        productName = record.getString("sProductName");
        decimal = record.getInteger("nDecimal");
        price = record.getBigDecimal("numPrice");
        orderSize = record.getBigDecimal("nOrderSize");
        outstandingTime = record.getTimestamp("dtOutstanding");
        record.getString("sAgentCode");
        record.getInteger("nAgentGroupType");
        record.getInteger("nChangeID");

    }

    public String getClientCode() {
        return clientCode;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public Integer getDecimal() {
        return decimal;
    }

    public BigDecimal getFilledSize() {
        return filledSize;
    }

    public Long getOrderId() {
        return orderId;
    }

    /**
     * Decodes the stored settle-type integer through `OrderAcceptType.fromCode` on every call
     * instead of caching the result.
     */
    public OrderAcceptType getSettleType() {
        return OrderAcceptType.fromCode(settleType);
    }

    public BigDecimal getLimitPrice() {
        return limitPrice;
    }

    public Integer getLimitStopId() {
        return limitStopId;
    }

    public Integer getTicket() {
        return ticket;
    }

    public BigDecimal getSize() {
        return size;
    }

    public Integer getMarketCode() {
        return marketCode;
    }

    public Timestamp getOutstandingTime() {
        return outstandingTime;
    }

    public BigDecimal getOrderSize() {
        return orderSize;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public Integer getOpenSide() {
        return openSide;
    }

    public String getProductName() {
        return productName;
    }

    public BigDecimal getRemainSize() {
        return remainSize;
    }

    public Integer getSettleSide() {
        return settleSide;
    }

    public Integer getSide() {
        return side;
    }

    public BigDecimal getStopPrice() {
        return stopPrice;
    }

}
