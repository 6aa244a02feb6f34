/*
 * Places AUD/USD buy limit orders through the session, then moves the held quote below them so
 * they fill. Each test then checks that the filled order shows in Open Positions and leaves
 * Effective Limit Open, and that the result is notified. The result comes as a
 * NotificationActivity pop-up when the settings ask for one, including after the app returns from
 * the background. Otherwise it comes as a status-bar notification. The helpers run in a fixed
 * order: placeLimit holds the feed and waits until the order is listed, cross moves the quote, and
 * resultMessage reads the next screen started.
 */
package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static com.zalrilio.quote.QuoteTestSupport.listRow;
import static com.zalrilio.quote.QuoteTestSupport.positions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.NotificationActivity;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.news.ClientAnnouncement;
import com.zalrilio.session.ConnectionState;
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
import org.robolectric.shadows.ShadowApplication;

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
		// The 1.7 lot limit sits 0.02 below the ask and the 0.6 lot limit 0.01 below. With an ask
		// of 0.66000, the limits are 0.64000 and 0.65000, and crossing the second moves the price
		// to 0.64500. That fills only the 0.6 lot and leaves the 1.7 lot waiting for the next
		// cross.
		BigDecimal second = placeLimit("1.7", new BigDecimal("0.02"));
		fillLimit("0.6");
		// isPendingOrderRejectMsgPopUp=true in the stand-in's settings: the result opens NotificationActivity
		String message = resultMessage();
		assertTrue(message, message.contains("0.6"));
		// Keeps the first result's dialog so it can be closed after the second one, which opens in
		// front of it.
		AlertDialog first = AppTestSupport.dialog();
		// a second fill while that result is in front: notified too, and gone from Limit Open
		cross(second);
		message = resultMessage();
		assertTrue(message, message.contains("1.7"));
		// Closes the front result first, then the first one behind it.
		ok(AppTestSupport.dialog());
		ok(first);
		LimitOpenPosition waiting = positions("Effective Limit Open", LimitOpenPosition.class);
		waitUntil("the filled order to leave Limit Open", () -> listRow(waiting, "1.7") == null);
	}

	@Test
	public void limitFilledWhileTheAppIsAwayShowsAndIsNotifiedOnReturn() throws Exception {
		QuoteTestSupport.board();
		BigDecimal limit = placeLimit("1.3", new BigDecimal("0.01"));
		// The session must be suspended before the quote crosses, so the fill happens while the
		// app is away.
		AppTestSupport.home();
		TradeFacade session = AppContext.getInstance().getSession();
		waitUntil("the session suspended in the background", () -> session.getUser().getConnectionState().getState() == ConnectionState.Suspended);
		cross(limit);
		AppTestSupport.returnToApp();
		OpenPosition open = positions("Open Positions", OpenPosition.class);
		waitUntil("the order filled meanwhile in Open Positions", () -> listRow(open, "1.3") != null);
		String message = resultMessage();
		assertTrue(message, message.contains("1.3"));
	}

	@Test
	public void withoutThePopUpSettingTheResultIsAStatusBarNotification() throws Exception {
		// The settings file is rewritten only while board() starts the app, which reads it then.
		// The finally block restores the original bytes even if the start fails.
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
		// The result is posted under notification id 1; tapping it opens NotificationActivity with
		// the message as an extra.
		waitUntil("the status-bar notification", () -> shadowOf(nm).getNotification(1) != null);
		Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
		String message = String.valueOf(tap.getCharSequenceExtra("com.zalrilio.Message"));
		assertTrue(message, message.contains("0.8"));
	}

	/**
	 * A buy limit of lot as OpenOrder sends it, filled when the stand-in's quote crosses it; the walk
	 * is held and no other test's limits are on AUD/USD, so the results notified are this test's own.
	 */
	private static void fillLimit(String lot) throws Exception {
		cross(placeLimit(lot, new BigDecimal("0.01")));
		OpenPosition open = positions("Open Positions", OpenPosition.class);
		waitUntil("the filled order in Open Positions", () -> listRow(open, lot) != null);
	}

	/** Places a buy limit of lot on AUD/USD below the ask by below; returns its price once Limit Open lists it. */
	private static BigDecimal placeLimit(String lot, BigDecimal below) throws Exception {
		PriceFeed feed = AppTestSupport.servers().getFeed();
		// Holds the walk so the ask read here is still the market when the order arrives and until
		// cross moves it.
		feed.hold(true);
		BigDecimal limit = feed.ask(feed.product("AUD/USD")).subtract(below);
		// SET_LIMIT_OPEN_ORDER_SLTP
		StatusResult sent = AppContext.getInstance().getSession().placeHedgeOrder("C1001", "AUD/USD", OrderSide.BUY,
				new BigDecimal(lot), TimeInForce.DAILY, limit, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		// The session's status must be 1 before the order is looked for in Limit Open.
		assertEquals(1, sent.getStatus());
		LimitOpenPosition waiting = positions("Effective Limit Open", LimitOpenPosition.class);
		waitUntil("the order in Limit Open (polled)", () -> listRow(waiting, lot) != null);
		return limit;
	}

	/** Moves the stand-in's AUD/USD below the limit, which fills it. */
	private static void cross(BigDecimal limit) {
		PriceFeed feed = AppTestSupport.servers().getFeed();
		// Sets the quote 0.005 below the limit, enough to cross it without crossing a limit set
		// 0.01 further down.
		feed.set(feed.product("AUD/USD"), limit.subtract(new BigDecimal("0.005")));
	}

	/**
	 * The message of the NotificationActivity the app starts next; the login's announcement pop-up,
	 * a start this test does not follow, may come first.
	 */
	private static String resultMessage() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitUntil("a started screen other than the announcement", () -> {
			// Discards a queued ClientAnnouncement start, so the wait ends only on another started
			// screen.
			Intent next = app.peekNextStartedActivity();
			if (next != null && ClientAnnouncement.class.getName().equals(next.getComponent().getClassName()))
				app.getNextStartedActivity();
			return app.peekNextStartedActivity() != null;
		});
		return String.valueOf(AppTestSupport.follow(NotificationActivity.class).getIntent().getCharSequenceExtra("com.zalrilio.Message"));
	}

	/** OK on a result's dialog, which closes its NotificationActivity. */
	private static void ok(AlertDialog shown) {
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's pending work so the button's effect lands before the front screen
		// is closed.
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.closeFront();
	}
}
