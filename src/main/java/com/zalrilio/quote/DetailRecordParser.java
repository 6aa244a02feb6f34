/*
 * Splits a pipe-delimited detail line and parses its first four fields as int, int, string and
 * long without keeping them, so a malformed number throws NumberFormatException from the
 * constructor.
 */
package com.zalrilio.quote;

import java.util.StringTokenizer;

/**
 * Detail parser class. The fields are parsed but not stored.
 */
public class DetailRecordParser {

	public DetailRecordParser(String line) {
		
		parseFields(line);		
		
	}
	
	private void parseFields(String line)
	{
		// StringTokenizer skips empty fields, so an empty field shifts later fields down one
		// position.
		final StringTokenizer st = new StringTokenizer(line, "|");

		int counter = 0;
		String token;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			
			switch (counter) {
			case 0:
				int code = Integer.parseInt(token);
				break;
			case 1:
				int exchangeId = Integer.parseInt(token);
				break;
			case 2:
				String shortDesc = token.substring(0, token.length());
				break;
			case 3:
				long timestamp = Long.parseLong(token);
				break;
		    }	
			
			++counter;
		}			
		
	}

}
