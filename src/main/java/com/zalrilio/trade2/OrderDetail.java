/*
 * Carries an order's id, owner, expiry, quantity, filled amount and rank for reading back. A
 * caller can pass in every order attribute through setters, but getters expose only these six.
 */
package com.zalrilio.trade2;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Only id, expiry, quantity, filled and rank are stored by their same-named setters. Most other setters
 * accept a value and keep nothing.
 */
public class OrderDetail
{
    /**
     * owner is filled by setSymbol, not setOwner, so getOwner returns the last symbol passed in,
     * or null if setSymbol never ran.
     */
    private String owner;
    private Integer id;
    private Integer filled;
    /**
     * setExpiry assigns the caller's Date reference directly, so changing that Date object later
     * also changes what getExpiry returns.
     */
    private Date expiry;
    private Integer quantity;
    private Integer rank;

    public Date getExpiry()
    {
        return expiry;
    }

    public Integer getQuantity()
    {
        return quantity;
    }

    public Integer getFilled()
    {
        return filled;
    }

    public Integer getId()
    {
        return id;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * Keeps nothing, and calling it leaves getOwner unchanged.
     */
    public void setOwner(String owner)
    {
    }

    /**
     * Stores the symbol into owner, and calling setOwner afterward does not overwrite it.
     */
    public void setSymbol(String symbol)
    {
        this.owner = symbol;
    }

    public void setCreated(Date createdDate)
    {
    }

    public void setExpiry(Date expiryDate)
    {
        this.expiry = expiryDate;
    }

    public void setUpdated(Date updateDate)
    {
    }

    public void setComment(String comment)
    {
    }

    public void setReference(String reference)
    {
    }

    public void setAveragePrice(BigDecimal averopagePrice)
    {
    }

    public void setLimitPrice(BigDecimal openPrice)
    {
    }

    public void setStopPrice(BigDecimal closePrice)
    {
    }

    public void setCommission(BigDecimal commission)
    {
    }

    public void setAmount(BigDecimal amount)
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

    /**
     * The argument is named volume but lands in quantity, which is read back by getQuantity.
     */
    public void setQuantity(Integer volume)
    {
        this.quantity = volume;
    }

    public void setLevel(Integer level)
    {
    }

    public void setFilled(Integer filled)
    {
        this.filled = filled;
    }

    /**
     * The value is stored as given, including null or negative values; nothing here checks its
     * sign.
     */
    public void setRank(Integer rank)
    {
        this.rank = rank;
    }

    /**
     * The order number of the settle reply, or the negated ticket while it is still processing.
     */
    public Integer getRank()
    {
        return rank;
    }

    public void setSequence(Integer sequence)
    {
    }

    public void setCategory(String category)
    {
    }
}
