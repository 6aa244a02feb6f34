/*
 * Settles positions from Open Positions through the row's Settle button, confirming each order
 * dialog and reading the outstanding size from the app's trade list. The CFD test opens 1.2 lots,
 * settles 0.5 at market, checks that 0.7 remain, then places a limit settle for the rest just
 * above the bid and waits for it in Effective Limit Settle. The option tests settle part of a long
 * binary by amount and of a lot option by lot, then check the remaining size and, for the binary,
 * its settled share in Closed Positions and the historical log. The feed is held so option prices
 * stay valid between pricing and settling.
 */
package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static com.zalrilio.quote.QuoteTestSupport.listRow;
import static com.zalrilio.quote.QuoteTestSupport.newTrade;
import static com.zalrilio.quote.QuoteTestSupport.positions;
import static com.zalrilio.quote.QuoteTestSupport.submit;
import static com.zalrilio.quote.QuoteTestSupport.top;
import static com.zalrilio.quote.QuoteTestSupport.tradeIds;
import static com.zalrilio.quote.QuoteTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.position.ClosePosition;
import com.zalrilio.position.HistoricalPosition;
import com.zalrilio.position.LimitSettlePosition;
import com.zalrilio.position.OpenPosition;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DisplayFormat;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PriceFeed;

/** Settling from Open Positions: a CFD position part at market and the rest by limit; an option early, its settled share then in Closed Positions and the log. */
@RunWith(RobolectricTestRunner.class)
public class SettleTest {

	@Before
	public void holdTheMarket() throws Exception {
		// the desk refuses an option order whose payout moved against it since it was priced (Rate Changed)
		AppTestSupport.startServers();
		// Held from the start, so the long binary's payout is still valid when the desk books it.
		AppTestSupport.servers().getFeed().hold(true);
	}

	@After
	public void tearDown() throws Exception {
		// Lets the next test start with a moving market.
		AppTestSupport.servers().getFeed().hold(false);
		AppTestSupport.closeAll();
	}

	@Test
	public void settlePartAtMarketAndTheRestByLimit() throws Exception {
		OpenOrder order = QuoteTestSupport.open(OpenOrder.class);
		List<Long> before = tradeIds();
		OpenOrderTest.lotSize(order).setText("1.2");
		submit(order);
		TradeRecord trade = newTrade(before);

		// The position's row is found by its lot size, 1.2.
		SettleOrder settle = settleScreen(OpenPosition.class, SettleOrder.class, "1.2");
		lotSize(settle).setText("0.5");
		submit(settle);
		// 1.2 less the 0.5 settled leaves 0.7; outstanding is null until the app has the trade, so
		// the wait polls through that.
		waitUntil("0.7 left open", () -> outstanding(trade.getId()) != null
				&& new BigDecimal("0.7").compareTo(outstanding(trade.getId())) == 0);

		settle = settleScreen(OpenPosition.class, SettleOrder.class, "0.7");
		((RadioGroup) settle.findViewById(R.id.rgrpMarketLimitSettle)).check(R.id.rbtnLimitSettle);
		PriceFeed feed = AppTestSupport.servers().getFeed();
		// Waits for the first quote before the limit field is edited.
		QuoteTestSupport.quoted(settle);
		EditText limit = settle.findViewById(R.id.etLimitPrice);
		limit.setText("");
		for (char key : "12345.6".toCharArray()) // key by key: a point after the five whole digits
			limit.append(String.valueOf(key));
		// Typed one key at a time, the field keeps the point after five whole digits and shows
		// "12345.6".
		assertEquals("12345.6", limit.getText().toString());
		limit.setText("");
		// 0.01 above the bid, so the limit settle is placed rather than filled at once.
		type(settle, R.id.etLimitPrice, feed.bid(feed.product("EUR/USD")).add(new BigDecimal("0.01")).toPlainString());
		lotSize(settle).setText("0.7");
		submit(settle);
		LimitSettlePosition limits = positions("Effective Limit Settle", LimitSettlePosition.class);
		waitUntil("the limit settle", () -> listRow(limits, "0.7") != null);
	}

