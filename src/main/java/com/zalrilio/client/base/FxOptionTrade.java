package com.zalrilio.client.base;

import com.zalrilio.trade.OrderStatus;
import com.zalrilio.trade.PositionStatus;
import com.zalrilio.trade.OrderStatus3;
import com.zalrilio.trade.DealerHoldStatus;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * The type field selects the trade family and decides the key used by equals and hashCode, the
 * status table used by getStatusText, and the toString format.
 */
public class FxOptionTrade implements Serializable {
    protected Date createTradeDate;
    protected BigDecimal openPrice;
    protected Integer openOrder;
    protected BigDecimal loTrigger;
    protected String periodDurationName;
    protected Integer investId;
    protected Integer investSeq;
    protected Timestamp optionExpiry;
    protected BigDecimal payoutRate;
    protected BigDecimal orderPL;
    protected BigDecimal hiTrigger;
    protected BigDecimal optionHitPrice;
    protected Integer optionStatusType;
    protected Boolean renewable;
    protected BigDecimal invest;
    protected Integer optionType;
    protected Integer branchCode;
    protected Integer decimals;
    protected BigDecimal pl;
    protected Timestamp optionHitTime;

    protected Integer strategy;
    protected Integer timeSpanSecond;
    protected BigDecimal expirePrice;
    protected BigDecimal outstandingSize;
    protected Integer periodDurationId;
    /**
     * Holds one of 1 to 7, as listed in the block comment further down. Any other value makes
     * every isX test false.
     */
    protected int type;
    /**
     * @uml.property  name="durationType"
     */
    protected String durationType;
    protected String clientCode;
    protected BigDecimal strikePrice;
    protected Integer unitContractSize;
    protected BigDecimal optPremium;
    protected Integer orderNumber;
    protected Date processedTradeTime;
    protected Integer ticket;
    protected Integer deliveryType;
    protected  Long id;
    protected  Integer settleId;
    protected Long limitOpenId;
    protected Integer limitStopId;
    protected Timestamp createTime;
    protected Date openOutstandingTrade;
    protected Timestamp processedTime;
    protected Date openTradeDate;
    protected Integer period;
    protected  Integer orderType;
    protected Integer orderStatusType;
    protected Integer marketCode;
    protected Integer side;
    protected Integer structId;
    protected BigDecimal size;
    protected BigDecimal floatingPL;
    protected BigDecimal price;
    protected BigDecimal payout;
    protected BigDecimal dayHedgeMargin;
    protected BigDecimal dayMargin;
    protected String productName;
    protected Integer returnRateDecimal;




    /**
     * @return investId The investId of the FX Option
     */
    public int getQuantity() {

        // Unboxes investId. This int getter, like the other int getters here, throws
        // NullPointerException when its field is unset.
        return investId;
    }
    /**
     * @return investSeq The lot size of the FX Option
     */
    public int getLotSize() {
        return investSeq;
    }

    /**
     * @return limitOpenId The identifier of a limit order
     *
     */
    public long getSecondaryId() {
        return limitOpenId;

    }
    /**
     * @return limitStopId The identifier paired with the trade id of a limit swap
     */
    public int getSide() {

        return limitStopId;
    }
    /**
     * @return marketCode The marketCode shown as "M" of the trade
     */
   public  int getLevel() {

        return marketCode;
    }

    /**
     * @return openOrder The currency code of the FX Option
     */
   public int getCurrencyCode() {

        return openOrder;
    }
    /**
     * @return optionStatusType An integer to denote the optionStatusType to be applied to the amounts
     */
   public Integer getPrecision()
    {
        return optionStatusType;
    }

    /**
     * @return optionType The code compared against to decide the settled, adjusted and period label forms
     */
    public Integer getDecimals()
    {
        return optionType;
    }
    /**
     * @return orderNumber The identifier of the account
     */
    public Integer getBookId() {
        return orderNumber;
    }

    /**
     * @return orderStatusType The orderStatusType code assigned to the FX Option trade
     */
   public  int getBuyCount() {
        return orderStatusType;
    }

    /**
     * @return orderType The code that marks the trade as settled when 8
     */
    public int getSellCount() {
        return orderType;
    }




    /**
     * @return floatingPL The floatingPL of the FX Option
     */
   public BigDecimal getRate() {
        return floatingPL;
    }


    /**
     * @return period The period assigned to the FX Option
     */
    public int getTenor() {
        return period;
    }
    /**
     * @return periodDurationId The days in the period unit of the FX Option
     */
    public int getTenorDays() {
        return periodDurationId;

    }
    /**
     * @return decimals The legs of the FX Option
     */
    public Integer getLegCount()
    {
        return decimals;
    }

