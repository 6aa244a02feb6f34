package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static com.zalrilio.quote.QuoteTestSupport.listRow;
import static com.zalrilio.quote.QuoteTestSupport.positions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.NotificationActivity;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.position.LimitOpenPosition;
import com.zalrilio.position.OpenPosition;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.TimeInForce;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PriceFeed;

/** A limit order the stand-in fills when the quote crosses it reaches the screens through the poll, and is notified (pop-up or status bar). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LimitFillTest {

	@After
	public void tearDown() {
		AppTestSupport.servers().getFeed().hold(false);
		AppTestSupport.closeAll();
	}

	@Test
	public void limitFilledByTheQuoteShowsInOpenPositionsAndIsNotified() throws Exception {
		QuoteTestSupport.board();
		fillLimit("0.6");
		// isPendingOrderRejectMsgPopUp=true in the stand-in's settings: the result opens NotificationActivity
		NotificationActivity note = AppTestSupport.follow(NotificationActivity.class);
		String message = String.valueOf(note.getIntent().getCharSequenceExtra("com.zalrilio.Message"));
		assertTrue(message, message.contains("0.6"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutThePopUpSettingTheResultIsAStatusBarNotification() throws Exception {
		Path props = Paths.get("stubs/data/server.properties");
		byte[] original = Files.readAllBytes(props);
		try { // the settings the app loads at its start say no pop-up
			Files.write(props, new String(original, StandardCharsets.ISO_8859_1)
					.replace("isPendingOrderRejectMsgPopUp=true", "isPendingOrderRejectMsgPopUp=false").getBytes(StandardCharsets.ISO_8859_1));
			QuoteTestSupport.board();
		} finally {
			Files.write(props, original);
		}
		fillLimit("0.8");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("the status-bar notification", () -> shadowOf(nm).getNotification(1) != null);
		Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
		String message = String.valueOf(tap.getCharSequenceExtra("com.zalrilio.Message"));
		assertTrue(message, message.contains("0.8"));
	}

	/**
	 * A buy limit of lot as OpenOrder sends it, filled when the stand-in's quote crosses it; the walk
	 * is held and no other test's limits are on AUD/USD, so this is the one result notified.
	 */
	private static void fillLimit(String lot) throws Exception {
		PriceFeed feed = AppTestSupport.servers().getFeed();
		feed.hold(true);
		PriceFeed.Product aud = feed.product("AUD/USD");
		BigDecimal limit = feed.ask(aud).subtract(new BigDecimal("0.01"));
		// SET_LIMIT_OPEN_ORDER_SLTP
		StatusResult sent = AppContext.getInstance().getSession().placeHedgeOrder("C1001", "AUD/USD", OrderSide.BUY,
				new BigDecimal(lot), TimeInForce.DAILY, limit, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		assertEquals(1, sent.getStatus());
		LimitOpenPosition waiting = positions("Effective Limit Open", LimitOpenPosition.class);
		waitUntil("the order in Limit Open (polled)", () -> listRow(waiting, lot) != null);

		feed.set(aud, limit.subtract(new BigDecimal("0.005")));
		OpenPosition open = positions("Open Positions", OpenPosition.class);
		waitUntil("the filled order in Open Positions", () -> listRow(open, lot) != null);
	}
}
