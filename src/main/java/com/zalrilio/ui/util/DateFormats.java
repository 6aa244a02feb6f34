/*
 * Holds shared date patterns, built once in a static initializer, and turns integer status and
 * order-type codes into display labels through a Localizer. Each lookup method is a switch over
 * fixed codes, and unlisted codes fall back to a string that carries the raw number.
 */
package com.zalrilio.ui.util;

import com.zalrilio.localization.Localizer;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
	
	// Date formats.
	public static SimpleDateFormat dateFormat;
	public static SimpleDateFormat dateTimeFormat;
	public static SimpleDateFormat timeFormat;
	public static SimpleDateFormat usDateFormat;
	public static SimpleDateFormat usDateFormatAlt;
	public static SimpleDateFormat usDateFormatAlt2;
	
	/**
	 * Runs once when the class is first loaded. Locale.ENGLISH makes formatting and parsing
	 * independent of the device locale.
	 */
	static
	{
		usDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
		new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH);
		new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
		new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		
		new SimpleDateFormat("EEE, MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
		new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);
		usDateFormatAlt = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
		usDateFormatAlt2 = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	}
	
	/**
	 * Codes 1 to 7 get translated labels. Any other value, including 0 or a negative, returns the
	 * translated "unknown" key with the number appended, so 9 gives that translation followed by
	 * "9".
	 */
	public static String getWarrantStatusText(Localizer localizer, int status)
    {
    	switch(status)
    	{
			case 1: return localizer.translate("Waiting");
			case 2: return localizer.translate("Effective");
			case 3: return localizer.translate("Hit");
			case 4: return localizer.translate("Exercised");
			case 5: return localizer.translate("Expiring");
			case 6: return localizer.translate("Expired");
			case 7: return localizer.translate("Void");
			default: return localizer.translate("unknown") + status;
    	}
    }
    
    /**
     * Code 6 has no case, so getOrderStatusText(l, 6) returns "Unknown Status: 6". Unlike the
     * warrant fallback, this text is not passed through the localizer.
     */
    public static String getOrderStatusText(Localizer localizer, int status)
    {
    	switch(status)
    	{
			case 1: return localizer.translate("Active");
			case 2: return localizer.translate("Done");
			case 3: return localizer.translate("Cancelled");
			case 4: return localizer.translate("Dealer Pending");
			case 5: return localizer.translate("Requote");
			case 7: return localizer.translate("Rejected");
			case 8: return "Rejected";
			case 9: return localizer.translate("Timeout");
    	}
    	
    	// If we get here, we don't have an enum for this type.
    	return "Unknown Status: " + status;
    }
    
    /**
     * Uses a numbering separate from order status: here 4 is Cancelled and 8 is Rejected, while 7,
     * 9 and values above 10 reach the fallback.
     */
    public static String getSettlementStatusText(Localizer localizer, int status)
    {
    	switch(status)
    	{
			case 1: return localizer.translate("Outstanding");
			case 2: return localizer.translate("Partially Settled");
			case 3: return localizer.translate("Fully Settled");
			case 4: return localizer.translate("Cancelled");
			case 5: return localizer.translate("Dealer Pending");
			case 6: return localizer.translate("Requote");
			case 8: return localizer.translate("Rejected");
			case 10: return localizer.translate("Timeout");
    	}
    	
    	// If we get here, we don't have an enum for this type.
    	return "Unknown Status: " + status;
    }
    
    /**
     * The parameter holds an order-type code from 1 to 8, and other values yield "Unknown Order
     * Type: " plus the number.
     */
    public static String getOrderTypeText(Localizer localizer, int status)
    {
    	switch(status)
    	{
			case 1: return localizer.translate("Market Auto");
			case 2: return localizer.translate("Market Manual");
			case 3: return localizer.translate("Limit Daily");
			case 4: return localizer.translate("Limit Good Till Friday");
			case 5: return localizer.translate("Limit Good Till Cancel");
			case 6: return localizer.translate("Limit MOC");
			case 7: return localizer.translate("Limit TAO");
			case 8: return localizer.translate("Option Order");
    	}
    	
    	// If we get here, we don't have an enum for this type.
    	return "Unknown Order Type: " + status;
    }
}
