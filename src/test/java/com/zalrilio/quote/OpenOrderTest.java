/*
 * Places CFD orders from the EUR/USD row of the quote board through OpenOrder and reads the
 * results back from the app's trade list and the Position tab's lists. The market test places a
 * 0.3-lot order, finds its row in Open Positions, then holds the price feed and moves it by hand,
 * checking that the floating P/L follows the move and stays put through the repricing another
 * order brings. The limit test places an order 0.01 under the ask and waits for it in Effective
 * Limit Open. The last test checks that an empty or too large lot size only raises a toast.
 */
package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static com.zalrilio.quote.QuoteTestSupport.dialogs;
import static com.zalrilio.quote.QuoteTestSupport.listRow;
import static com.zalrilio.quote.QuoteTestSupport.newTrade;
import static com.zalrilio.quote.QuoteTestSupport.positions;
import static com.zalrilio.quote.QuoteTestSupport.submit;
import static com.zalrilio.quote.QuoteTestSupport.text;
import static com.zalrilio.quote.QuoteTestSupport.tradeIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.position.LimitOpenPosition;
import com.zalrilio.position.OpenPosition;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.TimeInForce;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PriceFeed;

/**
 * OpenOrder from the quote board: CFD at market, repriced after the screen closes, and by limit,
 * and the lot size check.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenOrderTest {

	@After
	public void tearDown() {
		// Releases the hold the market test puts on the feed, so the next test starts with a
		// moving market even if this one failed midway.
		AppTestSupport.servers().getFeed().hold(false);
		AppTestSupport.closeAll();
	}

	@Test
	public void cfdMarketOrderAppearsInOpenPositions() throws Exception {
		OpenOrder screen = QuoteTestSupport.open(OpenOrder.class);
		RadioGroup types = screen.findViewById(R.id.rgrpOrderType);
		// CFD is the order type selected when the screen opens, so the market test needs no type
		// click.
		assertEquals(R.id.rbtnCfd, types.getCheckedRadioButtonId());
		// at the default width every order type shown reads in full
		for (int i = 0; i < types.getChildCount(); i++)
			if (types.getChildAt(i).isShown())
				assertTrue(((RadioButton) types.getChildAt(i)).getText().toString(), AppTestSupport.readable((RadioButton) types.getChildAt(i)));
		// Taken before submitting, so newTrade can tell the order's trade apart from those other
		// tests left open.
		List<Long> before = tradeIds();
		lotSize(screen).setText("0.3");
		submit(screen);

		TradeRecord trade = newTrade(before);
		// compareTo ignores scale, so an outstanding size of 0.30 still matches 0.3.
		assertEquals(0, new BigDecimal("0.3").compareTo(trade.getOutstandingSize()));
		OpenPosition list = positions("Open Positions", OpenPosition.class);
		// The row must show the symbol, the signed quantity and the lot size; listRow compares
		// numbers by value, so "0.30" on screen matches "0.3".
		String[] row = { "EUR/USD", String.valueOf(trade.getSignedQuantity()), "0.3" };
		waitUntil("the order in Open Positions", () -> listRow(list, row) != null);

		// with the order screen closed, a still market moved by hand reprices the position, and the
		// next poll's repricing (an order placed elsewhere) reads the same live quotes
		PriceFeed feed = AppTestSupport.servers().getFeed();
		// With the feed held, only the set call below changes the price, so any change in the P/L
		// cell comes from it.
		feed.hold(true);
		String shown = text(listRow(list, row), R.id.tvFloatingPLVal);
		// Puts the EUR/USD price 0.01 above the trade's open price, far enough that the P/L text
		// must change.
		feed.set(feed.product("EUR/USD"), trade.getOpenPrice().add(new BigDecimal("0.01")));
		waitUntil("the P/L at the moved price", () -> !shown.equals(text(listRow(list, row), R.id.tvFloatingPLVal)));
		String moved = text(listRow(list, row), R.id.tvFloatingPLVal);
		// A second order, placed on USD/CHF directly through the session rather than a screen,
		// brings in the next poll's repricing.
		OrderRequest other = (OrderRequest) AppContext.getInstance().getSession().placeSingleOrder("USD/CHF", new BigDecimal("0.1"),
				OrderSide.BUY, "C1001", null, BigDecimal.ONE.negate(), BigDecimal.ZERO, BigDecimal.ZERO, 0, PriceType.LATEST_PRICE,
				TimeInForce.DAILY).getPayload();
		// Its row is found by symbol and by the request's duration value as text.
		waitUntil("the other order in Open Positions", () -> listRow(list, "USD/CHF", String.valueOf(other.getDuration().longValue())) != null);
		// Gives the repricing time to run; the held feed means a correct P/L stays equal to the
		// value read after the manual move.
		AppTestSupport.settle(1000);
		assertEquals(moved, text(listRow(list, row), R.id.tvFloatingPLVal));
	}

	@Test
	public void cfdLimitOrderAppearsInLimitOpen() throws Exception {
		OpenOrder screen = QuoteTestSupport.open(OpenOrder.class);
		((RadioGroup) screen.findViewById(R.id.rgrpMarketLimit)).check(R.id.rbtnLimit);
		// far enough below the market that the walking price does not fill it
		PriceFeed feed = AppTestSupport.servers().getFeed();
		// The ask less 0.01, keyed as plain text, so a scientific form of the number cannot reach
		// the field.
		QuoteTestSupport.type(screen, R.id.etLimitPrice, feed.ask(feed.product("EUR/USD")).subtract(new BigDecimal("0.01")).toPlainString());
		lotSize(screen).setText("0.7");
		submit(screen);

		// The limit screen finishes after confirming, so the Position tab is opened only once it
		// has left the top of its tab.
		QuoteTestSupport.closed(screen);
		LimitOpenPosition list = positions("Effective Limit Open", LimitOpenPosition.class);
		waitUntil("the order in Limit Open", () -> listRow(list, "0.7") != null);
	}

	@Test
	public void emptyOrOutOfRangeLotSizeIsRefused() throws Exception {
		OpenOrder screen = QuoteTestSupport.open(OpenOrder.class);
		// The dialog count before the attempts; an equal count afterwards shows no confirmation
		// appeared.
		int shown = dialogs();
		for (String size : new String[] { "", "999" }) {
			lotSize(screen).setText(size);
			screen.findViewById(R.id.btnSubmit).performClick();
			// Each refused value, empty first and then 999, must raise the same translated toast.
			assertEquals(AppContext.getInstance().translate("Val_Invalid_Size"), ShadowToast.getTextOfLatestToast());
		}
		// no confirmation, so no request
		assertEquals(shown, dialogs());
		// The screen stays open for a corrected size.
		assertFalse(screen.isFinishing());
	}

	/**
	 * The lot size field sits inside the view with id spnLotSize, so it is looked up within that
	 * view; SettleTest reuses this for OpenOrder.
	 */
	static EditText lotSize(OpenOrder screen) {
		return (EditText) screen.findViewById(R.id.spnLotSize).findViewById(R.id.etLotSize);
	}
}
