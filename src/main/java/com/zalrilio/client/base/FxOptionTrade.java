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
 * The kind field selects the trade family and decides the key used by equals and hashCode, the
 * status table used by getStatusText, and the toString format.
 */
public class FxOptionTrade implements Serializable {
    protected Date tradeDate;
    protected BigDecimal baseAmount;
    protected Integer currencyCode;
    protected BigDecimal delta;
    protected String comment;
    protected Integer quantity;
    protected Integer lotSize;
    protected Timestamp startTime;
    protected BigDecimal strike;
    protected BigDecimal theta;
    protected BigDecimal hedgeAmount;
    protected BigDecimal gamma;
    protected Integer precision;
    protected Boolean active;
    protected BigDecimal interest;
    protected Integer decimals;
    protected Integer valueDays;
    protected Integer legCount;
    protected BigDecimal fee;
    protected Timestamp endTime;

    protected Integer optionType;
    protected Integer tenorUnits;
    protected BigDecimal forwardRate;
    protected BigDecimal counterAmount;
    protected Integer tenorDays;
    /**
     * Holds one of 1 to 7, as listed in the block comment further down. Any other value makes
     * every isX test false.
     */
    protected int kind;
    /**
     * @uml.property  name="typeName"
     */
    protected String typeName;
    protected String reference;
    protected BigDecimal strikeValue;
    protected Integer count;
    protected BigDecimal premium;
    protected Integer bookId;
    protected Date endDate;
    protected Integer sequence;
    protected Integer settlementType;
    protected  Long tradeId;
    protected  Integer productType;
    protected Long secondaryId;
    protected Integer side;
    protected Timestamp altTimestamp;
    protected Date valueDate;
    protected Timestamp updateTime;
    protected Date expiryDate;
    protected Integer tenor;
    protected  Integer sellCount;
    protected Integer status;
    protected Integer level;
    protected Integer style;
    protected Integer dealCount;
    protected BigDecimal amount;
    protected BigDecimal rate;
    protected BigDecimal adjustment;
    protected BigDecimal notionalAmount;
    protected BigDecimal vega;
    protected BigDecimal margin;
    protected String note;
    protected Integer revision;




    /**
     * @return quantity The quantity of the FX Option
     */
    public int getQuantity() {

        // Unboxes quantity. This int getter, like the other int getters here, throws
        // NullPointerException when its field is unset.
        return quantity;
    }
    /**
     * @return lotSize The lot size of the FX Option
     */
    public int getLotSize() {
        return lotSize;
    }

    /**
     * @return secondaryId The identifier of a limit order
     *
     */
    public long getSecondaryId() {
        return secondaryId;

    }
    /**
     * @return side The identifier paired with the trade id of a limit swap
     */
    public int getSide() {

        return side;
    }
    /**
     * @return level The level shown as "M" of the trade
     */
   public  int getLevel() {

        return level;
    }

    /**
     * @return currencyCode The currency code of the FX Option
     */
   public int getCurrencyCode() {

        return currencyCode;
    }
    /**
     * @return precision An integer to denote the precision to be applied to the amounts
     */
   public Integer getPrecision()
    {
        return precision;
    }

    /**
     * @return decimals The code compared against to decide the settled, adjusted and tenor label forms
     */
    public Integer getDecimals()
    {
        return decimals;
    }
    /**
     * @return bookId The identifier of the account
     */
    public Integer getBookId() {
        return bookId;
    }

    /**
     * @return status The status code assigned to the FX Option trade
     */
   public  int getBuyCount() {
        return status;
    }

    /**
     * @return sellCount The code that marks the trade as settled when 8
     */
    public int getSellCount() {
        return sellCount;
    }




    /**
     * @return rate The rate of the FX Option
     */
   public BigDecimal getRate() {
        return rate;
    }


    /**
     * @return tenor The tenor assigned to the FX Option
     */
    public int getTenor() {
        return tenor;
    }
    /**
     * @return tenorDays The days in the tenor unit of the FX Option
     */
    public int getTenorDays() {
        return tenorDays;

    }
    /**
     * @return legCount The legs of the FX Option
     */
    public Integer getLegCount()
    {
        return legCount;
    }

    /**
     * @return productType The product type of the trade
     */
    public int getProductType() {
        return productType;
    }

