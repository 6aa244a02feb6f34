/*
 * Holds the shared state and steps of the Position tab tests. login() sets the static tabs and app
 * that every other helper reads, so it must run first in each test. Orders are opened, looked up
 * and settled through the app's session, and the order lists are reloaded through the app state's
 * order init. Screens are found through the Position tab group's current activity, and list rows
 * are read by building each adapter view afresh.
 */
package com.zalrilio.position;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.TimeInForce;

import java.math.BigDecimal;
import java.util.List;


/**
 * Shared setup of the Position tab tests: the demo client (C1001) logged in through Login,
 * positions opened and settled through the app's session as the order screens send them, and the
 * Position tab with its menu rows.
 */
final class PositionTestSupport {
	/**
	 * Index of the Position tab in TabMain, passed to openTab.
	 */
	static final int POSITION_TAB = 3;
	/**
	 * Set by login; each test's login replaces the values from the one before.
	 */
	static TabMain tabs;
	static AppContext app;

	private PositionTestSupport() {
	}

	static void login() throws Exception {
		tabs = AppTestSupport.loginClient();
		app = AppContext.getInstance();
	}

	/** A market order as OpenOrder sends it; returns the new position's ticket. */
	static long open(String product, OrderSide side, String size) throws Exception {
		// Sends the market order with the session's placeSingleOrder, and the new ticket is read
		// from the reply's getDuration.
		OrderRequest reply = (OrderRequest) app.getSession().placeSingleOrder(product, new BigDecimal(size), side, "C1001",
				null, BigDecimal.ONE.negate(), BigDecimal.ZERO, BigDecimal.ZERO, 0, PriceType.LATEST_PRICE, TimeInForce.DAILY)
				.getPayload();
		return reply.getDuration().longValue();
	}

	@SuppressWarnings("unchecked")
	static TradeRecord trade(long id) throws Exception {
		// Scans all of the client's trades each call. It returns null when none has the id, which
		// tests use to see that a position has been settled.
		for (TradeRecord t : (List<TradeRecord>) app.getSession().getAllTrades().getPayload())
			if (t.getId().longValue() == id)
				return t;
		return null;
	}

	/**
	 * Settles the whole position at market, then reloads the orders and the history as the app's
	 * order init task does (the history is read only then).
	 */
	static void settle(long id) throws Exception {
		OrderRequest reply = (OrderRequest) app.getSession()
				.settleByMarket(trade(id), BigDecimal.ZERO, BigDecimal.ZERO, "", 0, PriceType.LATEST_PRICE).getPayload();
		// The settle order's id is taken from the reply's getOrderType; the wait below looks for
		// it in the order list that the reload below fills.
		final long settleId = reply.getOrderType().longValue();
		// The history is read only by this reload, so without it the settle would never show in
		// the Closed or Historical screens.
		app.getState().startOrderInit(tabs, null, false);
		AppTestSupport.waitUntil("the settle in the history", () -> {
			for (OrderRecord o : app.getState().getOpenOrders())
				if (o.getId().longValue() == settleId)
					return true;
			return false;
		});
	}

	/** Reloads the orders and limit lists as the app's order init task does, and waits for it. */
	static void reload() {
		app.getState().startOrderInit(tabs, null, false);
		// No completion signal is awaited, only a fixed 1500 ms pause after starting the reload.
		AppTestSupport.settle(1500);
	}

	/** The Position tab's menu. */
	static Position showTab() {
		return (Position) AppTestSupport.openTab(tabs, POSITION_TAB);
	}

	static PositionGroup group() {
		// The Position tab's group is the current activity only while that tab is shown.
		return (PositionGroup) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the menu row with this (untranslated) title; returns the screen it opened in the tab. */
	static Activity openRow(Position menu, String title) {
		PreferenceScreen screen = menu.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			// Categories are skipped, and the title is translated before comparing, so callers
			// pass the untranslated text.
			if (!(p instanceof android.preference.PreferenceCategory) && app.translate(title).equals(String.valueOf(p.getTitle()))) {
				menu.onPreferenceTreeClick(screen, p);
				return top();
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Reports the order-type spinner's first selection once the screen has built it, as the
	 * framework does when the spinner is first laid out in a shown window. False until the spinner
	 * exists.
	 */
	static boolean typeSelected(Activity screen) {
		android.view.ViewGroup holder = (android.view.ViewGroup) screen.findViewById(R.id.lytSpnOrderProductType);
		// Returns false until the screen has built the spinner and set its listener, so callers
		// can wait on it.
		if (holder.getChildCount() == 0)
			return false;
		android.widget.Spinner types = (android.widget.Spinner) holder.getChildAt(0);
		if (types.getOnItemSelectedListener() == null)
			return false;
		// Reports the spinner's current position to its listener by hand.
		types.getOnItemSelectedListener().onItemSelected(types, null, types.getSelectedItemPosition(), 0);
		return true;
	}

	static Activity top() {
		return group().getLocalActivityManager().getCurrentActivity();
	}

	/** The list row whose text view id shows text, laid out by the list's adapter. */
	static View row(ListView list, int id, String text) {
		return row(list, id, text, id, text);
	}

	/** The list row that shows both texts. */
	static View row(ListView list, int id, String text, int id2, String text2) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row is a fresh adapter view, not a child on screen, so rows scrolled out of
			// view are still found.
			View row = list.getAdapter().getView(i, null, list);
			TextView v = (TextView) row.findViewById(id), v2 = (TextView) row.findViewById(id2);
			if (v != null && v2 != null && text.equals(v.getText().toString()) && text2.equals(v2.getText().toString()))
				return row;
		}
		return null;
	}

	static String text(View row, int id) {
		// Fails the test with a clear assertion if the row being read was not found.
		assertNotNull(row);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
