package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Positions are keyed by clientCode only. Two positions with the same clientCode but a different name
 * or currencyDescription are equal.
 */
public class Position  implements Serializable   {
    protected BigDecimal adjustment;
    protected BigDecimal performanceFees;
    protected BigDecimal commission;
    protected String firstName;
    protected String currencyDescription;
    protected String lastName;
    protected String clientCode;
    protected BigDecimal agentCommission;
    protected BigDecimal clientCommission;
    protected BigDecimal balance;
    protected BigDecimal interest;
    protected BigDecimal floatingPL;
    protected BigDecimal pl;
    protected BigDecimal boe;
    protected BigDecimal projectedMargin;
    protected BigDecimal deposit;
    protected BigDecimal withdrawal;
    protected BigDecimal dividend;
    protected BigDecimal premium;
    protected BigDecimal lockAmount;
    protected BigDecimal optLongFloatingPL;
    protected BigDecimal optShortFloatingPL;
    protected BigDecimal optShortBinaryPayout;
    protected BigDecimal optShortBinaryFloatingPL;
    protected int calcDecimal;
    protected BigDecimal necessaryMargin;
    protected BigDecimal optNM;
    protected BigDecimal optFloatingLockAmount;
    protected BigDecimal credit;
    protected BigDecimal settlementLimit;
    protected BigDecimal marginSettlement;
    protected BigDecimal total;
     


    /**
     * Every reference field starts null and calcDecimal starts at 0, so clientCode must be set before
     * hashCode is used.
     */
    public Position()
    {

    }

     
    
    @Override
    public boolean equals(Object obj) {
           if(this == obj)
               return true;
          // Throws NullPointerException when the other position's clientCode is null.
          if(obj instanceof Position)
              return ((Position)obj).clientCode.equals(clientCode);
          else
              return false;
    }


    @Override
    public int hashCode() {
        return clientCode.hashCode();
    }


    @Override
    public String toString() {
       // Returns the clientCode, which is null until set.
       return clientCode;
    }
}