    /**
     * @return style The code shown as "B/S" of the trade
     */
    public Integer getStyle()
    {
        return style;
    }

    /**
     * @return amount The amount of the FX Option
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * @return optionType The option type code, 0 for call
     */
    public Integer getVolume() {
       return optionType;
    }

    /**
     * @return sequence The sequence number assigned to the record
     */
    public Integer getSequence() {
        return sequence;
    }

    /**
     * @return signedQuantity The signed option quantity
     */
    public Integer getSignedQuantity() {
        // For FX options and swaps that are not rejected, the result is bookId. Rejected ones and
        // the other listed kinds get the negated sequence, so sequence 5 gives -5. A null sequence
        // or an unlisted kind gives null.
        if(isFxo())
        {
            if(status != PositionStatus.REJECTED.getCode())

                return bookId;
            else

            return ( (sequence != null) ? sequence * -1 : null);
        }
        else if(isSwap())
        {
            if(status != OrderStatus.REJECTED.getCode())
                return  bookId;

        // Sits outside the inner if, so a rejected swap falls through to the negated sequence.
        return ((sequence != null) ? sequence * -1 : null);
        }
        else if(isLimitOrder() || isLimitSwap() || isSwapAlt() || isVariant() || isFxoAlt() )
        {
            return ( (sequence != null) ? sequence * -1 : null);
        }

        return null;
    }
    /**
     * @return tenorUnits The tenor units assigned to the FX Option
     */
    public Integer getTenorUnits() {
     return tenorUnits;
    }

    /**
     * @return dealCount The deal count assigned to the FX Option trade
     */
    public int getDealCount()
    {
        return dealCount;
    }

    /**
     * @return strike The strike of the FX Option, less 100 unless adjusted
     */
   public BigDecimal getAdjustedStrike() {

        // For example, strike 105.5 gives 5.5, but it comes back unchanged when decimals is 11.
        if(strike == null)
            return  null;

        if(this.isAdjusted() )
            return  strike;

        return strike.subtract(new BigDecimal("100")) ;
    }



    /**
     * @return reference The user reference assigned to an FX Option
     */
    public String getReference() {
        return reference;
    }

    /**
     * @return settlementType Returns the settlement type assigned to the FX option
     */
    public String getSettlementType()
    {
     // Code 1 gives "Cash", 0 gives "Position" and any other code gives null. Comparing against
     // the literals unboxes the field, so a null settlementType throws NullPointerException.
     return  (settlementType == 1) ? "Cash" : ((settlementType == 0) ? "Position" : null);
    }

    /**
     * @return  endDate returns the end date assigned to the trade
     */
    public Date getEndDate()
    {
        return endDate;
    }


    /**
     * @see  "The type of the deal."
     * @return typeName
     */
    public String getTypeName() {
        return typeName;
    }



    /**
     * @return startTime The start time of the FX Option
     */
    public Timestamp getStartTime() {
        return startTime;

    }

    public String getStatusText()
    {
        // Each kind reads the status code from its own table. FxoAlt has no table and always gets
        // null, as does any code a table does not know.
        if(isFxo() || isVariant() )
        {
            PositionStatus status = PositionStatus.fromCode(this.status);
            if(status != null)
                return status.getDescription();
        }
        else if(isSwap() || isSwapAlt()) {
            OrderStatus status = OrderStatus.fromCode(this.status);
            if(status != null)
              return status.getDescription();
        }
        else if(isLimitOrder())
        {
            OrderStatus3 status = OrderStatus3.fromCode(this.status);
            if(status != null)
              return status.getDescription();
        }
        else if(isLimitSwap())
        {
            DealerHoldStatus status = DealerHoldStatus.fromCode(this.status);
            if(status != null)
            return status.getDescription();
        }
        return null;
    }


    /**
     * @return endTime The end time of the FX Option
     */
    public Timestamp getEndTime() {
        return endTime;
    }
    /**
     * @return comment The comment assigned to the FX Option
     */
    public String getComment() {
        return comment;
    }

    /**
     * @return updateTime The update timestamp of the trade
     */
    public Timestamp getUpdateTime()
    {
        return updateTime;
    }

    /**
     * @return note A note assigned to the FX Option
     */
    public String getNote()
    {
        return note;
    }

