/*
 * Three order-duration constants, codes 1 to 3, each with a display label. The private constructor
 * makes these the only instances, so they can be compared by identity, and hashCode returns the
 * code.
 */
package com.zalrilio.trade2;

public class TimeInForce
{
    public static final TimeInForce DAILY = new TimeInForce(1, "Daily");
    public static final TimeInForce GOOD_TILL_FRIDAY = new TimeInForce(2, "Good Till Friday");
    public static final TimeInForce GOOD_TILL_CANCEL = new TimeInForce(3, "Good Till Cancel");

    private int value;
    private String label;

    private TimeInForce(int value, String label)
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
