/*
 * Places option, long and short binary and PRI orders through OpenOrder and the payout-rate list
 * and checks what the app books. Each placement records the trade ids first, submits and confirms,
 * then takes the one new trade from newTrade and finds its row in Open Positions filtered to its
 * order type. Values read off the order screen (premium, payout or return rate, strike, expiry)
 * are compared with the booked trade and its row, as numbers where the display adds symbols. The
 * feed is held for every test so the rate priced on screen is still valid when the desk receives
 * the order. placeLongBinary, payoutListOrder and placeOption are also used by SettleTest to set
 * up its positions.
 */
package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static com.zalrilio.quote.QuoteTestSupport.EURUSD;
import static com.zalrilio.quote.QuoteTestSupport.dialogs;
import static com.zalrilio.quote.QuoteTestSupport.newTrade;
import static com.zalrilio.quote.QuoteTestSupport.submit;
import static com.zalrilio.quote.QuoteTestSupport.text;
import static com.zalrilio.quote.QuoteTestSupport.top;
import static com.zalrilio.quote.QuoteTestSupport.tradeIds;
import static com.zalrilio.quote.QuoteTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.chart.ChartNewsSupport;
import com.zalrilio.position.HistoricalPosition;
import com.zalrilio.position.OpenPosition;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.PositionItem;

import java.math.BigDecimal;
import java.util.List;

