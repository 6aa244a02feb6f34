/*
 * Holds one cutoff entry read from a tagged Record: plan and strategy ids, a clock time, a
 * disallow window and a return rate with its decimal count, all fixed at construction. The clock
 * time is also kept as a single seconds total so callers compare one number.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.io.Serializable;
import java.math.BigDecimal;

public class CutoffSchedule implements Serializable {
    private int planId;
    private int strategy;
    private int hour;
    private int minute;
    private int second;
    private int disallowBeforeCutTimeSecond;
    private int totalSeconds;
    private int returnRateDecimal;
    private BigDecimal returnRate;
    /**
     * Boxed so that null can mean the record carried no nDisallowTime; every other field is read
     * without a presence check.
     */
    private Integer disallowTime;
    
    /**
     * Hour, minute and second must be read before totalSeconds is derived from them, so that
     * assignment has to stay after those three.
     */
    public CutoffSchedule(Record rec) throws FieldNotFoundException   {
        planId = rec.getInteger("nPlanID").intValue();
        strategy = rec.getInteger("nStrategy").intValue();
        hour = rec.getInteger("nHour").intValue();
        minute = rec.getInteger("nMinute").intValue();
        second = rec.getInteger("nSecond").intValue();
        disallowBeforeCutTimeSecond = rec.getInteger("nDisallowBeforeCutTimeSecond").intValue();
        // For 15:30:05 this is 15*3600 + 30*60 + 5 = 55805.
        totalSeconds = hour * 60 * 60 + minute * 60 + second;
        returnRateDecimal = rec.getInteger("nReturnRateDecimal").intValue();
        returnRate = rec.getBigDecimal("numReturnRate");

        if(rec.hasField("nDisallowTime")) {
        	disallowTime = rec.getInteger("nDisallowTime");
        }
    }
    
    public BigDecimal getReturnRate() {
        return returnRate;
    }
    
    public int getDisallowBeforeCutTimeSecond() {
        return disallowBeforeCutTimeSecond;
    }
    
    public Integer getDisallowTime() {
        return disallowTime;
    }
    
    public int getPlanId() {
        return planId;
    }
    public int getReturnRateDecimal() {
        return returnRateDecimal;
    }
    public int getStrategy() {
        return strategy;
    }
    public int getTotalSeconds() {
        return totalSeconds;
    }
}
