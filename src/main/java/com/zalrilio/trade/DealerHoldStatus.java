/*
 * Provides a fixed set of dealer-hold statuses, each pairing a numeric code with display text, and
 * maps stored codes back to them. The constructor is private, so instances come only from the
 * constants declared here. Because of that, `fromCode` hands back the shared constant rather than
 * a new object, and callers can compare results by identity.
 */
package com.zalrilio.trade;

public class DealerHoldStatus {
    public static final DealerHoldStatus EFFECTIVE = new DealerHoldStatus(1,
        "Effective");
    public static final DealerHoldStatus DONE = new DealerHoldStatus(2, "Done");
    public static final DealerHoldStatus CANCELLED = new DealerHoldStatus(3,
        "Cancelled");
    public static final DealerHoldStatus DEALER_HOLD_CANCELLING = new DealerHoldStatus(
        8, "Dealer Hold Cancelling");
    public static final DealerHoldStatus INSUFFICIENT_EM_CANCELLED = new DealerHoldStatus(
        420, "Insufficient EM, Cancelled");
    public static final DealerHoldStatus DEALER_HOLD_PENDING_CONVERSION = new DealerHoldStatus(
        430, "Dealer Hold Pending Conversion");

    /**
     * Checks the code against each constant's value in turn. Any code not listed, for example 0 or
     * 4, falls through to null, so callers must handle a null status.
     */
    public static DealerHoldStatus fromCode(int code) {
        if (code == 1)
            return EFFECTIVE;
        else if (code == 2)
            return DONE;
        else if (code == 3)
            return CANCELLED;
        else if (code == 8)
            return DEALER_HOLD_CANCELLING;
        else if (code == 420)
            return INSUFFICIENT_EM_CANCELLED;
        else if (code == 430)
            return DEALER_HOLD_PENDING_CONVERSION;
        else
            return null;
    }

    private int code;
    private String description;

    private DealerHoldStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The hash is the numeric code itself, so `EFFECTIVE` hashes to 1 and
     * `DEALER_HOLD_PENDING_CONVERSION` to 430. `equals` is not overridden, so map lookups still
     * match by identity.
     */
    @Override
    public int hashCode() {
        return code;
    }

}
