package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Positions are keyed by symbol only. Two positions with the same symbol but a different exchange
 * or currency are equal.
 */
public class Position  implements Serializable   {
    protected BigDecimal high;
    protected BigDecimal low;
    protected BigDecimal last;
    protected String exchange;
    protected String currency;
    protected String sector;
    protected String symbol;
    protected BigDecimal quantity;
    protected BigDecimal averagePrice;
    protected BigDecimal marketValue;
    protected BigDecimal costBasis;
    protected BigDecimal unrealizedPnl;
    protected BigDecimal realizedPnl;
    protected BigDecimal dayChange;
    protected BigDecimal dayHigh;
    protected BigDecimal dayLow;
    protected BigDecimal openPrice;
    protected BigDecimal closePrice;
    protected BigDecimal bid;
    protected BigDecimal ask;
    protected BigDecimal bidSize;
    protected BigDecimal askSize;
    protected BigDecimal volume;
    protected BigDecimal openInterest;
    protected int lotCount;
    protected BigDecimal margin;
    protected BigDecimal collateral;
    protected BigDecimal haircut;
    protected BigDecimal exposure;
    protected BigDecimal limit;
    protected BigDecimal weight;
    protected BigDecimal target;
     


    /**
     * Every reference field starts null and lotCount starts at 0, so symbol must be set before
     * hashCode is used.
     */
    public Position()
    {

    }

     
    
    @Override
    public boolean equals(Object obj) {
           if(this == obj)
               return true;
          // Throws NullPointerException when the other position's symbol is null.
          if(obj instanceof Position)
              return ((Position)obj).symbol.equals(symbol);
          else
              return false;
    }


    @Override
    public int hashCode() {
        return symbol.hashCode();
    }


    @Override
    public String toString() {
       // Returns the symbol, which is null until set.
       return symbol;
    }
}
