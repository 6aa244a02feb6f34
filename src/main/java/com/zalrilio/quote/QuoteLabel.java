/*
 * Parses a pipe-separated string and keeps its second field as the label; the first field must
 * parse as an int or the constructor throws NumberFormatException, and with fewer than two fields
 * the label stays null.
 */
package com.zalrilio.quote;

import java.util.StringTokenizer;

public class QuoteLabel {

	private String label;

	public QuoteLabel(final String fields) {
		parse(fields);
	}

	private void parse(final String fields) {
		final StringTokenizer st = new StringTokenizer(fields, "|");
		int i = 0;
		while (st.hasMoreTokens()) {
			final String token = st.nextToken();
			switch (i) {
				case 0: {
					Integer.parseInt(token);
					break;
				}
				case 1: {
					this.label = token;
					break;
				}
			}
			++i;
		}
		final long time = System.currentTimeMillis();
	}

	public String getLabel() {
		return this.label;
	}

}
