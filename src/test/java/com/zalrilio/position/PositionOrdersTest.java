package com.zalrilio.position;

import static com.zalrilio.position.PositionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.TimeInForce;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Position menu, Open Positions with its live floating P/L, and the pending limit open and
 * limit settle orders (Pending, Effective Limit Open/Settle and their amend screens) against the
 * stand-ins, logged in as the demo client.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionOrdersTest {

	@After
	public void tearDown() {
		AppTestSupport.closeAll();
	}

	@Test
	public void menuListsItsRows() throws Exception {
		login();
		Position menu = showTab();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getPreferenceScreen().getPreferenceCount(); i++)
			titles.add(String.valueOf(menu.getPreferenceScreen().getPreference(i).getTitle()));
		for (String t : new String[] { "Open Positions", "Closed Positions", "Pending Orders", "Portfolio Summary",
				"Effective Limit Open", "Effective Limit Settle", "Historical Trading Log" })
			assertTrue(t, titles.contains(app.translate(t)));
	}

	@Test
	public void openPositionShowsFloatingPLThatFollowsTheQuotes() throws Exception {
		login();
		stubs.PriceFeed feed = AppTestSupport.servers().getFeed();
		stubs.PriceFeed.Product chf = feed.product("USD/CHF");
		feed.set(chf, new BigDecimal("0.90000"));
		String id = String.valueOf(open("USD/CHF", OrderSide.BUY, "0.1"));
		final OpenPosition open = (OpenPosition) openRow(showTab(), "Open Positions");
		final ListView list = open.getListView();
		AppTestSupport.waitUntil("the position's row", () -> row(list, R.id.tvOrder, id) != null
				&& text(row(list, R.id.tvOrder, id), R.id.tvFloatingPLVal).length() > 0);
		assertEquals("USD/CHF", text(row(list, R.id.tvOrder, id), R.id.tvProduct));
		final String before = text(row(list, R.id.tvOrder, id), R.id.tvFloatingPLVal);
		feed.set(chf, new BigDecimal("0.91000"));
		AppTestSupport.waitUntil("the P/L to follow the quote",
				() -> !before.equals(text(row(list, R.id.tvOrder, id), R.id.tvFloatingPLVal)));
		assertNotEquals(before, text(row(list, R.id.tvOrder, id), R.id.tvFloatingPLVal));
	}

	@Test
	public void pendingLimitOpenIsListedAmendedAndCancelled() throws Exception {
		login();
		// as OpenOrder sends a limit open (SET_LIMIT_OPEN_ORDER_SLTP), well below the market
		app.getSession().placeHedgeOrder("C1001", "EUR/USD", OrderSide.BUY, new BigDecimal("0.7"), TimeInForce.GOOD_TILL_CANCEL,
				new BigDecimal("1.00000"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		reload();
		Position menu = showTab();
		final PendingPosition pending = (PendingPosition) openRow(menu, "Pending Orders");
		AppTestSupport.waitUntil("the pending row", () -> row(pending.getListView(), R.id.tvSize, "0.7") != null);
		assertEquals("EUR/USD", text(row(pending.getListView(), R.id.tvSize, "0.7"), R.id.tvProduct));
		assertEquals("1.00000", text(row(pending.getListView(), R.id.tvSize, "0.7"), R.id.tvPrice));
		pending.finish();

		amendAndCancel((LimitOpenPosition) openRow(menu, "Effective Limit Open"), "1.00000", "1.00100");
	}

	@Test
	public void limitSettleIsPlacedAmendedAndCancelled() throws Exception {
		login();
		long id = open("EUR/USD", OrderSide.BUY, "0.4");
		// as SettleOrder places a limit settle: take profit well above the market
		app.getSession().settleByLimit(trade(id), new BigDecimal("0.4"), TimeInForce.GOOD_TILL_CANCEL, new BigDecimal("1.90000"),
				BigDecimal.ZERO);
		reload();
		Position menu = showTab();
		// the pending row shows the limit's price, not the position's
		final PendingPosition pending = (PendingPosition) openRow(menu, "Pending Orders");
		AppTestSupport.waitUntil("the pending row", () -> row(pending.getListView(), R.id.tvSize, "0.4", R.id.tvPrice, "1.90000") != null);
		pending.finish();
		amendAndCancel((LimitSettlePosition) openRow(menu, "Effective Limit Settle"), "1.90000", "1.89000");
	}

	/**
	 * On a limit list: the row with limit price from shows; its amend screen changes the limit to
	 * to, which the list then shows; then the amend screen's cancel takes the row away.
	 */
	private static void amendAndCancel(final android.app.ListActivity limits, String from, final String to) {
		final ListView list = limits.getListView();
		AppTestSupport.waitUntil("the limit row", () -> row(list, R.id.tvLimitPrice, from) != null);
		Activity amend = openAmend(row(list, R.id.tvLimitPrice, from));
		final EditText price = amend.findViewById(R.id.etLimitPrice);
		// the screen fills in the order's own values first
		AppTestSupport.waitUntil("the amend screen's values", () -> price.getText().toString().equals(from));
		price.setText(to);
		amend.findViewById(R.id.btnAmend).performClick();
		confirmAndClose();
		reload();
		AppTestSupport.waitUntil("the amended limit", () -> row(list, R.id.tvLimitPrice, to) != null);

		Activity cancel = openAmend(row(list, R.id.tvLimitPrice, to));
		AppTestSupport.waitUntil("the amend screen's values",
				() -> ((EditText) cancel.findViewById(R.id.etLimitPrice)).getText().toString().equals(to));
		cancel.findViewById(R.id.btnCancel).performClick();
		confirmAndClose();
		// the app's own order reload (its 60 s refresh) brings the list in line with the server
		final long[] next = { 0 };
		AppTestSupport.waitUntil("the cancelled limit to leave", () -> {
			if (System.currentTimeMillis() > next[0]) {
				reload();
				next[0] = System.currentTimeMillis() + 5000;
			}
			return row(list, R.id.tvLimitPrice, to) == null;
		});
	}

	private static Activity openAmend(View row) {
		Activity list = top();
		row.findViewById(R.id.btnAmendCancel).performClick();
		AppTestSupport.waitUntil("the amend screen", () -> top() != list);
		return top();
	}

	/** Yes on the confirmation, then OK-Close on the server's reply. */
	private static void confirmAndClose() {
		AlertDialog confirm = AppTestSupport.dialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// then the reply (dialog() passes over the progress dialog shown while the request runs)
		AppTestSupport.waitUntil("the reply", () -> ShadowDialog.getLatestDialog() != confirm);
		AppTestSupport.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}
}
