/*
 * Exercises the Chart tab logged in as demo: the bars shown for a product and interval, compared
 * with the rows the market server produces; the landscape layout; the Open menu item; and adding,
 * keeping, editing and deleting a study. The helpers pick a product in the spinner by its quote
 * symbol and match each shown bar to the server's row with the same timestamp, with prices rounded
 * to the product's decimals. ChartNewsSupport supplies the menu, preference-tap and selection
 * steps and the list of drawn studies.
 */
package com.zalrilio.chart;

import static com.zalrilio.chart.ChartNewsSupport.chartView;
import static com.zalrilio.chart.ChartNewsSupport.drawn;
import static com.zalrilio.chart.ChartNewsSupport.finished;
import static com.zalrilio.chart.ChartNewsSupport.menu;
import static com.zalrilio.chart.ChartNewsSupport.select;
import static com.zalrilio.chart.ChartNewsSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.chart.indicator.Indicator;
import com.zalrilio.chart.indicator.OhlcPoint;
import com.zalrilio.chart.indicator.SimpleMovingAverage;
import com.zalrilio.i.tagged.FieldRow;
import com.zalrilio.quote.OpenOrder;
import com.zalrilio.ui.util.MarketControlManager;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import stubs.PriceFeed;

/** The Chart tab (J25) and its studies (J26) against the stand-ins, logged in as demo. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	@After
	public void tearDown() {
		AppTestSupport.closeAll();
	}

	private static Chart openChart(TabMain tabs) {
		// Index 1 is the Chart tab.
		return (Chart) AppTestSupport.openTab(tabs, 1);
	}

	/** A field of a stand-in chart row; prices rounded to the product's decimals as the chart does. */
	private static double field(FieldRow row, int id, int decimals) {
		try {
			Object v = row.getValue(id);
			// Longs are returned as they are. Floats are rounded to the given decimals, so 1.23456
			// with 3 decimals gives 1235 / 1000 = 1.235, and float noise does not break the 1e-9
			// compares.
			return v instanceof Long ? (Long) v : Math.round((Float) v * Math.pow(10, decimals)) / Math.pow(10, decimals);
		} catch (Exception e) {
			// Wraps getValue's checked failure so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Every bar shown is the stand-in's bar (of the newest, still moving, only its time and open). */
	private static boolean showsStandInBars(Chart chart, int interval) {
		Vector<OhlcPoint> shown = chartView(chart).getDataSet();
		// An empty chart, or one still on another interval, does not match yet, so waitUntil keeps
		// polling.
		if (shown.isEmpty() || chart.getPeriod() != interval)
			return false;
		PriceFeed.Product p = AppTestSupport.servers().getFeed().productByCode(chart.getProductId());
		// Asks the market server for the same rows it would send for this product and interval,
		// with 300 and 0 passed as shown.
		List<FieldRow> rows = AppTestSupport.servers().getMarketServer().chartRows(p, interval, 300, 0);
		for (int i = 0; i < shown.size(); i++) {
			OhlcPoint bar = shown.get(i);
			FieldRow row = null;
			for (FieldRow r : rows)
				if (bar.timestamp == field(r, interval == 0 ? 2040 : 2020, 0))
					row = r;
			// Ticks are matched by time and close only; bars must also open at the row's open.
			if (row == null || interval != 0 && Math.abs(bar.open - field(row, 2023, p.decimals)) > 1e-9)
				return false;
			// The newest bar is still forming, so nothing after its time and open is compared.
			if (i == shown.size() - 1 && interval != 0)
				break;
			// A tick's close is compared with field 2041 and a bar's close with 2024.
			if (Math.abs(bar.close - field(row, interval == 0 ? 2041 : 2024, p.decimals)) > 1e-9)
				return false;
			// High and low are checked only for bars.
			if (interval != 0 && (Math.abs(bar.high - field(row, 2021, p.decimals)) > 1e-9 || Math.abs(bar.low - field(row, 2022, p.decimals)) > 1e-9))
				return false;
		}
		return true;
	}

	/** Picks the product of this market code in the chart's product list; returns its label. */
	private static String selectProduct(Chart chart, int marketCode) {
		Spinner products = chart.findViewById(R.id.chart_spinner_products);
		AppTestSupport.waitUntil("the product list", () -> products.getCount() > 1);
		String label = AppTestSupport.servers().getFeed().productByCode(marketCode).qsSymbol; // the list shows quote symbols
		int row = -1;
		for (int i = 0; i < products.getCount(); i++)
			if (products.getItemAtPosition(i).toString().equals(label))
				row = i;
		select(products, row);
		return label;
	}

	@Test
	public void chartShowsStandInBarsOfChosenProductAndInterval() throws Exception {
		Chart chart = openChart(AppTestSupport.loginClient());
		// Market code 8 is the USD/JPY product that the wait below names.
		selectProduct(chart, 8);
		select(chart.findViewById(R.id.chart_spinner_intervals), 0); // tick chart
		AppTestSupport.waitUntil("ticks of USD/JPY", () -> showsStandInBars(chart, 0));
		assertEquals(8, chart.getProductId());

		select(chart.findViewById(R.id.chart_spinner_intervals), 1); // 1 min
		AppTestSupport.waitUntil("minute bars", () -> showsStandInBars(chart, MarketControlManager.PERIODS_MINUTES[1]));
		for (OhlcPoint bar : chartView(chart).getDataSet())
			assertEquals(0, bar.timestamp % 60000);

		// the live bar is the minute that holds the latest quote; the first quote after it opens the next bar
		long live = chartView(chart).getDataSet().lastElement().timestamp;
		PriceFeed feed = AppTestSupport.servers().getFeed();
		// The live bar cannot start after the feed's latest quote time.
		assertTrue(live <= feed.time(feed.productByCode(8)));
		// Waits in real time until the live minute has passed, so the next quote falls into the
		// next minute.
		while (System.currentTimeMillis() < live + 60000)
			AppTestSupport.settle(1000);
		AppTestSupport.waitUntil("the next minute's bar", () -> chartView(chart).getDataSet().lastElement().timestamp == live + 60000);
	}

	@Test
	public void landscapeHidesTheSelectorsAndTheTabBar() throws Exception {
		TabMain tabs = AppTestSupport.loginClient();
		Chart chart = openChart(tabs);
		Spinner products = chart.findViewById(R.id.chart_spinner_products);
		AppTestSupport.waitUntil("the product list", () -> products.getCount() > 1);
		// at the default width every selector's choice reads in full
		for (int id : new int[] { R.id.chart_spinner_products, R.id.chart_spinner_points, R.id.chart_spinner_intervals,
				R.id.chart_spinner_types }) {
			TextView chosen = (TextView) ((Spinner) chart.findViewById(id)).getSelectedView();
			// The chosen text doubles as the failure message.
			assertTrue(chosen.getText().toString(), AppTestSupport.readable(chosen));
		}

		// Landscape hides both the spinner row and the tab bar, and rotating back shows them
		// again.
		AppTestSupport.rotate("+land");
		assertEquals(View.GONE, chart.findViewById(R.id.chart_spinners).getVisibility());
		assertEquals(View.GONE, tabs.getTabWidget().getVisibility());
		AppTestSupport.rotate("+port");
		assertEquals(View.VISIBLE, chart.findViewById(R.id.chart_spinners).getVisibility());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
	}

	@Test
	public void openMenuOpensOpenOrderForTheChartsProduct() throws Exception {
		Chart chart = openChart(AppTestSupport.loginClient());
		String label = selectProduct(chart, 8);
		// the menu lists Open, enabled once the product's quote is tradable
		RoboMenu items = new RoboMenu(chart);
		AppTestSupport.waitUntil("Open enabled", () -> {
			// The menu is prepared again on each poll because Open is enabled only once the
			// product's quote is tradable.
			chart.onPrepareOptionsMenu(items);
			return items.findItem(R.id.miOpenOrder) != null && items.findItem(R.id.miOpenOrder).isEnabled();
		});
		// Open starts OpenOrder in the same tab group, and menu returns that top screen.
		OpenOrder order = (OpenOrder) menu(chart, R.id.miOpenOrder);
		assertEquals(label, ((TextView) order.findViewById(R.id.tvProduct)).getText().toString());
	}

	@Test
	public void studyIsAddedKeptEditedAndDeleted() throws Exception {
		TabMain tabs = AppTestSupport.loginClient();
		Chart chart = openChart(tabs);
		AppTestSupport.waitUntil("chart data", () -> !chartView(chart).getDataSet().isEmpty());

		// Studies > Simple Moving Average > Apply
		TAStudySetting setting = (TAStudySetting) tap((PreferenceActivity) menu(chart, R.id.miStudies), "Simple Moving Average");
		setting.findViewById(R.id.btnApply).performClick();
		// Apply finishes the setting screen, leaving the chart on top.
		assertSame(chart, finished(setting));
		assertTrue(drawn(chart).get(0) instanceof SimpleMovingAverage);

		// leave the tab and come back: the chart still draws it
		AppTestSupport.openTab(tabs, 2);
		Chart back = openChart(tabs);
		AppTestSupport.waitUntil("chart data", () -> !chartView(back).getDataSet().isEmpty());
		assertEquals(1, drawn(back).size());
		assertTrue(drawn(back).get(0) instanceof SimpleMovingAverage);

		// Edit Study: interval 10 -> 20
		PreferenceActivity edit = (PreferenceActivity) tap((PreferenceActivity) menu(back, R.id.miStudies), "Edit Study");
		setting = (TAStudySetting) tap(edit, "SMA");
		ListView rows = setting.getListView();
		EditText interval = null;
		// Takes the last visible value field among the rows as the interval.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).findViewById(R.id.etValue) != null && rows.getChildAt(i).findViewById(R.id.etValue).isShown())
				interval = rows.getChildAt(i).findViewById(R.id.etValue);
		interval.setText("20");
		// Fires the focus-loss handler directly, as leaving the field would.
		interval.getOnFocusChangeListener().onFocusChange(interval, false);
		setting.findViewById(R.id.btnApply).performClick();
		// Two screens finish, the setting screen and then the Edit Study list, leaving the chart
		// on top.
		finished(finished(setting));
		Indicator sma = drawn(back).get(0);
		assertEquals(Integer.valueOf(20), sma.getParameters()[0].getInterval());

		// Delete Study: SMA
		PreferenceActivity delete = (PreferenceActivity) tap((PreferenceActivity) menu(back, R.id.miStudies), "Delete Study");
		// Tapping SMA in Delete Study removes the study and returns straight to the chart.
		assertSame(back, tap(delete, "SMA"));
		assertTrue(drawn(back).isEmpty());
	}
}
