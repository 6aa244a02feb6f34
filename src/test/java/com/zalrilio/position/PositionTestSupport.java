package com.zalrilio.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.TimeInForce;

import java.math.BigDecimal;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared setup of the Position tab tests: the demo client (C1001) logged in through Login,
 * positions opened and settled through the app's session as the order screens send them, and the
 * Position tab with its menu rows.
 */
final class PositionTestSupport {
	static ActivityController<PositionGroup> tab;
	static AppContext app;

	private PositionTestSupport() {
	}

	/**
	 * Logs in through Login and shows the Position tab's group as TabMain hosts it (TabMain's own
	 * tab bar cannot be built under Robolectric, whose TabHost keeps no tab views).
	 */
	static void login() throws Exception {
		Login login = AppTestSupport.startApp();
		((TextView) login.findViewById(R.id.etLoginID)).setText("demo");
		((TextView) login.findViewById(R.id.etPassword)).setText("demo123");
		login.findViewById(R.id.btnLogin).performClick();
		Application host = RuntimeEnvironment.getApplication();
		final View override = login.findViewById(R.id.chbOverride);
		AppTestSupport.waitUntil("Login to open TabMain",
				() -> shadowOf(host).peekNextStartedActivity() != null || override.getVisibility() == View.VISIBLE);
		if (shadowOf(host).peekNextStartedActivity() == null) {
			// the id is logged in elsewhere: Login offers the override, a second press takes it
			login.findViewById(R.id.btnLogin).performClick();
			AppTestSupport.waitUntil("Login to open TabMain", () -> shadowOf(host).peekNextStartedActivity() != null);
		}
		assertEquals(TabMain.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		app = AppContext.getInstance();
		hostTabChildren();
		// not made visible on its own: under TabMain the group's window is part of TabMain's, and
		// its options menu is never prepared by itself
		tab = Robolectric.buildActivity(PositionGroup.class).create().start().postCreate(null).resume();
	}

	/**
	 * Lets the tab groups' LocalActivityManager start children under Robolectric: API 35's
	 * ActivityThread asks the package manager about SDK-sandbox activities (behind an aconfig flag,
	 * turned off here), and Robolectric's Activity.getParent() answers from its shadow, which is
	 * given the parent the group attached before the child's onCreate runs.
	 */
	private static void hostTabChildren() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> features = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		java.lang.reflect.Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, java.lang.reflect.Proxy.newProxyInstance(features.getClassLoader(), new Class<?>[] { features },
				(proxy, method, args) -> Boolean.FALSE));
		if (children == null) {
			final java.lang.reflect.Field parent = Activity.class.getDeclaredField("mParent");
			parent.setAccessible(true);
			children = new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityPreCreated(Activity a, android.os.Bundle state) {
					try {
						if (parent.get(a) != null)
							shadowOf(a).setParent((Activity) parent.get(a));
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}

				public void onActivityCreated(Activity a, android.os.Bundle state) {}
				public void onActivityStarted(Activity a) {}
				public void onActivityResumed(Activity a) {}
				public void onActivityPaused(Activity a) {}
				public void onActivityStopped(Activity a) {}
				public void onActivitySaveInstanceState(Activity a, android.os.Bundle state) {}
				public void onActivityDestroyed(Activity a) {}
			};
		}
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(children);
	}

	private static Application.ActivityLifecycleCallbacks children;

	static void close() {
		if (tab != null)
			tab.pause().stop().destroy();
		tab = null;
		if (children != null)
			RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(children);
		AppTestSupport.closeAll();
	}

	/** A market order as OpenOrder sends it; returns the new position's ticket. */
	static long open(String product, OrderSide side, String size) throws Exception {
		OrderRequest reply = (OrderRequest) app.getSession().placeSingleOrder(product, new BigDecimal(size), side, "C1001",
				null, BigDecimal.ONE.negate(), BigDecimal.ZERO, BigDecimal.ZERO, 0, PriceType.LATEST_PRICE, TimeInForce.DAILY)
				.getPayload();
		return reply.getDuration().longValue();
	}

	@SuppressWarnings("unchecked")
	static TradeRecord trade(long id) throws Exception {
		for (TradeRecord t : (List<TradeRecord>) app.getSession().getAllTrades().getPayload())
			if (t.getId().longValue() == id)
				return t;
		return null;
	}

	/**
	 * Settles the whole position at market, then reloads the orders and the history as the app's
	 * order init task does (the history is read only then).
	 */
	static void settle(long id) throws Exception {
		OrderRequest reply = (OrderRequest) app.getSession()
				.settleByMarket(trade(id), BigDecimal.ZERO, BigDecimal.ZERO, "", 0, PriceType.LATEST_PRICE).getPayload();
		final long settleId = reply.getOrderType().longValue();
		app.getState().startOrderInit(group(), null, false);
		AppTestSupport.waitUntil("the settle in the history", () -> {
			for (OrderRecord o : app.getState().getOpenOrders())
				if (o.getId().longValue() == settleId)
					return true;
			return false;
		});
	}

	/** Reloads the orders and limit lists as the app's order init task does, and waits for it. */
	static void reload() {
		app.getState().startOrderInit(tabs, null, false);
		AppTestSupport.settle(1500);
	}

	/** The Position tab's menu. */
	static Position showTab() {
		return (Position) top();
	}

	static PositionGroup group() {
		return tab.get();
	}

	/** Taps the menu row with this (untranslated) title; returns the screen it opened in the tab. */
	static Activity openRow(Position menu, String title) {
		PreferenceScreen screen = menu.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			if (!(p instanceof android.preference.PreferenceCategory) && app.translate(title).equals(String.valueOf(p.getTitle()))) {
				menu.onPreferenceTreeClick(screen, p);
				return top();
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Hands a finished screen to its tab group, as Android's Activity.finish does for a child
	 * (Robolectric's finish only marks it finished).
	 */
	static void routeFinish(Activity child) {
		if (child.isFinishing())
			group().finishFromChild(child);
	}

	/**
	 * Reports the order-type spinner's first selection once the screen has built it, as the
	 * framework does when the spinner is first laid out in a shown window (the group here is not
	 * shown, see login). False until the spinner exists.
	 */
	static boolean typeSelected(Activity screen) {
		android.view.ViewGroup holder = (android.view.ViewGroup) screen.findViewById(R.id.lytSpnOrderProductType);
		if (holder.getChildCount() == 0)
			return false;
		android.widget.Spinner types = (android.widget.Spinner) holder.getChildAt(0);
		if (types.getOnItemSelectedListener() == null)
			return false;
		types.getOnItemSelectedListener().onItemSelected(types, null, types.getSelectedItemPosition(), 0);
		return true;
	}

	static Activity top() {
		return group().getLocalActivityManager().getCurrentActivity();
	}

	/** The list row whose text view id shows text, laid out by the list's adapter. */
	static View row(ListView list, int id, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView v = (TextView) row.findViewById(id);
			if (v != null && text.equals(v.getText().toString()))
				return row;
		}
		return null;
	}

	static String text(View row, int id) {
		assertNotNull(row);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
