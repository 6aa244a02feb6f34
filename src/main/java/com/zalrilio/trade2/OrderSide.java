/*
 * A fixed set of two order sides, each pairing an int code with a display label. The private
 * constructor makes BUY and SELL the only instances.
 */
package com.zalrilio.trade2;

public class OrderSide
{
    public static final OrderSide BUY = new OrderSide(0, "Buy");
    public static final OrderSide SELL = new OrderSide(1, "Sell");

    private int value;
    private String label;

    private OrderSide(int value, String label)
    {
        this.value = value;
        this.label = label;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return label;
    }

    /**
     * Returns the code, 0 or 1. equals stays identity-based, which is enough because only two
     * instances exist.
     */
    @Override
    public int hashCode()
    {
        return value;
    }
}
