/*
 * Collects the parameters of an order to be sent: client and branch ids, symbol, order type,
 * quantity, price, filled flag and duration. Each is stored by its setter and returned unchanged
 * by its getter.
 */
package com.zalrilio.trade2;

import java.math.BigDecimal;

public class OrderRequest
{
    private Integer clientId;
    private Integer branchId;
    private String symbol;
    private Integer orderType;
    /**
     * filled is a boxed Boolean and is null until setFilled runs.
     */
    private Boolean filled;
    private Integer quantity;
    private BigDecimal price;
    private Integer duration;

    public Integer getQuantity()
    {
        return this.quantity;
    }

    public Boolean getFilled()
    {
        return filled;
    }

    public String getSymbol()
    {
        return this.symbol;
    }

    public Integer getOrderType()
    {
        return this.orderType;
    }

    public BigDecimal getPrice()
    {
        return this.price;
    }

    public Integer getBranchId()
    {
        return this.branchId;
    }

    public Integer getClientId()
    {
        return this.clientId;
    }

    public Integer getDuration()
    {
        return this.duration;
    }

    /**
     * The argument is named volume but is read back through getQuantity.
     */
    public void setQuantity(Integer volume)
    {
        this.quantity = volume;
    }

    public void setFilled(Boolean filled)
    {
        this.filled = filled;
    }

    public void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }

    public void setOrderType(Integer orderType)
    {
        this.orderType = orderType;
    }

    public void setPrice(BigDecimal price)
    {
        this.price = price;
    }

    public void setBranchId(Integer branchId)
    {
        this.branchId = branchId;
    }

    public void setClientId(Integer clientId)
    {
        this.clientId = clientId;
    }

    /**
     * Keeps nothing, and no getter returns a note.
     */
    public void setNote(String note)
    {
    }

    /**
     * Keeps nothing, so unlike setPrice, this value is not available to whoever reads the request.
     */
    public void setStopPrice(BigDecimal stopPrice)
    {
    }

    public void setDuration(Integer duration)
    {
        this.duration = duration;
    }
}
