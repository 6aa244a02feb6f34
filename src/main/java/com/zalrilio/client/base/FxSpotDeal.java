package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Kind 0 is keyed by dealId, and kind 1 by dealId together with swapId. Other kinds equal no
 * object, not even themselves, and hash to -1.
 */
public class FxSpotDeal implements Serializable {
    protected  int kind;
    protected  Integer dealNo;
    protected Integer dealSeq;
    protected Timestamp tradeTime;
    protected String currency;
    protected Integer margin;
    protected Integer side;
    protected BigDecimal notional;
    protected BigDecimal spotRate;
    protected Integer valueDays;
    protected Integer settleDays;
    protected Long dealId;
    protected  BigDecimal openAmount;
    protected BigDecimal closeAmount;
    protected String note;
    protected Integer bookId;
    protected BigDecimal pnl;
    protected BigDecimal spread;
    protected Integer clientNo;
    protected Integer swapId;
    protected Integer branch;
    protected Integer region;
    protected Integer desk;
    protected BigDecimal fee;
    protected Date valueDate;

    public BigDecimal getNotional() {
        return notional;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FxSpotDeal)
        {
            switch(kind) {
                case 0:
                    // The other deal's key fields must be non-null, or this throws
                    // NullPointerException.
                    return ((FxSpotDeal)obj).dealId.equals(dealId);
                case 1:
                    FxSpotDeal deal = (FxSpotDeal) obj;
                    return deal.dealId.equals(dealId) && deal.swapId.equals(swapId);
                default:
                    return false;
            }
        }
        else
            return  false;
    }


    @Override
    public int hashCode() {
        switch(kind)
        {
            // The mask widens to the long -1, so only the cast narrows dealId to its low 32 bits.
            case 0: return (int)(dealId & 0xFFFFFFFF);
            // The parts are combined with a bitwise and. For example, dealId 0x10005 with swapId 1
            // gives 0x10005 & 0x10000 = 0x10000. A null swapId throws NullPointerException.
            case 1: return (int)(dealId & 0xFFFFFFFF) & (swapId << 16);
            default: return -1;
        }
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        switch(kind)
        {
            case 0:
                // side is unboxed for the comparison, so a null side throws NullPointerException.
                // Side 0 prints "Buy" and any other value prints "Sell".
                return builder.append("FXO:").append(dealId).append(" M:").append(margin).append(side == 0 ? "Buy" : "Sell").append(" OS:").append(openAmount).append(" $: ").append(spotRate).toString();
            case 1:
                return builder.append("FXOS:").append(dealId).append(",").append(swapId).append(" M:").append(margin).append(" B/S:").append(side).append(" SS:").append(notional).toString();
            default:
                return "";
        }
    }
}
