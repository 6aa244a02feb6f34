/*
 * Nine shared Currency constants, with two lookups that map a numeric id or a three-letter code
 * back to the same instance, so results of fromId and fromCode can be compared by reference.
 */
package com.zalrilio.trade;

public class CurrencyTable {

	public static final Currency hkd = new Currency(1, "HKD", "$", 2);
	public static final Currency twd = new Currency(2, "TWD", "$", 2);
	public static final Currency usd = new Currency(3, "USD", "$", 2);
	public static final Currency jpy = new Currency(4, "JPY", "¥", 0);
	public static final Currency eur = new Currency(5, "EUR", "€", 2);
	public static final Currency idr = new Currency(6, "IDR", "Rp", 0);
	public static final Currency gbp = new Currency(7, "GBP", "£", 2);
	public static final Currency cny = new Currency(8, "CNY", "¥", 2);
	public static final Currency aud = new Currency(9, "AUD", "$", 2);

	/**
	 * Each id returns the constant built with that id, so 4 gives jpy; 0, negatives and anything
	 * above 9 return null.
	 */
	public static Currency fromId(int id) {
	    switch(id)  {
	        case 1: return hkd;
	        case 2: return twd;
	        case 3: return usd;
	        case 4: return jpy;
	        case 5: return eur;
	        case 6: return idr;
	        case 7: return gbp;
	        case 8: return cny;
	        case 9: return aud;
	        default: return null;
	    }
	}

	public static Currency fromCode(String code) {
		// Case-sensitive exact match, so "usd" returns null; a null code throws
		// NullPointerException because equals is called on it.
		if (code.equals("USD"))
			return usd;
		else if (code.equals("JPY"))
			return jpy;
		else if (code.equals("IDR"))
			return idr;
		else if (code.equals("CNY"))
			return cny;
		else if (code.equals("GBP"))
			return gbp;
		else if (code.equals("HKD"))
			return hkd;
		else if (code.equals("TWD"))
			return twd;
		else if (code.equals("EUR"))
			return eur;
		else if (code.equals("AUD"))
			return aud;
		else
			return null;
	}
}