    /**
     *  @param useAltTime Value when true indicates that the alternative timestamp is being sought
     * @return timestamp The alternative timestamp for a variant when sought, else the update time
     */
    public Timestamp getTimestamp(boolean useAltTime) {
        // Only a Variant can return altTimestamp. Every other kind ignores the flag and returns
        // updateTime.
        if(isVariant() && useAltTime)
            return altTimestamp;
        else
           return updateTime;
    }
    /**
     * @return The option type, "Call" for 0, otherwise "Put", or null when not set
     */
    public  String getOptionType()
    {
        // Any non-zero code reads as "Put".
        return (optionType != null) ? (optionType == 0) ? "Call" : "Put" : null;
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
        // The keys are tradeId for kinds 1 and 5, tradeId plus productType for 2 and 6,
        // secondaryId for 3, and tradeId plus side for 4. The other object's key fields must be
        // non-null. A Variant or unknown kind equals only itself.
        switch(kind)
        {
            case 1:
            case 5:
                return other.tradeId.equals(tradeId);
            case 2:
            case 6:
                return other.tradeId.equals(tradeId)  && other.productType.equals(productType);
            case 3:
                return other.secondaryId.equals(secondaryId);
            case 4:
                return other.tradeId.equals(tradeId)  && other.side.equals(side);
        }

        return false;

    }



    /**
     * @return expiryDate The expiry date assigned to the FX Option
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * @return The tenor units label when decimals is 12, otherwise the comment
     */
    public String getTenorLabel() {
        // Unboxes decimals, so a null value throws NullPointerException here.
        return (decimals == 12) ? getTenorUnitsLabel() : comment;
    }

    /**
     * @return premium The premium of the FX Option
     */
    public BigDecimal getPremium() {
        return premium;
    }
    /**
     * @return tenorLabel The tenor units followed by "s", or null
     */
    public String getTenorUnitsLabel() {
        // For example, tenorUnits 3 gives "3s".
        return (tenorUnits != null) ? tenorUnits + "s" : null;
    }

    /**
     * @return strikeValue The strike value of the FX Option
     */
    public BigDecimal getStrikeValue() {
        return strikeValue;
    }

    /**
     * @return  fxos returns true if trade is a swap
     */
    public boolean isSwap()
    {
        return kind == 2;
    }
    @Override
    public int hashCode() {

        // This must hash the same fields equals compares for each kind, so change the two
        // together. For example, kind 2 with tradeId 7 and productType 3 gives 31*(7+31)+3 = 1181.
        switch (kind) {
            case 1:
            case 5:
                return 31 + tradeId.hashCode();
            case 2:
            case 6:
                return ( 31 * (tradeId.hashCode() + 31)) + productType.hashCode();
            case 4:
                return ( 31 * (tradeId.hashCode() + 31)) + side.hashCode();
            case 3:
                return 31 + secondaryId.hashCode();
            default:
                // Variants and unknown kinds all hash to 0.
                return 0;
        }
    }



    /**
     * @return forwardRate The forward rate of the FX Option
     */
    public BigDecimal getForwardRate()
    {
        return forwardRate;
    }

    /**
     * @return  lfo returns true if trade is an FX Limit order
     */
    public boolean isLimitOrder()
    {
        return kind == 3;
    }

    /**
     * @return notionalAmount The notional amount of the trade
     */
    public BigDecimal getNotionalAmount() {
        return notionalAmount;
    }

    /**
     * @return  lfx returns true is trade is an FX Limit Swap
     */
    public boolean isLimitSwap()
    {
        return kind == 4;
    }

    /**
     * @return hedgeAmount The Hedge amount of the FX Option
     */
    public BigDecimal getHedgeAmount() {
        return hedgeAmount;
    }

    /**
     * @return	settled returns true if trade is settled
     */
    public boolean isSettled() {
        // A null decimals gives false without reading sellCount. Otherwise the trade is settled
        // when sellCount is 8, whatever decimals holds, and a null sellCount throws
        // NullPointerException.
        return (decimals == null) ? false : sellCount == 8;
    }

    /**
     * @return delta The delta of the FX Option
     */
    public BigDecimal getDelta() {
        return delta;
    }


    /**
     * @return	fxo returns true if trade is an FX option
     */
    public boolean isFxo()
    {
        return kind == 1;
    }

