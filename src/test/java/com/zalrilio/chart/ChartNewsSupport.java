/*
 * Helpers for the Chart and News tab tests that do what the host does for screens inside a tab
 * group: pick options-menu items, tap preference rows and select list positions, then return the
 * screen now on top of the group. Each step idles the main looper before the top is read, so child
 * screens that were started or finished are in place; this relies on getParent answering the
 * group. drawn reaches by reflection into ChartView's engine for the studies it draws.
 */
package com.zalrilio.chart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.chart.indicator.ChartPanel;
import com.zalrilio.chart.indicator.ChartView;
import com.zalrilio.chart.indicator.Indicator;
import com.zalrilio.ui.util.TabActivityGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenuItem;

/**
 * Shared steps of the Chart and News tab tests (test code, not part of the app): the parts the
 * host does for screens inside a tab group (menu items, preference taps, list selection), and
 * what the chart draws.
 */
public final class ChartNewsSupport {
	private ChartNewsSupport() {
	}

	/** The screen on top of the tab group that hosts child. */
	public static Activity top(Activity child) {
		// Idles first so pending starts and finishes have run before the group's current screen is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// A screen outside a TabActivityGroup fails on this cast.
		return ((TabActivityGroup) child.getParent()).getLocalActivityManager().getCurrentActivity();
	}

	/** Picks an options-menu item of a screen in a tab group; returns the group's top screen. */
	public static Activity menu(Activity screen, int itemId) {
		// Calls the handler directly with a RoboMenuItem of that id, as a menu tap would.
		screen.onOptionsItemSelected(new RoboMenuItem(itemId));
		return top(screen);
	}

	/** Taps the row whose title starts with title; returns the group's top screen. */
	public static Activity tap(PreferenceActivity screen, String title) {
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			Preference p = root.getPreference(i);
			if (p.getTitle() != null && p.getTitle().toString().startsWith(title)) {
				// Goes through onPreferenceTreeClick so the screen's own handling starts or
				// finishes screens as a tap would; only the first matching row is tapped.
				screen.onPreferenceTreeClick(root, p);
				return finished(screen);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The group's top screen after a child screen finished (RealTabs pops it as Android does). */
	public static Activity finished(Activity child) {
		return top(child);
	}

	/** Selects position of an AdapterView as a user tap on the list does. */
	public static void select(AdapterView<?> view, int position) {
		view.setSelection(position);
		// The listener is called directly with a null view, and the idle that follows runs
		// whatever it posted.
		view.getOnItemSelectedListener().onItemSelected(view, null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static ChartView chartView(Chart chart) {
		// The chart view is the first child of chart_viewgroup.
		return (ChartView) ((ViewGroup) chart.findViewById(R.id.chart_viewgroup)).getChildAt(0);
	}

	/** The studies the chart draws: those over the price chart, then the sub-panes. */
	@SuppressWarnings("unchecked")
	public static List<Indicator> drawn(Chart chart) throws Exception {
		// Reads the private chartEngine, a ChartPanel, and then its two lists, overlays first.
		Field engine = ChartView.class.getDeclaredField("chartEngine");
		engine.setAccessible(true);
		Object panel = engine.get(chartView(chart));
		List<Indicator> out = new ArrayList<>();
		for (String name : new String[] { "overlaySeries", "subSeries" }) {
			Field f = ChartPanel.class.getDeclaredField(name);
			f.setAccessible(true);
			// out is a new list filled with the current entries, so later changes to the chart do
			// not show in it.
			out.addAll((List<Indicator>) f.get(panel));
		}
		return out;
	}
}