    /**
     * @return settleId The product type of the trade
     */
    public int getProductType() {
        return settleId;
    }

    /**
     * @return side The code shown as "B/S" of the trade
     */
    public Integer getStyle()
    {
        return side;
    }

    /**
     * @return size The size of the FX Option
     */
    public BigDecimal getAmount() {
        return size;
    }

    /**
     * @return strategy The option type code, 0 for call
     */
    public Integer getVolume() {
       return strategy;
    }

    /**
     * @return ticket The ticket number assigned to the record
     */
    public Integer getSequence() {
        return ticket;
    }

    /**
     * @return signedQuantity The signed option quantity
     */
    public Integer getSignedQuantity() {
        // For FX options and swaps that are not rejected, the result is orderNumber. Rejected ones and
        // the other listed kinds get the negated ticket, so ticket 5 gives -5. A null ticket
        // or an unlisted type gives null.
        if(isFxo())
        {
            if(orderStatusType != PositionStatus.REJECTED.getCode())

                return orderNumber;
            else

            return ( (ticket != null) ? ticket * -1 : null);
        }
        else if(isSwap())
        {
            if(orderStatusType != OrderStatus.REJECTED.getCode())
                return  orderNumber;

        // Sits outside the inner if, so a rejected swap falls through to the negated ticket.
        return ((ticket != null) ? ticket * -1 : null);
        }
        else if(isLimitOrder() || isLimitSwap() || isSwapAlt() || isVariant() || isFxoAlt() )
        {
            return ( (ticket != null) ? ticket * -1 : null);
        }

        return null;
    }
    /**
     * @return timeSpanSecond The period units assigned to the FX Option
     */
    public Integer getTenorUnits() {
     return timeSpanSecond;
    }

    /**
     * @return structId The deal count assigned to the FX Option trade
     */
    public int getDealCount()
    {
        return structId;
    }

    /**
     * @return payoutRate The payoutRate of the FX Option, less 100 unless adjusted
     */
   public BigDecimal getAdjustedStrike() {

        // For example, payoutRate 105.5 gives 5.5, but it comes back unchanged when optionType is 11.
        if(payoutRate == null)
            return  null;

        if(this.isAdjusted() )
            return  payoutRate;

        return payoutRate.subtract(new BigDecimal("100")) ;
    }



    /**
     * @return clientCode The user clientCode assigned to an FX Option
     */
    public String getReference() {
        return clientCode;
    }

    /**
     * @return deliveryType Returns the settlement type assigned to the FX option
     */
    public String getSettlementType()
    {
     // Code 1 gives "Cash", 0 gives "Position" and any other code gives null. Comparing against
     // the literals unboxes the field, so a null deliveryType throws NullPointerException.
     return  (deliveryType == 1) ? "Cash" : ((deliveryType == 0) ? "Position" : null);
    }

    /**
     * @return  processedTradeTime returns the end date assigned to the trade
     */
    public Date getEndDate()
    {
        return processedTradeTime;
    }


    /**
     * @see  "The type of the deal."
     * @return durationType
     */
    public String getTypeName() {
        return durationType;
    }



    /**
     * @return optionExpiry The start time of the FX Option
     */
    public Timestamp getStartTime() {
        return optionExpiry;

    }

    public String getStatusText()
    {
        // Each type reads the status code from its own table. FxoAlt has no table and always gets
        // null, as does any code a table does not know.
        if(isFxo() || isVariant() )
        {
            PositionStatus status = PositionStatus.fromCode(this.orderStatusType);
            if(status != null)
                return status.getDescription();
        }
        else if(isSwap() || isSwapAlt()) {
            OrderStatus status = OrderStatus.fromCode(this.orderStatusType);
            if(status != null)
              return status.getDescription();
        }
        else if(isLimitOrder())
        {
            OrderStatus3 status = OrderStatus3.fromCode(this.orderStatusType);
            if(status != null)
              return status.getDescription();
        }
        else if(isLimitSwap())
        {
            DealerHoldStatus status = DealerHoldStatus.fromCode(this.orderStatusType);
            if(status != null)
            return status.getDescription();
        }
        return null;
    }


    /**
     * @return optionHitTime The end time of the FX Option
     */
    public Timestamp getEndTime() {
        return optionHitTime;
    }
    /**
     * @return periodDurationName The periodDurationName assigned to the FX Option
     */
    public String getComment() {
        return periodDurationName;
    }

