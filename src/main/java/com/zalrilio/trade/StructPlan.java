/*
 * Holds one plan's settings read from a tagged Record, including period, option type, expiry, cut
 * time, strike percentages and open-buy and open-sell permissions. Most fields are optional and
 * fall back when absent: -1 for ints, false for the booleans, the earliest representable Date for
 * expiry and 6 for the return rate decimal count. Only sStructName, sDurationType and
 * sAvailableStrikePcts are read without a presence check.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.io.Serializable;
import java.util.Date;

public class StructPlan implements Serializable {
    private int planId;
    /**
     * Public and not set by the constructor, so toString returns null until a caller assigns it.
     */
    public String description;
    private int periodDuration;
    private String durationType;
    private int period;
    private int optionType;
    private Date expiryDate;
    private int cutTime;
    private String availableStrikePcts;
    private boolean allowOpenBuy;
    private boolean allowOpenSell;
    
    private Integer underlyingProduct;
    private Integer deliveryType;
    
    private int returnRateDecimal;
    
    public int getReturnRateDecimal() {
        return returnRateDecimal;
    }

    public StructPlan(Record rec) throws FieldNotFoundException {
        // nStructID and nMarketCode are read only when present and not stored.
        if (rec.hasField("nStructID")) {
            rec.getInteger("nStructID").intValue();
        }
        if (rec.hasField("nMarketCode")) {
            rec.getInteger("nMarketCode").intValue();
        }
        planId = rec.hasField("nPlanID") ? rec.getInteger("nPlanID").intValue() : -1;
        rec.getString("sStructName"); //structName
        periodDuration = rec.hasField("nPeriodDuration") ? rec.getInteger("nPeriodDuration").intValue() : -1;
        durationType = rec.getString("sDurationType");
        period = rec.hasField("nPeriod") ? rec.getInteger("nPeriod").intValue() : -1;
        optionType = rec.hasField("nOptionType") ? rec.getInteger("nOptionType").intValue() : -1;
        // A missing date becomes new Date(Long.MIN_VALUE), which sorts before any real date and
        // keeps a missing field from yielding null.
        expiryDate = rec.hasField("dtOptionExpiryTrade") ? rec.getDate("dtOptionExpiryTrade") : new Date(-9223372036854775808L);
        cutTime = rec.hasField("nCutTime") ? rec.getInteger("nCutTime").intValue() : -1;
        this.availableStrikePcts = rec.getString("sAvailableStrikePcts");
        allowOpenBuy = rec.hasField("bAllowOpenBuy") ? rec.getBoolean("bAllowOpenBuy") : false;
        allowOpenSell = rec.hasField("bAllowOpenSell") ? rec.getBoolean("bAllowOpenSell") : false;
        
        // Defaults to 6 rather than -1; the Integer from the record is unboxed into the int field.
        returnRateDecimal = rec.hasField("nReturnRateDecimal") ? rec.getInteger("nReturnRateDecimal") : 6;
        
        if(rec.hasField("nUnderlyingProduct")) {
        	underlyingProduct = rec.getInteger("nUnderlyingProduct");
        }
        if(underlyingProduct == null) // -1 when the field is missing
        	underlyingProduct = -1;
        if(rec.hasField("nDeliveryType")) {
        	deliveryType = rec.getInteger("nDeliveryType");
        }
        if(deliveryType == null) // -1 when the field is missing
        	deliveryType = -1;
    }
    public Date getExpiryDate() {
        return expiryDate;
    }
    public int getCutTime() {
        return cutTime;
    }

    public int getOptionType() {
        return optionType;
    }
    public int getPeriod() {
        return period;
    }
    public int getPeriodDuration() {
        return periodDuration;
    }
    public int getPlanId() {
        return planId;
    }
    
    /**
     * Unboxes deliveryType, which the constructor never leaves null, so this cannot throw on a
     * missing field.
     */
    public int getDeliveryType() {
        return deliveryType;
    }
    
    public String getAvailableStrikePcts() {
        return availableStrikePcts;
    }
    public String getDurationType() {
        return durationType;
    }
    public boolean isAllowOpenBuy() {
        return allowOpenBuy;
    }
    public boolean isAllowOpenSell() {
        return allowOpenSell;
    }
    
    public String toString() {
        return description;
    }
}
