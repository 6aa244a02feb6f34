/*
 * Checks the quote boards against the held and moved prices of the price feed. The first test
 * raises the EUR/USD bid by 0.01 and waits for the Quote tab's board to show it, then opens the
 * tab's single menu item, unchecks EUR/USD in the quote config dialog and confirms that the board
 * loses exactly that row. The second test opens the quote-only board from the start screen before
 * login and checks that each row's bid lies within 1% of the feed's bid for the same symbol.
 */
package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static com.zalrilio.quote.QuoteTestSupport.EURUSD;
import static com.zalrilio.quote.QuoteTestSupport.price;
import static com.zalrilio.quote.QuoteTestSupport.row;
import static com.zalrilio.quote.QuoteTestSupport.rowView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.PriceFeed;

/** The quote board of the Quote tab and the quote-only board before login. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTest {

	@After
	public void tearDown() {
		// Closes every screen the test opened, so the next test logs in from scratch.
		AppTestSupport.closeAll();
	}

	@Test
	public void boardFollowsTheQuoteStandInAndQuoteConfigHidesAProduct() throws Exception {
		Quote board = QuoteTestSupport.board();
		PriceFeed feed = AppTestSupport.servers().getFeed();
		PriceFeed.Product eur = feed.product("EUR/USD");
		// 0.01 above the current bid, so the raised value is clearly apart from the old one.
		BigDecimal raised = feed.bid(eur).add(new BigDecimal("0.01"));
		feed.set(eur, raised);
		// The 0.005 tolerance lets the shown bid drift slightly but still rules out the old price,
		// which lies 0.01 away.
		waitUntil("the raised bid on the board", () -> new BigDecimal(price(rowView(board, row(board, EURUSD)), R.id.ptBid))
				.subtract(raised).abs().compareTo(new BigDecimal("0.005")) < 0);

		// Counted before the config change, so the check afterwards shows exactly one row was
		// removed.
		int rows = board.getListAdapter().getCount();
		// the tabs' menu is prepared by the Quote screen, which asks its group (super) too
		RoboMenu items = new RoboMenu(QuoteTestSupport.tabs);
		assertTrue(QuoteTestSupport.tabs.onPrepareOptionsMenu(items));
		// The only item is the quote config, so getItem(0) opens it.
		assertEquals(1, items.size());
		QuoteTestSupport.tabs.onOptionsItemSelected(items.getItem(0));
		Dialog config = ShadowDialog.getLatestDialog();
		ListView choices = config.findViewById(R.id.lvQuoteConfig);
		for (int i = 0; i < choices.getCount(); i++)
			if (EURUSD.equals(((Quote2) choices.getItemAtPosition(i)).getSymbol()))
				choices.setItemChecked(i, false);
		// Unchecking has no effect until OK applies the config.
		config.findViewById(R.id.btnOK).performClick();

		// row returns -1 once no adapter item has the symbol.
		assertEquals(-1, row(board, EURUSD));
		assertEquals(rows - 1, board.getListAdapter().getCount());
	}

	@Test
	public void quoteOnlyShowsSeveralProductsWithPrices() throws Exception {
		AppTestSupport.startApp().findViewById(R.id.btnQuote).performClick();
		QuoteOnly board = AppTestSupport.follow(QuoteOnly.class);
		// Waits for at least three rows, so the check below covers several products.
		waitUntil("quote-only rows", () -> board.getListAdapter().getCount() >= 3);

		PriceFeed feed = AppTestSupport.servers().getFeed();
		for (int i = 0; i < board.getListAdapter().getCount(); i++) {
			Quote2 quote = (Quote2) board.getListAdapter().getItem(i);
			// The three parts of the price text are joined so they parse as one number.
			BigDecimal shown = new BigDecimal(price(rowView(board, i), R.id.ptBid));
			BigDecimal bid = null;
			for (PriceFeed.Product p : feed.products())
				if (p.qsSymbol.equals(quote.getSymbol()))
					bid = feed.bid(p);
			// movePointLeft(2) gives 1% of the bid: a bid of 1.2000 allows a shown bid up to
			// 0.012000 away.
			assertTrue(quote.getSymbol() + " " + shown + " near " + bid, shown.subtract(bid).abs().compareTo(bid.movePointLeft(2)) < 0);
		}
	}
}
