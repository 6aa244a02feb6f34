package com.zalrilio.position;

import static com.zalrilio.position.PositionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade2.OrderSide;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
