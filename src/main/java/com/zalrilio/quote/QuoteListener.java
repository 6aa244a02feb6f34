/*
 * Callbacks for quote changes: a snapshot, timed updates with changed and removed quotes, and
 * status changes, each given untyped lists.
 */
package com.zalrilio.quote;

import java.util.ArrayList;

public interface QuoteListener {
	
	public void onSnapshot(final ArrayList removedQuotes);

	public void onUpdate(final long updateTime, final ArrayList updatedQuotes, final ArrayList removedQuotes);
	
	public void onStatusChange(final ArrayList updatedQuotes, final ArrayList removedQuotes);
	
}
