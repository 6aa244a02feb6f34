/*
 * Connects a streaming quote connector to a set of session listeners. startQuoteStream builds the
 * connector from the leg lists and symbols given to the constructor and passes this session as its
 * view. The connector's snapshots then arrive through update, which stores the latest record map
 * and forwards it to each listener. Listeners added later receive that stored map at once.
 * stopQuote and reset tear the stream down, and reset also drops legs and symbols.
 */
package com.zalrilio.client;

import com.zalrilio.core.GrowableList;
import com.zalrilio.trade.listener.SessionListener;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.quote.QuoteStreamConnector;
import com.zalrilio.quote.QuoteView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuoteSession implements QuoteView {
	/**
	 * Latest record map received through update; it is null until the first update, and again
	 * after startQuoteStream or stopQuote.
	 */
	private Map quoteMap;
	private ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();
	/**
	 * Passed to the connector as its request id; it stays -1 unless the session reports a branch
	 * id other than -1 when the stream starts.
	 */
	private int requestId = -1;
	private String symbolFilter = "";

	// streaming subscriber
	protected QuoteStreamConnector quoteClient = null;

	private String[] symbols;

	private GrowableList cache = new GrowableList();
	private GrowableList pending = new GrowableList();
	private boolean connected = false;
	private ClientSession logger; 
	private ArrayList[] legs;

	public QuoteSession(ClientSession core, ArrayList[] legs2, String[] symbols2) {
		logger = core;

		legs = legs2;

		symbols = symbols2;

	}

	private QuoteStreamConnector getQuoteClient() {
		return quoteClient;
	}

	@Override
	public void clear() {
		logger.logMessage(1, "onQuoteServerLost");
		connected = false;
		// Each listener is called in its own try block, so one that throws is logged and the rest
		// are still notified.
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onOpen();
			} catch (Throwable err) {
				logger.logError(3, "Error in QuoteListener#onQuoteServerLost", err);
			}
		}
	}

	public void addListener(SessionListener listener) {
		// Duplicates are not added twice, but the snapshot below is still sent to an already
		// registered listener.
		if (!listeners.contains(listener))
			listeners.add(listener);
		// send snapshot data
		if (quoteMap != null) {
			try {
            	// A late listener gets the whole stored map as its updated records and null for
            	// removals.
            	listener.onSnapshot(quoteMap, new ArrayList<>(quoteMap.values()), null);
			} catch (Throwable err) {
				logger.logError(3, "Error in QuoteListener#onQuoteChange", err);
			}
		}
		if (quoteClient != null) {
			quoteClient.wakeUp();
		}

	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public void refresh() {

	}

	public void reset() {
		// Stops the stream before clearing state; startQuoteStream reads legs.length, so it cannot
		// follow reset on the same instance.
		stopQuote();
		this.legs = null;
		symbols = null;
		requestId = -1;
		symbolFilter = "";
		cache.clear();
		pending.clear();
	}

	public Map getQuoteMap() {
		// Requires startQuoteStream to have run first; before that quoteClient is null and this
		// throws NullPointerException.
		return quoteClient.getQuotes();
	}

	public ArrayList getListeners() {
		// Shallow copy, so a caller can iterate over it while listeners are added or removed.
		return (ArrayList) listeners.clone();
	}
	public List getQuoteRows() {
		if (getQuoteClient() != null) {
			return getQuoteClient().getQuoteGroups();
		}
		return null;
	}

	public void removeListener(SessionListener listener) {
		listeners.remove(listener);
	}

	public void resubscribe() {
		// Reapplies the current request id, passing null for the two other settings and 500L, the
		// value the connector is created with.
		quoteClient.changeSettingKeepMode(requestId, null, null, 500L);
	}

	@Override
	public void setLoading(boolean flag) {
		
	}

	@Override
	public void pause() {
		logger.logMessage(1, "onQuoteServerResumeSuccess");
		connected = true;
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onClose();
			} catch (Throwable err) {
				logger.logError(3, "Error in QuoteListener#onQuoteServerResumed", err);
			}
		}
	}

	public void resubscribeSlow() {
		quoteClient.changeSettingKeepMode(requestId, null, null, 300L);
	}

	public QuoteStreamConnector startQuoteStream() {

		int[] legStart = new int[legs.length];
		int[] legEnd = new int[legs.length];

		for (int i = 0; i < legs.length; i++) {
			// Each leg list holds Integer values, and its first and last elements give the leg's
			// start and end; an empty list throws here. Example: a leg of [3, 4, 7] gives start 3
			// and end 7.
			legStart[i] = (Integer) legs[i].get(0);
			legEnd[i] = (Integer) legs[i].get(legs[i].size() - 1);
		}
		
		// take the request id from the session when it has one
		if (logger.getBranchId() != -1) {
			requestId = logger.getBranchId();
		}

		// The user type passed in is "A" for an agent and "C" otherwise.
		quoteClient = new QuoteStreamConnector(this, symbols, legStart, legEnd,
				true, logger.isAgent() ? "A" : "C", logger.getUserId(), requestId, 500L);		
		
		// start connection
		logger.logMessage(1, "Start binary quote message");
		// Drops any stored snapshot so listeners added before the first update get no data from an
		// earlier stream.
		quoteMap = null;
		quoteClient.start();
		return quoteClient;
	}

	@Override
	public void update(Map recordMap, ArrayList updatedRecords,
			ArrayList removedRecords) {		
		// Stored before listeners are notified, so a listener added later receives this same map.
		quoteMap = recordMap;		
		
		if (removedRecords != null) {
			if (logger.isSimulated()) {
				for (int i = 0; i < removedRecords.size(); i++) {
					QuoteRecord removedQuotes = (QuoteRecord) removedRecords
							.get(i);
					if (symbolFilter.contains(removedQuotes.getSymbol())){
						removedRecords.remove(i);
					}
				}
			}
		}
		
		for (int i = 0; i < listeners.size(); i++) {
			try {

				listeners.get(i).onSnapshot(recordMap, updatedRecords,
						removedRecords);
			} catch (Throwable err) {
				logger.logError(3, "Error in QuoteListener#onQuoteChange", err);
			}
		}
	}

	public void stopQuote() {
		if (getQuoteClient() != null) {
			// Both steps are skipped when no stream was started; quoteMap is cleared either way.
			quoteClient.removeListener(this);
			quoteClient.shutdown();
		}			
		quoteMap = null;
	}

	@Override
	public void showMessage(String message) {
		
	}
		
}
