/*
 * Defines a fixed set of order statuses, each pairing a numeric code with display text, and maps
 * stored codes back to the shared constants through `fromCode`. The constructor is private, so
 * instances come only from the constants declared here.
 */
package com.zalrilio.trade;

public class OrderStatus3 {
    public static final OrderStatus3 DONE = new OrderStatus3(1, "Done");
    public static final OrderStatus3 CANCELLED = new OrderStatus3(4,
        "Cancelled");
    public static final OrderStatus3 EFFECTIVE = new OrderStatus3(9,
        "Effective");
    public static final OrderStatus3 LP_PENDING = new OrderStatus3(151,
        "LP Pending");
    public static final OrderStatus3 INSUFFICIENT_EM_CANCELLED = new OrderStatus3(
        320, "Insufficient EM, Cancelled");

    /**
     * Returns the constant whose code matches. Any code other than 1, 4, 9 and 320, for example 0,
     * returns null.
     */
    public static OrderStatus3 fromCode(int code) {
        if (code == 1)
            return DONE;
        else if (code == 4)
            return CANCELLED;
        else if (code == 9)
            return EFFECTIVE;
        else if (code == 320)
            return INSUFFICIENT_EM_CANCELLED;
        else
            return null;
    }

    private int code;
    private String description;

    private OrderStatus3(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The hash is the numeric code itself, so `EFFECTIVE` hashes to 9. `equals` stays
     * identity-based.
     */
    @Override
    public int hashCode() {
        return code;
    }

}
