package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Kind 0 is keyed by id, and kind 1 by id together with settleId. Other kinds equal no
 * object, not even themselves, and hash to -1.
 */
public class FxSpotDeal implements Serializable {
    protected  int kind;
    protected  Integer orderNumber;
    protected Integer ticket;
    protected Timestamp outstandingTime;
    protected String clientCode;
    protected Integer marketCode;
    protected Integer side;
    protected BigDecimal size;
    protected BigDecimal price;
    protected Integer orderType;
    protected Integer orderStatusType;
    protected Long id;
    protected  BigDecimal outstandingSize;
    protected BigDecimal openPrice;
    protected String productName;
    protected Integer optionType;
    protected BigDecimal premium;
    protected BigDecimal payoutRate;
    protected Integer decimals;
    protected Integer settleId;
    protected Integer openOrder;
    protected Integer orderSettleType;
    protected Integer orderSettleStatus;
    protected BigDecimal orgSize;
    protected Date openTradeTime;

    public BigDecimal getNotional() {
        return size;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FxSpotDeal)
        {
            if (((FxSpotDeal)obj).kind != kind)
                return false;
            switch(kind) {
                case 0:
                    // The other deal's key fields must be non-null, or this throws
                    // NullPointerException.
                    return ((FxSpotDeal)obj).id.equals(id);
                case 1:
                    FxSpotDeal deal = (FxSpotDeal) obj;
                    return deal.id.equals(id) && deal.settleId.equals(settleId);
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
            // The mask widens to the long -1, so only the cast narrows id to its low 32 bits.
            case 0: return (int)(id & 0xFFFFFFFF);
            // The parts are combined with a bitwise and. For example, id 0x10005 with settleId 1
            // gives 0x10005 & 0x10000 = 0x10000. A null settleId throws NullPointerException.
            case 1: return (int)(id & 0xFFFFFFFF) & (settleId << 16);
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
                return builder.append("FXO:").append(id).append(" M:").append(marketCode).append(side == 0 ? "Buy" : "Sell").append(" OS:").append(outstandingSize).append(" $: ").append(price).toString();
            case 1:
                return builder.append("FXOS:").append(id).append(",").append(settleId).append(" M:").append(marketCode).append(" B/S:").append(side).append(" SS:").append(size).toString();
            default:
                return "";
        }
    }
}