    /**
     * @return gamma The gamma of the FX Option
     */
    public BigDecimal getGamma() {
        return gamma;
    }

    /**
     * @return	adjusted returns true for a trade with an adjusted rate
     */
    public boolean isAdjusted()
    {
        // True only when decimals is exactly 11. Null gives false.
        return (decimals == null) ? false :  11 == decimals;
    }

    /**
     * @return spread The amount for the kinds that carry it, or null
     */
    public BigDecimal getSpread() {
        // An unsettled trade yields amount for kinds 1 to 4 and null for FxoAlt, SwapAlt and
        // Variant.
        if(!isSettled())
        {
            if(isFxo() || isLimitOrder() || isLimitSwap() || isSwap())
                return amount;
            else
            return null;
        }
        else
        {
           // decimals is non-null here, since isSettled returned true. A settled trade yields
           // amount only when decimals is 2.
           return (decimals == 2) ? amount : null;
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
        return kind == 6;
    }

    /**
     * @return baseAmount The base currency amount of the FX Option
     */
    public BigDecimal getBaseAmount() {
        return baseAmount;
    }

    /**
     * @return returns true if trade is an FxoAlt
     */
    public boolean isFxoAlt()
    {
        return kind == 5;
    }


    /**
     * @return counterAmount The counter currency amount for the FX Option
     */
    public BigDecimal getCounterAmount() {
        return counterAmount;
    }

    /**
     * @return variant returns true if trade is a Variant
     */
    public boolean isVariant()
    {
        return kind == 7;
    }

    /**
     * @return fee The fee of the FX Option
     */
    public BigDecimal getFee() {
        return fee;
    }

    /**
     * @return active returns true if FX Option is an active state
     */
    public Boolean getActive()
    {
        return active;
    }

    /**
     * @return margin The margin of the FX Option
     */
    public BigDecimal getMargin() {
        return margin;
    }

    /**
     * @return  vega The vega value of the FX Option
     */
    public BigDecimal getVega()
    {
        return vega;
    }

    /**
     * @return theta The theta value of the FX Option
     */
   public  BigDecimal getTheta() {
        return theta;
    }

    @Override
    public String toString() {
       StringBuilder builder =  new StringBuilder();
        // Kinds 5 and 6 print the same prefixes as 1 and 2, so the text alone does not tell them
        // apart. A Variant prints an empty string.
        switch(kind)
        {
            case 1:
                return builder.append("FXO:").append(tradeId).append(" M:").append(level).append(" B/S:").append(style).append(" OS:").append(amount).append(" $:").append(adjustment).toString();
            case 2:
                return builder.append("FXOS:").append(tradeId).append(",").append(productType).append(" M:").append(level).append(" B/S:").append(style).append(" SS:").append(amount).toString();

            case 3:
                return builder.append("FXOLO:").append(secondaryId).append(" M:").append(level).append(" B/S:").append(style).append(" OS:").append(amount).toString();

            case 4:
                return builder.append("FXOLS:").append(tradeId).append(",").append(side).append(" M:").append(level).append("B/S:").append(style).append(" OS:").append(amount).toString();

            case 5:
                return builder.append("FXO:").append(tradeId).append(" M:").append(level).append(" B/S:").append(style).append(" OS:").append(amount).append(" $:").append(adjustment).toString();

            case 6:
                return builder.append("FXOS:").append(tradeId).append(",").append(productType).append(" M:").append(level).append(" B/S:").append(style).append(" SS:").append(amount).toString();

            default:
                return "";
        }

    }

    /**
     * @return adjustment The amount shown as "$" of the trade
     */
    public BigDecimal getAdjustment()
    {
        return adjustment;
    }


    /**
     * @return  interest The interest assigned to the FX Option.
     */
    public BigDecimal getInterest()
    {
        return interest;
    }

    /**
     * @return count The count of the FX Option
     */
    public int getCount()
    {
        return count;
    }

    /**
     * @return revision The revision number assigned to the FX Option record.
     */
    public int getRevision()
    {
        return revision;
    }

    /**
     * @return settlementType The settlement type of the FX Option
     */
    public int getStatus()
    {
        return settlementType;
    }

    public Long getTradeId()
    {
        // May be null. Limit orders (kind 3) are keyed by secondaryId instead.
        return tradeId;
    }
}
