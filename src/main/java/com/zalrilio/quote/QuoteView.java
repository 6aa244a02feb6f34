/*
 * Operations a quote display supports: clearing, refreshing, loading and paused states, applying
 * updates keyed by symbol, and showing a message.
 */
package com.zalrilio.quote;

import java.util.ArrayList;
import java.util.Map;

public interface QuoteView {
	
	public void clear();
	
	public void refresh();

	public void setLoading(boolean loading);

	public void pause();
	
	public void update(final Map symbolQuotes, final ArrayList updatedQuotes, final ArrayList removedQuotes);
	
	public void showMessage(final String queueStatus);
	
}