import stubs.PriceFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Option, binary and PRI orders from OpenOrder reach the trade stand-in and are accepted (an option
 * without lots is refused, options charged and booked at the premium and rate shown, a PRI hit at
 * its barrier logged with its hit price); Renew on a PRI position
 * opens OpenOrder for it and renews it.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionOrdersTest {

	@Before
	public void holdTheMarket() throws Exception {
		// the desk refuses an order whose payout moved against it since it was priced (Rate Changed)
		AppTestSupport.startServers();
		// Held before any screen opens, so every quote a test reads stays valid until it submits.
		AppTestSupport.servers().getFeed().hold(true);
	}

	@After
	public void tearDown() throws Exception {
		// Releasing the hold keeps the next test class from inheriting a frozen market.
		AppTestSupport.servers().getFeed().hold(false);
		AppTestSupport.closeAll();
	}

	@Test
	public void optionOrderFromThePayoutListIsAccepted() throws Exception {
		OpenOptionOrder screen = payoutListOrder();
		// Row 5 of the order list is the strike; it shows the translated N/A until the option is
		// priced, and it is read as a number further down.
		waitUntil("the strike price", () -> !row(screen, 5).equals(AppContext.getInstance().translate("N/A")));
		int shown = dialogs();
		screen.findViewById(R.id.btnSubmit).performClick(); // no lot: refused
		// The refusal arrives as a dialog, which answer confirms and returns so its message can be
		// compared with the translated error.
		assertEquals(AppContext.getInstance().translate("Err_Size_Below_Min"), String.valueOf(shadowOf(QuoteTestSupport.answer(shown)).getMessage()));
		TradeRecord option = placeOption(screen, "2");
		assertEquals(2, option.getOutstandingSize().intValue());
		// charged the premium shown, booked at the list's rate
		View booked = openRow(option, 2);
		// Both texts are stripped to digits and points, so "$20.00" and "20.00" compare equal
		// whatever symbol or grouping each screen adds.
		assertEquals(text(screen, R.id.tvPremium).replaceAll("[^0-9.]", ""), text(booked, R.id.tvOpenPremiumValue).replaceAll("[^0-9.]", ""));
		// Row 1 holds the rate as a fraction and the position shows a percent: "0.85" moved two
		// places gives 85, which compareTo finds equal to 85.00 taken from "85.00%".
		assertEquals(0, new BigDecimal(row(screen, 1)).movePointRight(2).compareTo(percent(text(booked, R.id.tvPayoutRateValue))));
		assertEquals(0, option.getStrikePrice().compareTo(new BigDecimal(row(screen, 5))));
		// the expiry shown is the option's, give or take the 5-minute plan rolling over meanwhile
		assertTrue(Math.abs(DateFormats.dateTimeFormat.parse(row(screen, 4)).getTime() - option.getStartTime().getTime()) <= 300000);
	}

	@Test
	public void longBinaryOrderIsAccepted() throws Exception {
		TradeRecord option = placeLongBinary();
		// Code 8 is the long binary type, the same code used to filter Open Positions for it.
		assertEquals(8, option.getOptionType2().intValue());
		assertEquals(EURUSD, option.getProductName());
	}

	@Test
	public void shortBinaryIsBookedAtTheReturnRateShown() throws Exception {
		OpenOrder screen = QuoteTestSupport.open(OpenOrder.class);
		((RadioGroup) screen.findViewById(R.id.rgrpOrderType)).check(R.id.rbtnShortBinary);
		// The return rate only ends in % once the short binary is priced; reading it earlier would
		// capture a placeholder.
		waitUntil("the return rate", () -> text(screen, R.id.tvReturnRateValue).endsWith("%"));
		String rate = text(screen, R.id.tvReturnRateValue);
		type(screen, R.id.etInvestAmount, "100");
		List<Long> before = tradeIds();
		submit(screen);
		// 12 is the short binary code in the type list; the booked rate must equal the shown one
		// by value.
		assertEquals(0, percent(rate).compareTo(percent(text(openRow(newTrade(before), 12), R.id.tvPayoutRateValue))));
	}

	@Test
	public void optionIsPricedAndBookedByTheLot() throws Exception {
		OpenOrder screen = QuoteTestSupport.open(OpenOrder.class);
		((RadioGroup) screen.findViewById(R.id.rgrpOrderType)).check(R.id.rbtnOption);
		// The option must be priced before the lot size is entered, or the repricing below would
		// have no base.
		waitUntil("the option priced", () -> text(screen, R.id.tvPayoutRateValue).endsWith("%"));
		OpenOrderTest.lotSize(screen).setText("2");
		// the product's premium of $10 a lot
		waitUntil("the option repriced", () -> new BigDecimal("20").compareTo(new BigDecimal(text(screen, R.id.tvPremiumValue))) == 0);
		List<Long> before = tradeIds();
		submit(screen);
		assertEquals(DisplayFormat.formatAmount(new BigDecimal("20")), text(openRow(newTrade(before), 2), R.id.tvOpenPremiumValue));
	}

	/** The option's row in Open Positions, filtered to its order type. */
	private static View openRow(TradeRecord option, int type) {
		// Opening the list through the Position tab and setting the type filter each time keeps
		// the row lookup independent of what the last test left selected.
		OpenPosition list = QuoteTestSupport.positions("Open Positions", OpenPosition.class);
		QuoteTestSupport.orderType(list, type);
		// A one-element array lets the waitUntil lambda keep the row it found.
		View[] row = { null };
		waitUntil("its row", () -> (row[0] = QuoteTestSupport.listRow(list, String.valueOf(option.getId()))) != null);
		return row[0];
	}

	private static BigDecimal percent(String shown) {
		// Only the % sign is removed, so "85.00%" becomes 85.00; any other character would make
		// BigDecimal throw.
		return new BigDecimal(shown.replace("%", ""));
	}

	/** A long binary of 100 on EUR/USD at its last expiry through OpenOrder; the new trade. */
	static TradeRecord placeLongBinary() throws Exception {
		OpenOrder screen = QuoteTestSupport.open(OpenOrder.class);
		((RadioGroup) screen.findViewById(R.id.rgrpOrderType)).check(R.id.rbtnLongBinary);
		ViewGroup expiry = screen.findViewById(R.id.lytSpnExpiry);
		// The payout rate ending in % shows the screen has priced the option, so the expiry
		// spinner is filled by then.
		waitUntil("the option priced", () -> text(screen, R.id.tvPayoutRateValue).endsWith("%"));
		Spinner expiries = (Spinner) expiry.getChildAt(0);
		// The last expiry is chosen so the five-minute plan cannot roll over before the order is
		// confirmed.
		ChartNewsSupport.select(expiries, expiries.getCount() - 1);
		type(screen, R.id.etInvestAmount, "100");
		// The premium equals the 100 invested once the screen has repriced; submitting before that
		// could book a stale amount.
		waitUntil("the option repriced", () -> "100".equals(text(screen, R.id.tvPremiumValue)));
		List<Long> before = tradeIds();
		submit(screen);
		return newTrade(before);
	}

	@Test
	public void priWhoseBarrierIsTouchedIsLoggedWithItsHitPrice() throws Exception {
		TradeRecord pri = placePri();
		PriceFeed feed = AppTestSupport.servers().getFeed();
		PriceFeed.Product eur = feed.product(EURUSD);
		BigDecimal bid = feed.bid(eur);
		// Moves EUR/USD 0.001 above the trade's hedge amount, the level this test treats as the
		// PRI barrier, so the desk closes it.
		feed.set(eur, pri.getHedgeAmount().add(new BigDecimal("0.001")));
		// A closed PRI drops out of the app's trade list, so trade returns null.
		waitUntil("the PRI closed", () -> QuoteTestSupport.trade(pri.getId()) == null);
		// Putting the bid back keeps later trades from opening at the barrier price.
		feed.set(eur, bid);
		// The historical log is only read at order init, so it is restarted for the closed PRI to
		// appear.
		AppContext.getInstance().getState().startOrderInit(QuoteTestSupport.tabs, null, false);
		HistoricalPosition log = QuoteTestSupport.positions("Historical Trading Log", HistoricalPosition.class);
		QuoteTestSupport.orderType(log, 11);
		View[] row = { null };
		// The log row is found by the hedge amount as plain text, since the PRI has no lot size to
		// match on.
		waitUntil("its log row", () -> (row[0] = QuoteTestSupport.listRow(log, pri.getHedgeAmount().toPlainString())) != null);
		// the PRI row shows it as an amount, and N/A for one never hit
		assertTrue(text(row[0], R.id.tvHitPriceValue).matches(".*[1-9].*"));
		assertFalse(text(row[0], R.id.tvHitTimeValue).isEmpty());
	}

	@Test
	public void renewOnPriPositionOpensOpenOrderForIt() throws Exception {
		TradeRecord pri = placePri();
		// 11 is the PRI code, the same one that filters the list below.
		assertEquals(11, pri.getOptionType2().intValue());
		OpenPosition list = QuoteTestSupport.positions("Open Positions", OpenPosition.class);
		QuoteTestSupport.orderType(list, 11);
		int[] row = { -1 };
		// priRow returns -1 until the row exists, so the wait keeps polling.
		waitUntil("the PRI row", () -> (row[0] = priRow(list, pri.getId())) >= 0);
		// The row is rendered fresh from the adapter, and its Renew button is the one clicked.
		View renew = list.getListAdapter().getView(row[0], null, list.getListView()).findViewById(R.id.btnRenew);
		assertEquals(View.VISIBLE, renew.getVisibility());
		renew.performClick();

		OpenOrder order = top(OpenOrder.class);
		assertEquals(EURUSD, text(order, R.id.tvProduct));
		assertEquals(R.id.rbtnPri, ((RadioGroup) order.findViewById(R.id.rgrpOrderType)).getCheckedRadioButtonId());
		// The renewed order is prefilled with the PRI's investment.
		assertEquals(0, pri.getInvest().compareTo(new BigDecimal(text(order, R.id.etInvestAmount))));
		// the renewed order's NTL pair, the second, not the first one offered
		TableLayout lower = order.findViewById(R.id.lytPriLowerNtl);
		// The order was placed with the second NTL of each table, so Renew must preselect column 1
		// of the first row, not the first choice offered.
		waitUntil("its NTL pair", () -> lower.getChildCount() > 0 && ((RadioButton) ((TableRow) lower.getChildAt(0)).getChildAt(1)).isChecked());
		List<Long> before = tradeIds();
		submit(order);
		// Renewal keeps the trade id and raises its invest sequence to 2.
		waitUntil("the position renewed", () -> QuoteTestSupport.trade(pri.getId()) != null && QuoteTestSupport.trade(pri.getId()).getInvestSeq() == 2);
		// No id outside the earlier list appears, so the renewal booked no new trade.
		assertTrue(before.containsAll(tradeIds()));
	}

	/** The payout-rate list of EUR/USD from OpenOrder and the order screen of its first row. */
	static OpenOptionOrder payoutListOrder() throws Exception {
		OpenOrder order = QuoteTestSupport.open(OpenOrder.class);
		// The option button opens the payout-rate list for the screen's product.
		order.findViewById(R.id.btnOptionOrder).performClick();
		OptionOrder rates = top(OptionOrder.class);
		ListView list = rates.findViewById(R.id.lvPayoutRate);
		waitUntil("payout rates", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// A row click needs a rendered view, so the first row is built from the adapter and
		// clicked at position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return top(OpenOptionOrder.class);
	}

	/** Submits lots on the option order screen; the new trade. */
	static TradeRecord placeOption(OpenOptionOrder screen, String lots) {
		// Ids are read before the lots are typed, so newTrade returns only this order's trade.
		List<Long> before = tradeIds();
		type(screen, R.id.etLotSize, lots);
		int shown = dialogs();
		screen.findViewById(R.id.btnSubmit).performClick();
		// Confirms the order dialog that the Submit click raises.
		QuoteTestSupport.answer(shown);
		return newTrade(before);
	}

	private static String row(OpenOptionOrder screen, int i) {
		// Each row of the option order list has a tvValue; the tests read row 1 as the rate, 4 as
		// the expiry and 5 as the strike.
		return text(screen.getListAdapter().getView(i, null, screen.getListView()), R.id.tvValue);
	}

	private static int priRow(OpenPosition list, long id) {
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			Object item = list.getListAdapter().getItem(i);
			// Only PositionItem rows are checked, so headers or other items in the adapter are
			// skipped; the index returned is the adapter position getView needs.
			if (item instanceof PositionItem && ((TradeRecord) ((PositionItem) item).getPosition()).getId().longValue() == id)
				return i;
		}
		return -1;
	}

	/** A PRI order of 100 on EUR/USD (second lower and upper NTL) through OpenOrder; the new trade. */
	private static TradeRecord placePri() throws Exception {
		OpenOrder screen = QuoteTestSupport.open(OpenOrder.class);
		((RadioGroup) screen.findViewById(R.id.rgrpOrderType)).check(R.id.rbtnPri);
		// Both NTL tables fill in only after the PRI type is priced, hence the wait.
		TableLayout lower = screen.findViewById(R.id.lytPriLowerNtl), upper = screen.findViewById(R.id.lytPriUpperNtl);
		waitUntil("the NTL tables", () -> lower.getChildCount() > 0 && upper.getChildCount() > 0);
		((TableRow) lower.getChildAt(0)).getChildAt(1).performClick();
		((TableRow) upper.getChildAt(0)).getChildAt(1).performClick();
		// Invest 100 is typed after the NTL picks, which fix the order's levels.
		type(screen, R.id.etInvestAmount, "100");
		List<Long> before = tradeIds();
		submit(screen);
		return newTrade(before);
	}
}
