/*
 * Defines the position status constants, each a numeric code with display text, and decodes codes
 * to them; fromCode returns null for codes it does not list, such as 0, 12 or 420. The numbers
 * overlap with OrderStatus but mean different states: 2 is Partially Closed here and Done there. A
 * code must therefore be decoded with the class its source uses.
 */
package com.zalrilio.trade;

public class PositionStatus
{
	public static final PositionStatus OUTSTANDING = new PositionStatus(1, "Outstanding");
	public static final PositionStatus PARTIALLY_CLOSED = new PositionStatus(2, "Partially Closed");
	public static final PositionStatus FULLY_CLOSED = new PositionStatus(3, "Fully Closed");
	public static final PositionStatus CANCELLED = new PositionStatus(4, "Cancelled");
	public static final PositionStatus DEALER_PENDING = new PositionStatus(5, "Dealer Pending");
	public static final PositionStatus REQUOTE = new PositionStatus(6, "Requote");
	public static final PositionStatus CLIENT_PENDING = new PositionStatus(7, "Client Pending");
	public static final PositionStatus REJECTED = new PositionStatus(8, "Rejected");
	public static final PositionStatus OPENED = new PositionStatus(9, "Opened");
	public static final PositionStatus TIMEOUT = new PositionStatus(10, "Timeout");
	public static final PositionStatus PROCESSING = new PositionStatus(11, "Processing");
	
	/**
	 * 320 is the only code outside the 1 to 11 sequence.
	 */
	public static final PositionStatus INSUFFICIENT_EM = new PositionStatus(320, "Insufficient EM, Cancelled");
	
	private int code;
	private String description;
	
	/**
	 * With a private constructor the constants are the only instances, so comparing by identity is
	 * reliable even though equals is not overridden.
	 */
	private PositionStatus(int code, String description)
	{
		this.code = code;
		this.description = description;
	}
	
	static public PositionStatus fromCode(int code)
	{
		if (code == 1) return OUTSTANDING;
		if (code == 2) return PARTIALLY_CLOSED;
		if (code == 3) return FULLY_CLOSED;
		if (code == 4) return CANCELLED;
		if (code == 5) return DEALER_PENDING;
		if (code == 6) return REQUOTE;
		if (code == 7) return CLIENT_PENDING;
		if (code == 8) return REJECTED;
		if (code == 9) return OPENED;
		if (code == 10) return TIMEOUT;
		if (code == 11) return PROCESSING;
		
		if (code == 320) return INSUFFICIENT_EM;
		
		return null;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	@Override
	public int hashCode()
	{
		return code;
	}
	
	@Override
	public String toString()
	{
		return description;
	}
}
