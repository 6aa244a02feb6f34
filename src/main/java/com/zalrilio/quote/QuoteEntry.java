/*
 * Holds one quote slot identified by its numeric id, with a name and the latest QuoteRecord, which
 * is read and replaced under the entry's lock so threads see each other's updates. Equality and
 * hashing use only the id.
 */
package com.zalrilio.quote;

public class QuoteEntry {

	private QuoteRecord quote = null;
	private int id;
	private String name;

	public QuoteEntry(final int id, final String name) {
		this.id   = id;
		this.name = name;
	}

	public synchronized QuoteRecord getQuote() {
		return quote;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public synchronized void setQuote(final QuoteRecord quote) {
		this.quote = quote;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof QuoteEntry) {
			final QuoteEntry qe = (QuoteEntry)o;
			return (qe.id == this.id);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}

}
