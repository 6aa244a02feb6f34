/*
 * Covers the Position tab screens after login. These are Closed Positions, the Historical Trading
 * Log, the detail of a settled position, Portfolio Summary and hedge settle. It also covers the
 * date mode that Client Account opens Closed and Open Positions in. Positions are opened and
 * settled through PositionTestSupport's session helpers. Each screen is then opened from its menu
 * row and its adapter rows are read back. Expected P/L figures are recomputed with pl and must
 * match the displayed text exactly, so they share its rounding and DisplayFormat formatting.
 */
package com.zalrilio.position;

import static com.zalrilio.position.PositionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.account.ClientAccount;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.LocalizedDatePicker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Position tab's screens against the stand-ins, logged in as the demo client: Closed, the
 * Historical log and the detail of a settled position, Portfolio Summary, hedge settle, and the
 * Closed Positions date mode Client Account opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionTabTest {

	@After
	public void tearDown() {
		// Lifts any quote hold set by a test, so the next test's prices move again, then closes
		// the open screens.
		AppTestSupport.servers().getFeed().hold(false);
		AppTestSupport.closeAll();
	}

	/**
	 * Every wait here shares one message, so a timeout names only the screen's rows, not which
	 * condition failed.
	 */
	private static void waitFor(java.util.function.BooleanSupplier cond) {
		AppTestSupport.waitUntil("the screen's rows", cond);
	}

	/**
	 * P/L as close minus open, times size and 100000, rounded half up to 2 places, then formatted;
	 * e.g. open 1.08500, close 1.08650 and size 0.2 give 0.00150 × 0.2 × 100000 = 30.00. Swapping
	 * open and close gives a sell's P/L.
	 */
	private static String pl(BigDecimal open, BigDecimal close, String size) {
		return DisplayFormat.formatAmount(close.subtract(open).multiply(new BigDecimal(size)).multiply(new BigDecimal(100000))
				.setScale(2, RoundingMode.HALF_UP));
	}

	@Test
	public void settledPositionLeavesOpenForClosedAndHistoricalLog() throws Exception {
		login();
		long id = open("EUR/USD", OrderSide.BUY, "0.2");
		String openPrice = trade(id).getOpenPrice().toPlainString();
		Position menu = showTab();
		final OpenPosition open = (OpenPosition) openRow(menu, "Open Positions");
		// Waiting for the row before settling means its later absence shows the settle removed it,
		// not that the list had not loaded.
		waitFor(() -> row(open.getListView(), R.id.tvOrder, String.valueOf(id)) != null);
		settle(id);
		waitFor(() -> row(open.getListView(), R.id.tvOrder, String.valueOf(id)) == null);
		open.finish();

		final ClosePosition closed = (ClosePosition) openRow(menu, "Closed Positions");
		waitFor(() -> closedRow(closed.getListView(), openPrice, "0.2") != null);
		View row = closedRow(closed.getListView(), openPrice, "0.2");
		String close = text(row, R.id.tvClosePrice);
		// A buy, so P/L is close minus open, using the close price the row itself shows.
		String pl = pl(new BigDecimal(openPrice), new BigDecimal(close), "0.2");
		assertEquals("EUR/USD", text(row, R.id.tvProduct));
		assertEquals(pl, text(row, R.id.tvPLVal));

		closed.finish();
		final HistoricalPosition log = (HistoricalPosition) openRow(menu, "Historical Trading Log");
		// The log row is found by its P/L text and product, as the log's rows are matched by those
		// two fields here.
		waitFor(() -> row(log.getListView(), R.id.tvPL, pl, R.id.tvProductName, "EUR/USD") != null);
	}

	/** The closed row of this open price and size: other tests' settled positions may share the open price. */
	private static View closedRow(ListView list, String openPrice, String size) {
		// Each row is built fresh by the adapter with no convert view, so it reflects the
		// adapter's current data; a list without an adapter gives null.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View candidate = list.getAdapter().getView(i, null, list);
			// The open price must match as text, but the size is compared as a number, so a shown
			// "0.20" still matches "0.2".
			if (openPrice.equals(text(candidate, R.id.tvOpenPrice))
					&& new BigDecimal(size).compareTo(new BigDecimal(text(candidate, R.id.tvSize))) == 0)
				return candidate;
		}
		return null;
	}

	@Test
	public void positionDetailShowsTheRecordsFields() throws Exception {
		login();
		long id = open("EUR/USD", OrderSide.SELL, "0.3");
		String openPrice = trade(id).getOpenPrice().toPlainString();
		settle(id);
		Position menu = showTab();
		final ClosePosition closed = (ClosePosition) openRow(menu, "Closed Positions");
		waitFor(() -> row(closed.getListView(), R.id.tvOpenPrice, openPrice) != null);
		ListView list = closed.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View candidate = list.getAdapter().getView(i, null, list);
			// other tests' settled positions may share the open price: this one is a 0.3 sell
			if (openPrice.equals(text(candidate, R.id.tvOpenPrice))
					&& new BigDecimal("0.3").compareTo(new BigDecimal(text(candidate, R.id.tvSize))) == 0) {
				// Clicks by position with no view. If no row matches, nothing is clicked and the
				// cast of top() below fails.
				list.performItemClick(null, i, i);
				break;
			}
		}

		PositionDetail detail = (PositionDetail) top();
		// Each adapter item is a map with "field" and "value" keys. They are gathered under the
		// translated labels, and a repeated label keeps its last value.
		Map<String, String> fields = new java.util.HashMap<>();
		for (int i = 0; i < detail.getListAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> f = (Map<String, String>) detail.getListAdapter().getItem(i);
			fields.put(f.get("field"), f.get("value"));
		}
		assertEquals("EUR/USD", fields.get(app.translate("Product")));
		assertEquals(openPrice, fields.get(app.translate("Open Price")));
		assertEquals(0, new BigDecimal("0.3").compareTo(new BigDecimal(fields.get(app.translate("Lot Size")))));
		// A sell, so the close price goes in pl's open slot and the result is open minus close.
		assertEquals(pl(new BigDecimal(fields.get(app.translate("Close Price"))), new BigDecimal(openPrice), "0.3"),
				fields.get(app.translate("P/L")));
	}

	@Test
	public void summaryAddsUpTwoPositionsInOneProduct() throws Exception {
		login();
		long first = open("GBP/USD", OrderSide.BUY, "0.1");
		final BigDecimal p1 = trade(first).getOpenPrice();
		// the market moves between the two orders
		stubs.PriceFeed feed = AppTestSupport.servers().getFeed();
		// Raising the price by 0.00400 makes the second order fill at a different price, so the
		// average is a real weighting.
		feed.set(feed.product("GBP/USD"), p1.add(new BigDecimal("0.00400")));
		long second = open("GBP/USD", OrderSide.BUY, "0.3");
		BigDecimal p2 = trade(second).getOpenPrice();
		Position menu = showTab();

		final SummaryPosition summary = (SummaryPosition) openRow(menu, "Portfolio Summary");
		// one row for both orders, with their total size
		waitFor(() -> row(summary.getListView(), R.id.tvProduct, "GBP/USD") != null
				&& "0.4".equals(text(row(summary.getListView(), R.id.tvProduct, "GBP/USD"), R.id.tvSize)));
		View row = row(summary.getListView(), R.id.tvProduct, "GBP/USD");
		// size-weighted: (0.1 * p1 + 0.3 * p2) / 0.4, shown to the product's 5 decimals
		BigDecimal average = p1.multiply(new BigDecimal("0.1")).add(p2.multiply(new BigDecimal("0.3")))
				.divide(new BigDecimal("0.4"), 10, RoundingMode.HALF_UP);
		// One unit in the fifth decimal is allowed for the screen's rounding of the average.
		assertTrue(new BigDecimal(text(row, R.id.tvPrice)).subtract(average).abs().compareTo(new BigDecimal("0.00001")) <= 0);
		// the summed floating P/L of both, as the app's P/L calculator has them
		waitFor(() -> {
			BigDecimal sum = BigDecimal.ZERO;
			// Sums every open GBP/USD order the app state holds. The check returns false until
			// each has a balance, so a sum taken before the P/L calculator has run is never
			// compared.
			for (com.zalrilio.trade.OrderDetail o : app.getState().getOpenOrdersCopy())
				if (o.getProductName().equals("GBP/USD")) {
					BigDecimal pl = app.getState().getBalanceFor(o.getId());
					if (pl == null)
						return false;
					sum = sum.add(pl);
				}
			// Rounds and formats the sum exactly as pl does, so it is compared with the row's text
			// as shown.
			return DisplayFormat.formatAmount(sum.setScale(2, RoundingMode.HALF_UP))
					.equals(text(row(summary.getListView(), R.id.tvProduct, "GBP/USD"), R.id.tvFloatingPLVal));
		});
	}

	@Test
	public void hedgeSettleClosesBuyAndSellAndRefusesUnequalSizes() throws Exception {
		login();
		stubs.PriceFeed feed = AppTestSupport.servers().getFeed();
		feed.hold(true);
		long buy = open("AUD/USD", OrderSide.BUY, "0.2");
		long sell = open("AUD/USD", OrderSide.SELL, "0.2");
		Position menu = showTab();

		Activity open = openRow(menu, "Open Positions");
		// The hedge button's state is built only once the order-type spinner's selection has been
		// reported, which typeSelected does by hand.
		waitFor(() -> typeSelected(open));
		// the button follows the hedge state built with the list that holds both orders
		waitFor(() -> row(((OpenPosition) open).getListView(), R.id.tvOrder, String.valueOf(sell)) != null
				&& open.findViewById(R.id.btnHedgeSettle).isEnabled());
		open.findViewById(R.id.btnHedgeSettle).performClick();
		HedgeSettleSelection selection = (HedgeSettleSelection) top();
		android.preference.PreferenceScreen markets = selection.getPreferenceScreen();
		// Taps the AUD/USD market on the selection screen, which opens HedgeSettle as the new top
		// screen.
		for (int i = 0; i < markets.getPreferenceCount(); i++)
			if ("AUD/USD".equals(String.valueOf(markets.getPreference(i).getTitle())))
				selection.onPreferenceTreeClick(markets, markets.getPreference(i));
		final HedgeSettle hedge = (HedgeSettle) top();
		ViewGroup rows = (ViewGroup) hedge.findViewById(R.id.lytHedgeSettleItem);
		// the market once its last quote is in: sell at the bid, buy at the ask
		waitFor(() -> feed.bid(feed.product("AUD/USD")).toPlainString().equals(((TextView) hedge.findViewById(R.id.tvBid)).getText().toString())
				&& feed.ask(feed.product("AUD/USD")).toPlainString().equals(((TextView) hedge.findViewById(R.id.tvAsk)).getText().toString()));

		// Sizes of 0.2 against 0.1 are unequal, so submitting shows the validation message and
		// settles nothing, as the trade check after it confirms.
		sizes(rows, buy, "0.2", sell, "0.1");
		hedge.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.translate("Val_Settle_Same_Number_Of_Buy_Sell_Order"),
				shadowOf(AppTestSupport.dialog()).getMessage().toString());
		AppTestSupport.dialog().dismiss();
		assertTrue(trade(buy) != null && trade(sell) != null);

		sizes(rows, buy, "0.2", sell, "0.2");
		hedge.findViewById(R.id.btnSubmit).performClick();
		// Equal sizes go through: Yes on the confirmation sends the hedge settle.
		AppTestSupport.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the reply dialog; its OK closes the screen on success
		AppTestSupport.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Both trades are gone from the server's list, so trade() finds neither.
		assertNull(trade(buy));
		assertNull(trade(sell));
		// success pops the hedge screen and the market selection
		waitFor(() -> top() == open);
	}

	/** Types the settle sizes of the two orders' rows (by order number); other rows settle 0. */
	private static void sizes(ViewGroup rows, long first, String firstSize, long second, String secondSize) {
		// Each row is matched by its order-number text. The size editor is the first child of
		// lytSpnSize, and its EditText is found at any depth below that child.
		for (int i = 0; i < rows.getChildCount(); i++) {
			String order = text(rows.getChildAt(i), R.id.tvOrder);
			ViewGroup spinner = (ViewGroup) ((ViewGroup) rows.getChildAt(i).findViewById(R.id.lytSpnSize)).getChildAt(0);
			editText(spinner).setText(order.equals(String.valueOf(first)) ? firstSize
					: order.equals(String.valueOf(second)) ? secondSize : "");
		}
	}

	private static EditText editText(ViewGroup g) {
		// Searches depth-first for the first EditText and returns null if the group has none.
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof EditText)
				return (EditText) v;
			if (v instanceof ViewGroup && editText((ViewGroup) v) != null)
				return editText((ViewGroup) v);
		}
		return null;
	}

	@Test
	public void clientAccountDateShowsThatDaysOpenAndClosedRows() throws Exception {
		login();
		long id = open("USD/JPY", OrderSide.BUY, "0.1");
		String openPrice = trade(id).getOpenPrice().toPlainString();
		settle(id);
		String kept = String.valueOf(open("USD/JPY", OrderSide.SELL, "0.1"));
		// Tab 4 holds the Client Account row; tapping it opens ClientAccount as the tab's current
		// screen.
		AppTestSupport.clickRow((PreferenceActivity) AppTestSupport.openTab(tabs, 4), app.translate("Client Account"));
		final ClientAccount account = (ClientAccount) AppTestSupport.tabScreen(tabs);

		final ClosePosition closed = (ClosePosition) byDate(account, "Closed Positions");
		waitFor(() -> row(closed.getListView(), R.id.tvOpenPrice, openPrice) != null);
		// In date mode the list hides its control bar.
		assertEquals(View.GONE, closed.findViewById(R.id.lytControl).getVisibility());
		closed.finish();
		final OpenPosition open = (OpenPosition) byDate(account, "Open Positions");
		waitFor(() -> row(open.getListView(), R.id.tvOrder, kept) != null);
		open.finish();

		// another day has none
		account.findViewById(R.id.btnAccountDate).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((LocalizedDatePicker) picker.findViewById(R.id.datePickerFrom)).setDate(2020, 0, 2);
		// OK applies the chosen day to Client Account, whose rows then open lists for that day.
		picker.findViewById(R.id.btnOK).performClick();
		for (String title : new String[] { "Closed Positions", "Open Positions" }) {
			// A day with no positions shows the empty view and an adapter with no rows on both
			// screens.
			final Activity other = byDate(account, title);
			waitFor(() -> other.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
			assertEquals(0, ((android.app.ListActivity) other).getListAdapter().getCount());
			other.finish();
		}
	}

	/** Taps Client Account's row for the positions of its date; returns the screen it opened. */
	private static Activity byDate(ClientAccount account, String title) {
		ListView rows = account.getListView();
		// Scans from the bottom, so if a title appears more than once the lowest row is the one
		// tapped.
		for (int i = rows.getAdapter().getCount() - 1; i >= 0; i--) {
			View row = rows.getAdapter().getView(i, null, rows);
			TextView field = row.findViewById(R.id.tvField);
			// contentEquals compares with the view's CharSequence directly, whatever its type.
			if (field != null && app.translate(title).contentEquals(field.getText())) {
				row.performClick();
				return AppTestSupport.tabScreen(tabs);
			}
		}
		// No matching row fails the test with the title that was not found.
		throw new AssertionError("no row " + title);
	}
}
