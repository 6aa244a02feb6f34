package com.zalrilio.trade.order;

import com.zalrilio.trade.OrderAcceptType;

/**
 * The order type a position's amend/cancel action applies to.
 */
public class OrderType3 {
	/**
	 * @return the code of the standard (non-option) order type, auto accept
	 */
	public static int getStandardCode() {
		return OrderAcceptType.AUTO_ACCEPT.getCode();
	}
}
