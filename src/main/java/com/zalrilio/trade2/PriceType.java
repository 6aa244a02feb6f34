/*
 * Two price-type constants, codes 2 and 3, each with a display label returned by toString. The
 * private constructor makes them the only instances, so identity comparison works and hashCode
 * returns the code.
 */
package com.zalrilio.trade2;

public class PriceType
{
    public static final PriceType PROVIDED_PRICE_WITH_VARIATION = new PriceType(2, "Provided Prive With Variation");
    public static final PriceType LATEST_PRICE = new PriceType(3, "Latest Price");

    private int value;
    private String label;

    private PriceType(int value, String label)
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

    @Override
    public int hashCode()
    {
        return value;
    }
}
