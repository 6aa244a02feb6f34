/*
 * Holds five account-summary values, set and read through plain accessors with no checks.
 */
package com.zalrilio.trade2;

public class AccountSummary
{
    /**
     * Each field is boxed and stays null until its setter runs, so unboxing an unset getter result
     * to int throws NullPointerException.
     */
    private String label;
    private Integer index;
    private Integer size;
    private Integer level;
    private Integer total;

    public Integer getTotal()
    {
        return total;
    }

    public String getLabel()
    {
        return label;
    }

    public Integer getSize()
    {
        return size;
    }

    public Integer getIndex()
    {
        return index;
    }

    public Integer getLevel()
    {
        return level;
    }

    public void setTotal(Integer total)
    {
        this.total = total;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setSize(Integer size)
    {
        this.size = size;
    }

    public void setIndex(Integer index)
    {
        this.index = index;
    }

    public void setLevel(Integer level)
    {
        this.level = level;
    }
}
