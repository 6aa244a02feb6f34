/*
 * Holds an instrument's name, count, position and enabled flag. setWeight, setLimit, setValue and
 * setRank accept a value and keep nothing, so no getter returns what they were given.
 */
package com.zalrilio.trade2;

import java.math.BigDecimal;

public class Instrument
{
    private String name;
    private Integer count;
    private Integer position;
    /**
     * This is a boxed Boolean, so getEnabled returns null until setEnabled runs, and testing that
     * result directly in a condition then throws NullPointerException.
     */
    private Boolean enabled;

    public Boolean getEnabled()
    {
        return this.enabled;
    }

    public String getName()
    {
        return name;
    }

    public Integer getCount()
    {
        return count;
    }

    public Integer getPosition()
    {
        return position;
    }

    public void setWeight(Integer weight)
    {
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLimit(BigDecimal limit)
    {
    }

    public void setValue(BigDecimal value)
    {
    }

    public void setCount(Integer count)
    {
        this.count = count;
    }

    public void setPosition(Integer position)
    {
        this.position = position;
    }

    public void setRank(Integer rank)
    {
    }
}
