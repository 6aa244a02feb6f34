package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Kind 0 is keyed by orderId and kind 1 by key. Any other kind compares unequal to every object,
 * itself included, and hashes to -1.
 */
public class FxLimitOrder implements Serializable {
  protected BigDecimal highPrice;
    protected BigDecimal lowPrice;
    protected   int kind;
    protected  Long orderId;
    protected  Long sellOrderId;
    protected  Integer priority;
    protected  String currency;
    protected Integer margin;
    protected Integer side;
    protected BigDecimal openAmount;
    protected BigDecimal limitRate;
    protected BigDecimal stopRate;
    protected Integer timeInForce;
    protected BigDecimal fillPrice;
    protected BigDecimal filledAmount;
    protected Timestamp openedAt;
    protected Timestamp closedAt;
    protected BigDecimal commission;
    protected BigDecimal slippage;
    protected BigDecimal notional;
    protected BigDecimal remaining;
    protected Timestamp expiresAt;
    protected String note;
    protected Integer key;
    protected Integer priorityLevel;
    protected  Integer ownerId;
    protected Integer accountNo;
    protected Integer revision;




    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FxLimitOrder)
        {
        switch (kind) {
            case 0:
                // Throws NullPointerException when the other order's orderId is null.
                return ((FxLimitOrder)obj).orderId.equals(orderId);
            case 1:
                return ((FxLimitOrder)obj).key.equals(key);
            default:
                return false;
        }
        }
        else
            return  false;
    }


    @Override
    public int hashCode() {
        switch (kind)
        {
            // The int literal 0xFFFFFFFF widens to the long -1, so the mask keeps every bit and
            // the cast takes the low 32 bits. For example, orderId 0x100000005 hashes to 5.
            case 0: return (int)(orderId & 0xFFFFFFFF);
            // Unboxes key, so this throws NullPointerException while key is null.
            case 1:  return key;
            default: return  -1;
        }
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        switch(kind)
        {
            case 0:
               return builder.append("FXOLO:").append(orderId).append(" M:").append(margin).append(" B/S:").append(side).append(" OS:").append(openAmount).toString();
            case 1:
                // Kind 1 prints sellOrderId, not the key used for equality.
                return builder.append("FXOLS:").append(sellOrderId).append(" M:").append(margin).append(" B/S:").append(side).append(" OS:").append(openAmount).toString();
            default:
                return "";
        }
     }
}