    /**
     * @return processedTime The update timestamp of the trade
     */
    public Timestamp getUpdateTime()
    {
        return processedTime;
    }

    /**
     * @return productName A productName assigned to the FX Option
     */
    public String getNote()
    {
        return productName;
    }

    /**
     *  @param useAltTime Value when true indicates that the alternative timestamp is being sought
     * @return timestamp The alternative timestamp for a variant when sought, else the update time
     */
    public Timestamp getTimestamp(boolean useAltTime) {
        // Only a Variant can return createTime. Every other type ignores the flag and returns
        // processedTime.
        if(isVariant() && useAltTime)
            return createTime;
        else
           return processedTime;
    }
    /**
     * @return The option type, "Call" for 0, otherwise "Put", or null when not set
     */
    public  String getOptionType()
    {
        // Any non-zero code reads as "Put".
        return (strategy != null) ? (strategy == 0) ? "Call" : "Put" : null;
    }

    @Override
    public boolean equals(Object obj)
    {
       if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FxOptionTrade))
            return false;
      FxOptionTrade other = (FxOptionTrade) obj;
        if (other.type != type)
            return false;
        // The keys are id for kinds 1 and 5, id plus settleId for 2 and 6,
        // limitOpenId for 3, and id plus limitStopId for 4. The other object's key fields must be
        // non-null. A Variant or unknown type equals only itself.
        switch(type)
        {
            case 1:
            case 5:
                return other.id.equals(id);
            case 2:
            case 6:
                return other.id.equals(id)  && other.settleId.equals(settleId);
            case 3:
                return other.limitOpenId.equals(limitOpenId);
            case 4:
                return other.id.equals(id)  && other.limitStopId.equals(limitStopId);
        }

        return false;

    }



    /**
     * @return openTradeDate The expiry date assigned to the FX Option
     */
    public Date getExpiryDate() {
        return openTradeDate;
    }

    /**
     * @return The period units label when optionType is 12, otherwise the periodDurationName
     */
    public String getTenorLabel() {
        // Unboxes optionType, so a null value throws NullPointerException here.
        return (optionType == 12) ? getTenorUnitsLabel() : periodDurationName;
    }

    /**
     * @return optPremium The optPremium of the FX Option
     */
    public BigDecimal getPremium() {
        return optPremium;
    }
    /**
     * @return tenorLabel The period units followed by "s", or null
     */
    public String getTenorUnitsLabel() {
        // For example, timeSpanSecond 3 gives "3s".
        return (timeSpanSecond != null) ? timeSpanSecond + "s" : null;
    }

    /**
     * @return strikePrice The payoutRate value of the FX Option
     */
    public BigDecimal getStrikeValue() {
        return strikePrice;
    }

    /**
     * @return  fxos returns true if trade is a swap
     */
    public boolean isSwap()
    {
        return type == 2;
    }
    @Override
    public int hashCode() {

        // This must hash the same fields equals compares for each type, so change the two
        // together. For example, type 2 with id 7 and settleId 3 gives 31*(7+31)+3 = 1181.
        switch (type) {
            case 1:
            case 5:
                return 31 + id.hashCode();
            case 2:
            case 6:
                return ( 31 * (id.hashCode() + 31)) + settleId.hashCode();
            case 4:
                return ( 31 * (id.hashCode() + 31)) + limitStopId.hashCode();
            case 3:
                return 31 + limitOpenId.hashCode();
            default:
                // Variants and unknown kinds all hash to 0.
                return 0;
        }
    }



    /**
     * @return expirePrice The forward floatingPL of the FX Option
     */
    public BigDecimal getForwardRate()
    {
        return expirePrice;
    }

    /**
     * @return  lfo returns true if trade is an FX Limit order
     */
    public boolean isLimitOrder()
    {
        return type == 3;
    }

    /**
     * @return payout The notional size of the trade
     */
    public BigDecimal getNotionalAmount() {
        return payout;
    }

    /**
     * @return  lfx returns true is trade is an FX Limit Swap
     */
    public boolean isLimitSwap()
    {
        return type == 4;
    }

    /**
     * @return hiTrigger The Hedge size of the FX Option
     */
    public BigDecimal getHedgeAmount() {
        return hiTrigger;
    }

    /**
     * @return	true for an option order (order type 8, OrderAcceptType.OPTION_ORDER) that carries an
     *          option type
     */
    public boolean isSettled() {
        // A null optionType gives false without reading orderType. Otherwise it is an option order
        // when orderType is 8, whatever optionType holds, and a null orderType throws
        // NullPointerException.
        return (optionType == null) ? false : orderType == 8;
    }

    /**
     * @return loTrigger The loTrigger of the FX Option
     */
    public BigDecimal getDelta() {
        return loTrigger;
    }


    /**
     * @return	fxo returns true if trade is an FX option
     */
    public boolean isFxo()
    {
        return type == 1;
    }

    /**
     * @return optionHitPrice The optionHitPrice of the FX Option
     */
    public BigDecimal getGamma() {
        return optionHitPrice;
    }

    /**
     * @return	adjusted returns true for a trade with an adjusted floatingPL
     */
    public boolean isAdjusted()
    {
        // True only when optionType is exactly 11. Null gives false.
        return (optionType == null) ? false :  11 == optionType;
    }

    /**
     * @return spread The size for the kinds that carry it, or null
     */
    public BigDecimal getSpread() {
        // An unsettled trade yields size for kinds 1 to 4 and null for FxoAlt, SwapAlt and
        // Variant.
        if(!isSettled())
        {
            if(isFxo() || isLimitOrder() || isLimitSwap() || isSwap())
                return size;
            else
            return null;
        }
        else
        {
           // optionType is non-null here, since isSettled returned true. A settled trade yields
           // size only when optionType is 2.
           return (optionType == 2) ? size : null;
        }
     }

    /*
    * Kind of trade:
    *  1 FX Option, 2 Swap, 3 Limit Order, 4 Limit Swap,
    *  5 FxoAlt, 6 SwapAlt, 7 Variant
    */

    /**
     * @return	swapAlt returns true is trade is a SwapAlt
     */
    public boolean isSwapAlt()
    {
        return type == 6;
    }

    /**
     * @return openPrice The base currency size of the FX Option
     */
    public BigDecimal getBaseAmount() {
        return openPrice;
    }

    /**
     * @return returns true if trade is an FxoAlt
     */
    public boolean isFxoAlt()
    {
        return type == 5;
    }


    /**
     * @return outstandingSize The counter currency size for the FX Option
     */
    public BigDecimal getCounterAmount() {
        return outstandingSize;
    }

    /**
     * @return variant returns true if trade is a Variant
     */
    public boolean isVariant()
    {
        return type == 7;
    }

    /**
     * @return pl The pl of the FX Option
     */
    public BigDecimal getFee() {
        return pl;
    }

    /**
     * @return renewable returns true if FX Option is an renewable state
     */
    public Boolean getActive()
    {
        return renewable;
    }

    /**
     * @return dayMargin The dayMargin of the FX Option
     */
    public BigDecimal getMargin() {
        return dayMargin;
    }

    /**
     * @return  dayHedgeMargin The dayHedgeMargin value of the FX Option
     */
    public BigDecimal getVega()
    {
        return dayHedgeMargin;
    }

    /**
     * @return orderPL The orderPL value of the FX Option
     */
   public  BigDecimal getTheta() {
        return orderPL;
    }

    @Override
    public String toString() {
       StringBuilder builder =  new StringBuilder();
        // Kinds 5 and 6 print the same prefixes as 1 and 2, so the text alone does not tell them
        // apart. A Variant prints an empty string.
        switch(type)
        {
            case 1:
                return builder.append("FXO:").append(id).append(" M:").append(marketCode).append(" B/S:").append(side).append(" OS:").append(size).append(" $:").append(price).toString();
            case 2:
                return builder.append("FXOS:").append(id).append(",").append(settleId).append(" M:").append(marketCode).append(" B/S:").append(side).append(" SS:").append(size).toString();

            case 3:
                return builder.append("FXOLO:").append(limitOpenId).append(" M:").append(marketCode).append(" B/S:").append(side).append(" OS:").append(size).toString();

            case 4:
                return builder.append("FXOLS:").append(id).append(",").append(limitStopId).append(" M:").append(marketCode).append("B/S:").append(side).append(" OS:").append(size).toString();

            case 5:
                return builder.append("FXO:").append(id).append(" M:").append(marketCode).append(" B/S:").append(side).append(" OS:").append(size).append(" $:").append(price).toString();

            case 6:
                return builder.append("FXOS:").append(id).append(",").append(settleId).append(" M:").append(marketCode).append(" B/S:").append(side).append(" SS:").append(size).toString();

            default:
                return "";
        }

    }

    /**
     * @return price The size shown as "$" of the trade
     */
    public BigDecimal getAdjustment()
    {
        return price;
    }


    /**
     * @return  invest The invest assigned to the FX Option.
     */
    public BigDecimal getInterest()
    {
        return invest;
    }

    /**
     * @return unitContractSize The unitContractSize of the FX Option
     */
    public int getCount()
    {
        return unitContractSize;
    }

    /**
     * @return returnRateDecimal The returnRateDecimal number assigned to the FX Option record.
     */
    public int getReturnRateDecimals()
    {
        return returnRateDecimal;
    }

    /**
     * @return deliveryType The settlement type of the FX Option
     */
    public int getStatus()
    {
        return deliveryType;
    }

    /**
     * Sorts the status code into 1 open, 2 pending, 3 done or 4 cancelled by the status table of
     * the type, as getStatusText picks it (FxoAlt reads the table of its FX Option form). Any
     * other code, or a null one, gives 0.
     */
    private int getStatusGroup()
    {
        if(orderStatusType == null)
            return 0;
        int code = orderStatusType;
        if(isFxo() || isFxoAlt() || isVariant())
        {
            if(code == PositionStatus.OUTSTANDING.getCode() || code == PositionStatus.PARTIALLY_CLOSED.getCode() || code == PositionStatus.OPENED.getCode())
                return 1;
            if(code == PositionStatus.DEALER_PENDING.getCode() || code == PositionStatus.REQUOTE.getCode() || code == PositionStatus.CLIENT_PENDING.getCode() || code == PositionStatus.PROCESSING.getCode())
                return 2;
            if(code == PositionStatus.FULLY_CLOSED.getCode())
                return 3;
            if(code == PositionStatus.CANCELLED.getCode() || code == PositionStatus.REJECTED.getCode() || code == PositionStatus.TIMEOUT.getCode() || code == PositionStatus.INSUFFICIENT_EM.getCode())
                return 4;
        }
        else if(isSwap() || isSwapAlt())
        {
            if(code == OrderStatus.ACTIVE.getCode())
                return 1;
            if(code == OrderStatus.DEALER_PENDING.getCode() || code == OrderStatus.REQUOTE.getCode() || code == OrderStatus.CLIENT_PENDING.getCode() || code == OrderStatus.PROCESSING.getCode() || code == OrderStatus.CANCELLING.getCode() || code == OrderStatus.DEALER_HOLD.getCode())
                return 2;
            if(code == OrderStatus.DONE.getCode())
                return 3;
            if(code == OrderStatus.CANCELLED.getCode() || code == OrderStatus.REJECTED.getCode() || code == OrderStatus.TIME_OUT.getCode() || code == OrderStatus.UNDONE.getCode() || code == OrderStatus.INSUFFICIENT_EM.getCode())
                return 4;
        }
        else if(isLimitOrder())
        {
            if(code == OrderStatus3.EFFECTIVE.getCode())
                return 1;
            if(code == OrderStatus3.LP_PENDING.getCode())
                return 2;
            if(code == OrderStatus3.DONE.getCode())
                return 3;
            if(code == OrderStatus3.CANCELLED.getCode() || code == OrderStatus3.INSUFFICIENT_EM_CANCELLED.getCode())
                return 4;
        }
        else if(isLimitSwap())
        {
            DealerHoldStatus status = DealerHoldStatus.fromCode(code);
            if(status == DealerHoldStatus.EFFECTIVE)
                return 1;
            if(status == DealerHoldStatus.DEALER_HOLD_CANCELLING || status == DealerHoldStatus.DEALER_HOLD_PENDING_CONVERSION)
                return 2;
            if(status == DealerHoldStatus.DONE)
                return 3;
            if(status == DealerHoldStatus.CANCELLED || status == DealerHoldStatus.INSUFFICIENT_EM_CANCELLED)
                return 4;
        }
        return 0;
    }

    /**
     * @return true while the trade or order is outstanding or effective
     */
    public boolean isOpen()
    {
        return getStatusGroup() == 1;
    }

    /**
     * @return true while the order waits on the dealer, the client or processing
     */
    public boolean isPending()
    {
        return getStatusGroup() == 2;
    }

    /**
     * @return true once the order is done or the position fully closed
     */
    public boolean isFilled()
    {
        return getStatusGroup() == 3;
    }

    /**
     * @return true once the order is cancelled, rejected, timed out or undone
     */
    public boolean isCancelled()
    {
        return getStatusGroup() == 4;
    }

    /**
     * @return true once the trade is done or cancelled
     */
    public boolean isClosed()
    {
        return isFilled() || isCancelled();
    }

    public Long getTradeId()
    {
        // May be null. Limit orders (type 3) are keyed by limitOpenId instead.
        return id;
    }
}
