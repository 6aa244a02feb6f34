package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static com.zalrilio.quote.QuoteTestSupport.listRow;
import static com.zalrilio.quote.QuoteTestSupport.positions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.NotificationActivity;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.position.LimitOpenPosition;
import com.zalrilio.position.OpenPosition;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.TimeInForce;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PriceFeed;

/** A limit order the stand-in fills when the quote crosses it reaches the screens through the poll, and is notified. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LimitFillTest {

	@After
	public void tearDown() {
		AppTestSupport.closeAll();
	}

	@Test
	public void limitFilledByTheQuoteShowsInOpenPositionsAndIsNotified() throws Exception {
		QuoteTestSupport.board();
		PriceFeed feed = AppTestSupport.servers().getFeed();
		PriceFeed.Product eur = feed.product("EUR/USD");
		BigDecimal limit = feed.ask(eur).subtract(new BigDecimal("0.01"));
		// a buy limit as OpenOrder sends it (SET_LIMIT_OPEN_ORDER_SLTP)
		StatusResult sent = AppContext.getInstance().getSession().placeHedgeOrder("C1001", "EUR/USD", OrderSide.BUY,
				new BigDecimal("0.6"), TimeInForce.DAILY, limit, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		assertEquals(1, sent.getStatus());
		LimitOpenPosition waiting = positions("Effective Limit Open", LimitOpenPosition.class);
		waitUntil("the order in Limit Open (polled)", () -> listRow(waiting, "0.6") != null);

		feed.set(eur, limit.subtract(new BigDecimal("0.005")));
		OpenPosition open = positions("Open Positions", OpenPosition.class);
		waitUntil("the filled order in Open Positions", () -> listRow(open, "0.6") != null);
		// isPendingOrderRejectMsgPopUp=true in the stand-in's settings: the result opens NotificationActivity
		NotificationActivity note = AppTestSupport.follow(NotificationActivity.class);
		String message = String.valueOf(note.getIntent().getCharSequenceExtra("com.zalrilio.Message"));
		assertTrue(message, message.contains("0.6"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
