/*
 * Keeps the second pipe-delimited field of a header line as its code; the first field must parse
 * as an int, or the constructor throws NumberFormatException.
 */
package com.zalrilio.quote;

import java.util.StringTokenizer;

/**
 * Quote header class. Use to store a quote header.
 */
public class QuoteHeader {

	/**
	 * Stays null when the header has fewer than two non-empty fields.
	 */
	private String code = null;

	public QuoteHeader(String header)
	{
		this.parseHeader(header);
	}
	
	private void parseHeader(String header){
		final StringTokenizer st = new StringTokenizer(header, "|");

		int counter = 0;
		String token;
		while (st.hasMoreTokens()) {
			token = st.nextToken();

			switch (counter) {
			case 0:
				int code = Integer.parseInt(token);
				break;
			case 1:
				this.code = token;
				break;
			}

			++counter;
		}		
	}
	
	public String getCode(){
		return this.code;
	}
	
}
