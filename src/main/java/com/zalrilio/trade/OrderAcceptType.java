/*
 * A fixed set of order acceptance kinds. Each kind is a shared constant with a numeric code and a
 * description. The private constructor means no other instances exist, so constants can be
 * compared by identity. fromCode maps a code back to its constant.
 */
package com.zalrilio.trade;

public class OrderAcceptType {
	public static final OrderAcceptType AUTO_ACCEPT = new OrderAcceptType(1,"Auto Accept");
	public static final OrderAcceptType DEALER_ACCEPT = new OrderAcceptType(2,"Dealer Accept");
	public static final OrderAcceptType LIMIT_DAILY = new OrderAcceptType(3,"Limit Daily");
	public static final OrderAcceptType LIMIT_GOOD_TILL_FRIDAY = new OrderAcceptType(4,"Limit Good Till Friday");
	public static final OrderAcceptType LIMIT_GOOD_TILL_CANCEL = new OrderAcceptType(5,"Limit Good Till Cancel"); 
	/**
	 * No constant uses code 6, so fromCode(6) returns null.
	 */
	public static final OrderAcceptType LIMIT_TIME_ORDER = new OrderAcceptType(7,"Limit Time Order");
	public static final OrderAcceptType OPTION_ORDER = new OrderAcceptType(8,"Option Order");
	
	private int code;
	private String description; 
	
	private OrderAcceptType(int code,String description) {
		this.code = code;
		this.description = description;
	}
    
	/**
	 * Tests codes 1, 2, 3, 4, 5, 7 and 8 in turn. Any other code, such as 0 or 6, returns null,
	 * which callers must handle.
	 */
	public static OrderAcceptType fromCode(int code) {
	    if (code == OrderAcceptType.AUTO_ACCEPT.getCode()) {
	        return OrderAcceptType.AUTO_ACCEPT;
	    } else if (code == OrderAcceptType.DEALER_ACCEPT.getCode()) {
            return OrderAcceptType.DEALER_ACCEPT;
        } else if (code == OrderAcceptType.LIMIT_DAILY.getCode()) {
            return OrderAcceptType.LIMIT_DAILY;
        } else if (code == OrderAcceptType.LIMIT_GOOD_TILL_FRIDAY.getCode()) {
            return OrderAcceptType.LIMIT_GOOD_TILL_FRIDAY;
        } else if (code == OrderAcceptType.LIMIT_GOOD_TILL_CANCEL.getCode()) {
            return OrderAcceptType.LIMIT_GOOD_TILL_CANCEL;
        } else if (code == OrderAcceptType.LIMIT_TIME_ORDER.getCode()) {
            return OrderAcceptType.LIMIT_TIME_ORDER;
        } else if (code == OrderAcceptType.OPTION_ORDER.getCode()) {
            return OrderAcceptType.OPTION_ORDER;
        } else {
	        return null;
	    } 
	}
	
	public int getCode() {
		return code; 
	} 
	
	/**
	 * hashCode is the code. equals is inherited identity, which agrees with it because each code
	 * has exactly one instance.
	 */
	public int hashCode() {
		return code;
	}
	
	/**
	 * Returns the description, for example "Limit Daily" for code 3.
	 */
	public String toString() {
		return description; 
	}
}
