/*
 * Carries a trade entry's code, message, count and time for reading back. Every other setter
 * accepts a value and keeps nothing, so prices, side, start and end dates and similar inputs
 * cannot be retrieved.
 */
package com.zalrilio.trade2;

import java.math.BigDecimal;
import java.util.Date;

public class TradeRecord
{
    /**
     * All four stored fields are boxed and stay null until their setters run.
     */
    private Integer code;
    private String message;
    private Integer count;
    private Date time;

    public Date getTime()
    {
        return time;
    }

    public Integer getCount()
    {
        return count;
    }

    public Integer getCode()
    {
        return this.code;
    }

    public String getMessage()
    {
        return this.message;
    }

    public void setCode(Integer code)
    {
        this.code = code;
    }

    /**
     * Keeps nothing, so getMessage reflects only setMessage and never setName or setDescription.
     */
    public void setName(String name)
    {
    }

    public void setAccount(String account)
    {
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setDescription(String description)
    {
    }

    public void setStartDate(Date startDate)
    {
    }

    /**
     * Stores the Date reference itself, so later changes to that Date object show up in getTime.
     */
    public void setTime(Date time)
    {
        this.time = time;
    }

    public void setEndDate(Date endDate)
    {
    }

    public void setPrice(BigDecimal price)
    {
    }

    public void setAmount(BigDecimal amount)
    {
    }

    public void setLimitPrice(BigDecimal limitPrice)
    {
    }

    public void setStopPrice(BigDecimal stopPrice)
    {
    }

    public void setAveragePrice(BigDecimal averagePrice)
    {
    }

    public void setCommission(BigDecimal commission)
    {
    }

    public void setSide(Integer side)
    {
    }

    public void setType(Integer type)
    {
    }

    public void setTimestamp(Long timestamp)
    {
    }

    public void setFlags(Integer flags)
    {
    }

    public void setState(Integer state)
    {
    }

    public void setPriority(Integer priority)
    {
    }

    public void setSize(Integer size)
    {
    }

    public void setCategory(Integer category)
    {
    }

    public void setStatus(String status)
    {
    }

    public void setLevel(Integer level)
    {
    }

    /**
     * Stores the count. setRank and setSequence below keep nothing, unlike OrderDetail, where
     * setRank is stored and read back through getRank.
     */
    public void setCount(Integer count)
    {
        this.count = count;
    }

    public void setRank(Integer rank)
    {
    }

    public void setSequence(Integer sequence)
    {
    }
}
