package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Identity is contractId alone. The hash is the id value itself, and both equals and hashCode
 * throw NullPointerException while contractId is null.
 */
public class ContractSpec  implements Serializable  {
    protected BigDecimal minPrice;
    protected BigDecimal maxPrice;
    protected String tradingHours;
    protected String holidayCode;
    protected String venue;
    protected Integer cutoffMinutes;
    protected Integer rounding;
    protected Integer leverage;
    protected Integer maxLeverage;
    protected BigDecimal feeRate;
    protected Integer strikeStep;
    protected Integer expiryDays;
    protected BigDecimal premiumRate;
    protected Boolean tradable;
    protected BigDecimal quoteRate;
    protected BigDecimal basePrice;
    protected Integer pointsScale;
    protected Integer quantityScale;
    protected String label;
    protected BigDecimal notional;
    protected  Integer sortOrder;
    protected String remark;
    protected String description;
    protected Integer typeCode;
    protected String unit;
    protected String tenor;
    protected Integer decimals;
    protected Integer pipFactor;
    protected Integer lotMultiplier;
    protected Integer minSize;
    protected Integer maxSize;
    protected Integer settleDays;
    protected Integer cutoff;
    protected Integer displayPrecision;
    protected Integer priority;
    protected Integer sessionId;
    protected Integer orderRank;
    protected  Integer idc;
    protected Integer contractId;
    protected  Integer contractSize;
    protected BigDecimal buyInterest;
    protected BigDecimal sellInterest;
    protected BigDecimal spreadRate;
    protected  BigDecimal margin;
    protected BigDecimal hedgeMargin;
    protected  Integer startDay;
    protected Integer endDay;
    protected Integer weekday;

 

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj instanceof ContractSpec)
            return ((ContractSpec)obj).contractId.equals(contractId);
        else
            return false;
    }


    @Override
    public int hashCode() {
        return contractId;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Null fields print as the text "null". For example, description "X", unit "lot",
        // contractSize 100000, margin 1000, hedgeMargin 500, interests 1/2 and idc 3 give "X lot
        // Contract Size: 100000 Margin(Hedge): 1000(500) Buy/Sell Interest: 1/2 IDC: 3".
        return  builder.append(description).append(" ").append(unit).append(" Contract Size: ").append(contractSize).append(" Margin(Hedge): ").append(margin).append("(").append(hedgeMargin).append(")").append(" Buy/Sell Interest: ").append(buyInterest).append("/").append(sellInterest).append(" IDC: ").append(idc).toString();

    }

}
