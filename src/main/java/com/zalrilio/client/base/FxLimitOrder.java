package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Kind 0 is keyed by limitOpenId and type 1 by limitStopId. Any other type compares unequal to every object,
 * itself included, and hashes to -1.
 */
public class FxLimitOrder implements Serializable {
  protected BigDecimal upperBarrier;
    protected BigDecimal lowerBarrier;
    protected   int type;
    protected  Long limitOpenId;
    protected  Long orderId;
    protected  Integer ticket;
    protected  String clientCode;
    protected Integer marketCode;
    protected Integer side;
    protected BigDecimal size;
    protected BigDecimal limitPrice;
    protected BigDecimal stopPrice;
    protected Integer orderType;
    protected BigDecimal price;
    protected BigDecimal filledSize;
    protected Timestamp createTime;
    protected Timestamp outstandingTime;
    protected BigDecimal stopLoss;
    protected BigDecimal takeProfit;
    protected BigDecimal orderSize;
    protected BigDecimal remainSize;
    protected Timestamp activatedTime;
    protected String productName;
    protected Integer limitStopId;
    protected Integer settleType;
    protected  Integer openSide;
    protected Integer settleSide;
    protected Integer decimal;




    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FxLimitOrder)
        {
        if (((FxLimitOrder)obj).type != type)
            return false;
        switch (type) {
            case 0:
                // Throws NullPointerException when the other order's limitOpenId is null.
                return ((FxLimitOrder)obj).limitOpenId.equals(limitOpenId);
            case 1:
                return ((FxLimitOrder)obj).limitStopId.equals(limitStopId);
            default:
                return false;
        }
        }
        else
            return  false;
    }


    @Override
    public int hashCode() {
        switch (type)
        {
            // The int literal 0xFFFFFFFF widens to the long -1, so the mask keeps every bit and
            // the cast takes the low 32 bits. For example, limitOpenId 0x100000005 hashes to 5.
            case 0: return (int)(limitOpenId & 0xFFFFFFFF);
            // Unboxes limitStopId, so this throws NullPointerException while limitStopId is null.
            case 1:  return limitStopId;
            default: return  -1;
        }
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        switch(type)
        {
            case 0:
               return builder.append("FXOLO:").append(limitOpenId).append(" M:").append(marketCode).append(" B/S:").append(side).append(" OS:").append(size).toString();
            case 1:
                // Kind 1 prints orderId, not the limitStopId used for equality.
                return builder.append("FXOLS:").append(orderId).append(" M:").append(marketCode).append(" B/S:").append(side).append(" OS:").append(size).toString();
            default:
                return "";
        }
     }
}
