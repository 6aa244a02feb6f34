/*
 * Fixed set of order status constants, each an int code with a display label, plus fromCode to
 * turn a code back into the shared constant. Unknown codes map to a dedicated constant rather than
 * null.
 */
package com.zalrilio.trade;

public class OrderStatus2 {

	public static final OrderStatus2 waiting     	= new OrderStatus2(1, "Waiting");
	public static final OrderStatus2 effective      = new OrderStatus2(2, "Effective");
	public static final OrderStatus2 hit     	 	= new OrderStatus2(3, "Hit");
	public static final OrderStatus2 exercised      = new OrderStatus2(4, "Exercised");
	public static final OrderStatus2 expiring     	= new OrderStatus2(5, "Expiring");
	public static final OrderStatus2 expired        = new OrderStatus2(6, "Expired");
	public static final OrderStatus2 voided        	= new OrderStatus2(7, "Void");
	public static final OrderStatus2 fullySettled  	= new OrderStatus2(8, "Fully Settled");
	/**
	 * Shares the label of code 5, and expiredAlt that of code 6, so toString cannot tell them
	 * apart; compare codes or instances instead.
	 */
	public static final OrderStatus2 expiringAlt    = new OrderStatus2(9, "Expiring");
	public static final OrderStatus2 expiredAlt    	= new OrderStatus2(10, "Expired");
	public static final OrderStatus2 unknown     	= new OrderStatus2(-1, "Unknown");
	
	private int code;
	private String label;
	
    public OrderStatus2(int code, String label) {
        this.code = code;
        this.label = label;
    }  
    
    /**
     * Returns a constant for every input, never null: 9 gives expiringAlt, while 0 or 11 give
     * unknown with code -1.
     */
    public static OrderStatus2 fromCode(int code) {
		OrderStatus2 orderStatusType;
		switch(code) {
		case 1: 
			orderStatusType = OrderStatus2.waiting;	break;
		case 2: 
			orderStatusType = OrderStatus2.effective; break;
		case 3: 
			orderStatusType = OrderStatus2.hit; break;
		case 4: 
			orderStatusType = OrderStatus2.exercised; break;
		case 5: 
			orderStatusType = OrderStatus2.expiring; break;
		case 6:
			orderStatusType = OrderStatus2.expired; break;
		case 7: 
			orderStatusType = OrderStatus2.voided; break;	
		case 8: 
			orderStatusType = OrderStatus2.fullySettled; break;
		case 9: 
			orderStatusType = OrderStatus2.expiringAlt; break;
		case 10: 
			orderStatusType = OrderStatus2.expiredAlt; break;
		default: 
			orderStatusType = OrderStatus2.unknown; break;	            	
		}
		return orderStatusType;
	}
    
    public int getCode()	{
    	return this.code;
    }
    
    public String getLabel()	{
    	return this.label;
    }
    
    /**
     * Returns the code, so equal codes hash alike; equals is inherited, so an instance built with
     * the public constructor still differs from the constant with the same code.
     */
    public int hashCode()	{
    	return this.code;
    }

    public String toString()	{
    	return this.label;
    }
}
