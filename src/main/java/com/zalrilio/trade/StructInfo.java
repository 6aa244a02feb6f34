/*
 * Holds one structure's description read from a tagged Record: struct, market and plan ids, a
 * name, a period duration and its type, an expiry date and a cut time. Every field is read without
 * a presence check and none can change after construction.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.util.Date;

public class StructInfo {
    private int structId;
    private int marketCode;
    private int planId;
    private String structName;
    private int periodDuration;
    private String durationType;
    private Date expiryDate;
    private int cutTime;

    public StructInfo(Record rec) throws FieldNotFoundException   {
        structId = rec.getInteger("nStructID").intValue();
        marketCode = rec.getInteger("nMarketCode").intValue();
        planId = rec.getInteger("nPlanID").intValue();
        structName = rec.getString("sStructName");
        periodDuration = rec.getInteger("nPeriodDuration").intValue();
        durationType = rec.getString("sDurationType");
        // nPeriod is fetched but not stored, so nothing here exposes it.
        rec.getInteger("nPeriod").intValue();
        expiryDate = rec.getDate("dtOptionExpiryTrade");
        cutTime = rec.getInteger("nCutTime").intValue();
    }
    public Date getExpiryDate() {
        return expiryDate;
    }
    public int getCutTime() {
        return cutTime;
    }

    public int getMarketCode() {
        return marketCode;
    }
    public int getPeriodDuration() {
        return periodDuration;
    }
    public int getPlanId() {
        return planId;
    }
    public int getStructId() {
        return structId;
    }
    public String getDurationType() {
        return durationType;
    }
    /**
     * structName has no getter, so this is the only way to read it.
     */
    public String toString() {
        return structName;
    }
}
