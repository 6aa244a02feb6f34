/*
 * Holds the settings for one market: trade size limits, margin and hedge margin, commission, buy
 * and sell interest, price and stop variation limits, option fields and display names. None of
 * these values is computed here. Only equals, hashCode and toString give it behavior, and all the
 * fields stay reachable to subclasses and the same package.
 */
package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Identity is marketCode alone. The hash is the id value itself, and both equals and hashCode
 * throw NullPointerException while marketCode is null.
 */
public class ContractSpec  implements Serializable  {
    protected BigDecimal minTrade;
    protected BigDecimal maxTrade;
    protected String clientCode;
    protected String qsDescription;
    protected String category;
    protected Integer marketType;
    protected Integer bidSide;
    protected Integer askSide;
    protected Integer ocoLimit;
    protected BigDecimal discountCommission;
    protected Integer ocoStop;
    protected Integer priceLimitVariationLimit;
    protected BigDecimal premium;
    protected Boolean minTradeBySize;
    protected BigDecimal marginPct;
    protected BigDecimal hedgeMarginPct;
    protected Integer priceStopVariationLimit;
    protected Integer slTpVariationLimit;
    protected String suffix;
    protected BigDecimal minTradeMultiple;
    protected  Integer forexProductCode;
    protected String payoutName;
    protected String description2;
    protected Integer marginType;
    protected String name;
    protected String optionList;
    protected Integer decimal;
    protected Integer pipette;
    protected Integer commissionType;
    protected Integer marginPctRoundUp;
    protected Integer limitOpenPerm;
    protected Integer limitStopPerm;
    protected Integer minChange;
    protected Integer conversionType;
    protected Integer currencyType;
    protected Integer tradability;
    protected Integer visibility;
    protected  Integer interestDayCount;
    /**
     * marketCode is the only key for equals and hashCode, so changing it while the spec is held in
     * a HashSet or used as a HashMap key leaves the entry where lookups no longer find it.
     */
    protected Integer marketCode;
    protected  Integer contractSize;
    protected BigDecimal buyInterest;
    protected BigDecimal sellInterest;
    protected BigDecimal dayCommission;
    protected  BigDecimal dayMargin;
    protected BigDecimal dayHedgeMargin;
    protected  Integer optionId;
    protected Integer optionType;
    protected Integer masterType;

 

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        // Integer.equals compares values, so two separate specs with marketCode 42 are equal even
        // when every other field differs. A subclass instance also passes this instanceof test.
        if(obj instanceof ContractSpec)
            return ((ContractSpec)obj).marketCode.equals(marketCode);
        else
            return false;
    }


    @Override
    public int hashCode() {
        // This matches equals because both read only marketCode. For example, every spec with
        // marketCode 42 hashes to 42.
        return marketCode;
    }


    @Override
    public String toString() {
        // The text uses only the display, size, margin and interest fields and leaves out
        // marketCode, so two unequal specs can print the same string.
        StringBuilder builder = new StringBuilder();
        // Null fields print as the text "null". For example, description2 "X", name "lot",
        // contractSize 100000, dayMargin 1000, dayHedgeMargin 500, interests 1/2 and interestDayCount 3 give "X lot
        // Contract Size: 100000 Margin(Hedge): 1000(500) Buy/Sell Interest: 1/2 IDC: 3".
        return  builder.append(description2).append(" ").append(name).append(" Contract Size: ").append(contractSize).append(" Margin(Hedge): ").append(dayMargin).append("(").append(dayHedgeMargin).append(")").append(" Buy/Sell Interest: ").append(buyInterest).append("/").append(sellInterest).append(" IDC: ").append(interestDayCount).toString();

    }

}
