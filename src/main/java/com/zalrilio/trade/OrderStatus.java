/*
 * Defines a fixed set of order status constants, each pairing a numeric code with display text,
 * and maps codes back to those constants. fromCode checks each code in turn and returns null for
 * any code not defined, such as 0 or 12.
 */
package com.zalrilio.trade;

/**
    Order status codes and their descriptions.
**/
public class OrderStatus
{
	public static final OrderStatus ACTIVE = new OrderStatus(1, "Active");
	public static final OrderStatus DONE = new OrderStatus(2, "Done");
	public static final OrderStatus CANCELLED = new OrderStatus(3, "Cancelled");
	public static final OrderStatus DEALER_PENDING = new OrderStatus(4, "Dealer Pending");
	public static final OrderStatus REQUOTE = new OrderStatus(5, "Requote");
	public static final OrderStatus CLIENT_PENDING = new OrderStatus(6, "Client Pending");
	public static final OrderStatus REJECTED = new OrderStatus(7, "Rejected");
	public static final OrderStatus CANCELLING = new OrderStatus(8, "Cancelling");
	public static final OrderStatus TIME_OUT = new OrderStatus(9, "Time Out");
	public static final OrderStatus UNDONE = new OrderStatus(10, "Undone");
	public static final OrderStatus PROCESSING = new OrderStatus(11, "Processing");
	
	/**
	 * Codes 420 and 430 sit outside the 1 to 11 sequence, and fromCode handles them with their own
	 * checks.
	 */
	public static final OrderStatus INSUFFICIENT_EM = new OrderStatus(420, "Insufficient EM, Cancelled");
	public static final OrderStatus DEALER_HOLD = new OrderStatus(430, "Dealer Hold, Pending Conversion");
	
	private int code;
	private String description;
	
	/**
	 * The constructor is private, so the listed constants are the only instances; equals is not
	 * overridden, so statuses compare by identity, which holds for any value obtained from
	 * fromCode.
	 */
	private OrderStatus(int code, String description)
	{
		this.code = code;
		this.description = description;
	}
	
	static public OrderStatus fromCode(int code)
	{
		if (code == 1) return ACTIVE;
		if (code == 2) return DONE;
		if (code == 3) return CANCELLED;
		if (code == 4) return DEALER_PENDING;
		if (code == 5) return REQUOTE;
		if (code == 6) return CLIENT_PENDING;
		if (code == 7) return REJECTED;
		if (code == 8) return CANCELLING;
		if (code == 9) return TIME_OUT;
		if (code == 10) return UNDONE;
		if (code == 11) return PROCESSING;
		
		if (code == 420) return INSUFFICIENT_EM;
		if (code == 430) return DEALER_HOLD;
		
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
		// The code is unique per constant, so it serves directly as the hash.
		return code;
	}
	
	@Override
	public String toString()
	{
		return description;
	}
}
