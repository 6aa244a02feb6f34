/*
 * Parses text into an exact BigDecimal, returning null when either parse rejects it.
 */
package com.zalrilio.ui.util;

import java.math.BigDecimal;

public class DecimalParser {
	
	public static BigDecimal parseDecimal(String sValue) {
		try {
			Double.parseDouble(sValue);
			return new BigDecimal(sValue);
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