	@Test
	public void optionSettlesEarly() throws Exception {
		// the last expiry: the 5-minute plan's expiry moves on a minute before its cut, which reprices it
		TradeRecord option = OptionOrdersTest.placeLongBinary();
		// Filtering to the long binary type keeps rows of other types out of the row search.
		QuoteTestSupport.orderType(positions("Open Positions", OpenPosition.class), 8); // long binary

		// The row is matched by strike, processed date and the translated status, since other
		// tests leave options at the same strike.
		FXOrderCloseGenOption settle = settleScreen(OpenPosition.class, FXOrderCloseGenOption.class, option.getStrikePrice().toPlainString(),
				processed(option), AppContext.getInstance().translate("Effective"));
		// The outstanding investment is the 100 invested by placeLongBinary.
		assertEquals("100.00", QuoteTestSupport.text(settle, R.id.tvOutStandingInvestAmountValue));
		assertEquals(DisplayFormat.formatAmount(new BigDecimal("100")), QuoteTestSupport.text(settle, R.id.tvOpenPremiumValue));
		// its floating P/L, the value the desk puts on it less the investment
		waitUntil("the floating P/L", () -> QuoteTestSupport.text(settle, R.id.tvCurrentPremiumValue).matches("-.*[1-9].*"));
		// Settles 40 of the 100 invested.
		settleEarly(settle, R.id.etInvestAmountValue, "40");
		waitUntil("60 left", () -> outstanding(option.getId()) != null && new BigDecimal("6").compareTo(outstanding(option.getId())) == 0);

		// the settled 40 is a closed long binary, with its order number, premium paid and P/L (the history is read at order init)
		AppContext.getInstance().getState().startOrderInit(QuoteTestSupport.tabs, null, false);
		// Both texts are matched against row cells: the order number as the trade id, and the
		// premium formatted as on screen.
		String order = String.valueOf(option.getId()), premium = DisplayFormat.formatAmount(new BigDecimal("40"));
		ClosePosition closed = positions("Closed Positions", ClosePosition.class);
		QuoteTestSupport.orderType(closed, 8);
		waitUntil("its closed share", () -> listRow(closed, order, premium) != null);
		// A digit shows a closed P/L was filled in.
		assertTrue(QuoteTestSupport.text(listRow(closed, order, premium), R.id.tvClosePLValue).matches(".*[0-9].*"));
		HistoricalPosition log = positions("Historical Trading Log", HistoricalPosition.class);
		QuoteTestSupport.orderType(log, 8);
		waitUntil("its log row", () -> listRow(log, order, premium) != null);
		View logged = listRow(log, order, premium);
		assertTrue(QuoteTestSupport.text(logged, R.id.tvClosePLValue).matches(".*[0-9].*"));
		// settled early: neither hit nor run to its expiry
		for (int field : new int[] { R.id.tvHitTimeValue, R.id.tvHitPriceValue, R.id.tvExpiryPriceValue })
			assertEquals("", QuoteTestSupport.text(logged, field));
	}

	@Test
	public void lotOptionSettlesEarlyByLot() throws Exception {
		// Two lots placed from the payout-rate list.
		TradeRecord option = OptionOrdersTest.placeOption(OptionOrdersTest.payoutListOrder(), "2");
		QuoteTestSupport.orderType(positions("Open Positions", OpenPosition.class), 2); // option
		// the row shows the option's order number
		FXOrderCloseGenOption settle = settleScreen(OpenPosition.class, FXOrderCloseGenOption.class, option.getStrikePrice().toPlainString(),
				processed(option), String.valueOf(option.getId()));
		// The settle size row shows only for a position held in lots.
		assertEquals(View.VISIBLE, settle.findViewById(R.id.trSettleSize).getVisibility());
		// One of the two lots settled leaves one lot open.
		settleEarly(settle, R.id.etLotSize, "1");
		waitUntil("1 lot left", () -> outstanding(option.getId()) != null && BigDecimal.ONE.compareTo(outstanding(option.getId())) == 0);
	}

	private static void settleEarly(FXOrderCloseGenOption settle, int field, String amount) {
		type(settle, field, amount);
		// Counted before the click, so answer confirms only the settle dialog.
		int shown = QuoteTestSupport.dialogs();
		settle.findViewById(R.id.btnSettle).performClick();
		QuoteTestSupport.answer(shown);
		// The settle screen finishes after confirming; waiting for that keeps later tab checks
		// from reading it.
		QuoteTestSupport.closed(settle);
	}

	/** Presses Settle on the row of the list screen that shows the texts. */
	private static <T extends android.app.Activity> T settleScreen(Class<? extends android.app.ListActivity> listClass, Class<T> cls,
			String... text) {
		// The list screen is always the one titled Open Positions; listClass only chooses the type
		// it is returned as.
		android.app.ListActivity list = positions("Open Positions", listClass);
		View[] row = new View[1];
		waitUntil("the position " + String.join(" ", text), () -> (row[0] = listRow(list, text)) != null);
		// Settle on the matched row pushes the settle screen that top waits for.
		row[0].findViewById(R.id.btnSettle).performClick();
		return top(cls);
	}

	/** Its processed date as its row shows it (other tests leave options of the same strike). */
	private static String processed(TradeRecord t) {
		// The server config decides which timestamp the trade reports, so the format follows the
		// same choice as the row.
		return DateFormats.dateTimeFormat.format(t.getTimestamp(AppContext.getServerConfig().isCombinedSLTPOrder()));
	}

	private static BigDecimal outstanding(long id) {
		TradeRecord t = QuoteTestSupport.trade(id);
		// Null when the trade has left the app's list, so callers test for null before comparing.
		return t == null ? null : t.getOutstandingSize();
	}

	private static EditText lotSize(SettleOrder screen) {
		// The settle screen keeps its lot size field inside spnLotSize, as OpenOrder does.
		return (EditText) screen.findViewById(R.id.spnLotSize).findViewById(R.id.etLotSize);
	}
}
