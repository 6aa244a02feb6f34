/*
 * Drives the Position tab screens after login. Market orders opened through the session show a
 * floating P/L that tracks a moved quote. A limit open and a limit settle each appear in Pending
 * Orders and then in their Effective Limit list, where they are amended and cancelled. Every
 * helper reads the static state that PositionTestSupport.login() sets, so each test logs in first.
 * The shared path amendAndCancel opens a row's amend screen, confirms the request, answers the
 * reply and reloads the lists.
 */
package com.zalrilio.position;

import static com.zalrilio.position.PositionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

	/**
	 * Lifts the quote hold that some tests set, so a held feed does not carry into the next test,
	 * then closes the screens the test left open.
	 */
	@After
	public void tearDown() {
		AppTestSupport.servers().getFeed().hold(false);
		AppTestSupport.closeAll();
	}

	@Test
	public void menuListsItsRows() throws Exception {
		login();
		Position menu = showTab();
		List<String> titles = new ArrayList<>();
		// Collects every title on the menu screen, categories included, so the check below only
		// asks that each translated row title appears somewhere, in any order.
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
		stubs.PriceFeed.Product eur = feed.product("EUR/USD");
		// the walk held, so the figures can be worked out by hand: a buy closes at the bid, a sell at the ask
		feed.hold(true);
		// Puts EUR/USD at a known price before both orders, so each fills against the same held
		// quote.
		feed.set(eur, new BigDecimal("1.08500"));
		String buy = String.valueOf(open("EUR/USD", OrderSide.BUY, "0.1"));
		String sell = String.valueOf(open("EUR/USD", OrderSide.SELL, "2"));
		// The fill prices are read back from the server's trades rather than worked out from the
		// price that was set.
		BigDecimal boughtAt = trade(Long.parseLong(buy)).getOpenPrice(), soldAt = trade(Long.parseLong(sell)).getOpenPrice();
		final OpenPosition open = (OpenPosition) openRow(showTab(), "Open Positions");
		final ListView list = open.getListView();
		feed.set(eur, new BigDecimal("1.08600"));
		// P/L comes from the new quote: 10000 is 0.1 × 100000 and 200000 is 2 × 100000, the same
		// per-size factor pl in PositionTabTest uses; e.g. a buy filled at 1.08510 with a new bid
		// of 1.08590 gives 0.00080 × 10000 = 8.
		BigDecimal buyPL = feed.bid(eur).subtract(boughtAt).multiply(new BigDecimal("10000"));
		BigDecimal sellPL = soldAt.subtract(feed.ask(eur)).multiply(new BigDecimal("200000"));
		// Both rows must match in the same check, since either may still show the figure from the
		// old quote.
		AppTestSupport.waitUntil("the P/L to follow the quote", () -> shows(list, buy, buyPL) && shows(list, sell, sellPL));
		assertEquals("EUR/USD", text(row(list, R.id.tvOrder, sell), R.id.tvProduct));
	}

	/** Whether the order's row shows this floating P/L. */
	private static boolean shows(ListView list, String order, BigDecimal pl) {
		View row = row(list, R.id.tvOrder, order);
		// Keeps only digits, point and minus, so a shown "-1,234.50" becomes "-1234.50"; compareTo
		// ignores scale, so 8.00 matches 8. A missing row or a blank figure gives false instead of
		// a parse error.
		String shown = row == null ? "" : text(row, R.id.tvFloatingPLVal).replaceAll("[^0-9.-]", "");
		return !shown.isEmpty() && new BigDecimal(shown).compareTo(pl) == 0;
	}

	@Test
	public void pendingLimitOpenIsListedAmendedAndCancelled() throws Exception {
		login();
		AppTestSupport.servers().getFeed().hold(true);
		// as OpenOrder sends a limit open (SET_LIMIT_OPEN_ORDER_SLTP): a sell well above the market
		app.getSession().placeHedgeOrder("C1001", "EUR/USD", OrderSide.SELL, new BigDecimal("0.7"), TimeInForce.GOOD_TILL_CANCEL,
				new BigDecimal("1.90000"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		// Reloads the order lists so the new limit reaches the Pending and Effective Limit Open
		// screens.
		reload();
		Position menu = showTab();
		final PendingPosition pending = (PendingPosition) openRow(menu, "Pending Orders");
		AppTestSupport.waitUntil("the pending row", () -> row(pending.getListView(), R.id.tvSize, "0.7") != null);
		assertEquals("EUR/USD", text(row(pending.getListView(), R.id.tvSize, "0.7"), R.id.tvProduct));
		assertEquals("1.90000", text(row(pending.getListView(), R.id.tvSize, "0.7"), R.id.tvPrice));
		pending.finish();

		// The limit moves down by 0.00100, still well above the market.
		amendAndCancel((LimitOpenPosition) openRow(menu, "Effective Limit Open"), "1.90000", "1.89900");
	}

	@Test
	public void limitSettleIsPlacedAmendedAndCancelled() throws Exception {
		login();
		AppTestSupport.servers().getFeed().hold(true);
		long id = open("EUR/USD", OrderSide.BUY, "0.4");
		// as SettleOrder places a limit settle: take profit well above the market
		app.getSession().settleByLimit(trade(id), new BigDecimal("0.4"), TimeInForce.GOOD_TILL_CANCEL, new BigDecimal("1.90000"),
				BigDecimal.ZERO);
		reload();
		Position menu = showTab();
		// the pending row shows the limit's price, not the position's
		final PendingPosition pending = (PendingPosition) openRow(menu, "Pending Orders");
		// Matching size and price together picks this settle's limit rather than another 0.4
		// order.
		AppTestSupport.waitUntil("the pending row", () -> row(pending.getListView(), R.id.tvSize, "0.4", R.id.tvPrice, "1.90000") != null);
		pending.finish();
		// The settle's limit moves down by 0.01.
		amendAndCancel((LimitSettlePosition) openRow(menu, "Effective Limit Settle"), "1.90000", "1.89000");
	}

	/**
	 * On a limit list: the row with limit price from shows; its amend screen, showing the bid a sell
	 * order goes at, changes the limit to to, which the list then shows; then the amend screen's
	 * cancel takes the row away.
	 */
	private static void amendAndCancel(final android.app.ListActivity limits, String from, final String to) {
		final ListView list = limits.getListView();
		AppTestSupport.waitUntil("the limit row", () -> row(list, R.id.tvLimitPrice, from) != null);
		// and the list lays its rows out across the screen
		AppTestSupport.waitUntil("rows on the screen", () -> list.getChildCount() > 0 && list.getChildAt(0).getWidth() > 0);
		Activity amend = openAmend(row(list, R.id.tvLimitPrice, from));
		final EditText price = amend.findViewById(R.id.etLimitPrice);
		// the screen fills in the order's own values first
		AppTestSupport.waitUntil("the amend screen's values", () -> price.getText().toString().equals(from));
		// the market below the day's high bid, which the quote carries beside the bid
		stubs.PriceFeed feed = AppTestSupport.servers().getFeed();
		stubs.PriceFeed.Product eur = feed.product("EUR/USD");
		feed.set(eur, feed.high(eur).subtract(new BigDecimal("0.00100")));
		// The feed's bid as plain text must equal the quote view, so this passes only once the
		// screen has taken the new quote.
		AppTestSupport.waitUntil("the bid a sell goes at", () -> feed.bid(eur).toPlainString()
				.equals(((TextView) amend.findViewById(R.id.tvQuote)).getText().toString()));
		price.setText(to);
		amend.findViewById(R.id.btnAmend).performClick();
		confirmAndClose();
		// Reloads so the list holds the amended price from the server before it is looked for.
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
		// The amend screen counts as open once the tab group's current activity is no longer the
		// list that was current before the tap.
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
