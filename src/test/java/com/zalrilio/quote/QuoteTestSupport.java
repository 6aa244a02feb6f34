/*
 * Helpers shared by the quote-area tests: logging in to the Quote tab, opening screens from its
 * board, reading texts and prices, confirming dialogs, tracking trades and opening the Position
 * tab's lists. board sets the static tabs field, which top, closed, open and positions then read,
 * so a test must reach the board (directly or through open) before using them. Order placement
 * follows one sequence: tradeIds before, submit to wait for a quote, press Submit and confirm the
 * new dialog, then newTrade to poll the app's trade list for an id not seen before. Rows are found
 * by rendering each adapter view and matching the texts it shows, numbers by value.
 */
package com.zalrilio.quote;

import static com.zalrilio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.chart.ChartNewsSupport;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.ui.util.OrderTypeItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Shared setup of the quote-area screen tests (test code, not part of the app): demo logged in on
 * the Quote tab, taps on list rows, the tab's top screen, dialogs and the position lists.
 */
final class QuoteTestSupport {
	static final String EURUSD = "EUR/USD";
	/**
	 * The demo's tab host, set by each board call and kept between calls.
	 */
	static TabMain tabs;

	private QuoteTestSupport() {
	}

	/** demo logged in; the Quote tab's board once it has rows. */
	static Quote board() throws Exception {
		// Logs in afresh on each call and replaces tabs, so the helpers always use the current
		// session.
		tabs = AppTestSupport.loginClient();
		Quote board = (Quote) AppTestSupport.openTab(tabs, 0);
		// More than one row, so a board with only a partial first load is not taken as ready.
		waitUntil("quote rows", () -> board.getListAdapter().getCount() > 1);
		return board;
	}

	/** The board's row tap on symbol, and the screen the tab opens, which must be a cls. */
	static <T extends Activity> T open(Class<T> cls) throws Exception {
		Quote board = board();
		ListView list = board.getListView();
		int row = row(board, EURUSD);
		// A row click needs a rendered view; the row index serves as both position and id.
		list.performItemClick(rowView(board, row), row, row);
		return top(cls);
	}

	static int row(ListActivity screen, String symbol) {
		ListAdapter a = screen.getListAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (symbol.equals(((Quote2) a.getItem(i)).getSymbol()))
				return i;
		// -1 when no row has the symbol, as after it is hidden in the quote config.
		return -1;
	}

	static View rowView(ListActivity screen, int row) {
		// A new view is built on each call, so its text reflects the adapter's data at that
		// moment.
		return screen.getListAdapter().getView(row, null, screen.getListView());
	}

	/** The price a PriceText shows (its three parts). */
	static String price(View row, int priceTextId) {
		View pt = row.findViewById(priceTextId);
		// Left, tick and right parts concatenated give the full price text, which callers parse
		// with BigDecimal.
		return text(pt, R.id.tvPriceLeft) + text(pt, R.id.tvPriceTick) + text(pt, R.id.tvPriceRight);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	/** Waits until the current tab shows a cls on top. */
	static <T extends Activity> T top(Class<T> cls) {
		waitUntil(cls.getSimpleName() + " on top", () -> cls.isInstance(AppTestSupport.tabScreen(tabs)));
		// Read again after the wait, so the screen returned is the one that passed the check.
		return cls.cast(AppTestSupport.tabScreen(tabs));
	}

	/** Waits until an order screen shows its first quote (and so takes prices and Submit). */
	static void quoted(Activity screen) {
		// The bid's parent is the root because price looks the bid view up by id within it; a
		// digit and an enabled Submit together mark the first quote.
		waitUntil("a quote on " + screen.getClass().getSimpleName(), () -> price((View) screen.findViewById(R.id.ptBid).getParent(), R.id.ptBid).matches(".*[0-9].*")
				&& screen.findViewById(R.id.btnSubmit).isEnabled());
	}

	/** Waits until screen has left the top of its tab (it finished). */
	static void closed(Activity screen) {
		// Compared by identity: the screen has closed once another activity is on top of the tab.
		waitUntil(screen.getClass().getSimpleName() + " closed", () -> AppTestSupport.tabScreen(tabs) != screen);
	}

	static int dialogs() {
		return ShadowDialog.getShownDialogs().size();
	}

	/** Waits for a dialog after the first shown ones and presses its positive button. */
	static AlertDialog answer(int shownBefore) {
		// Waits for a count above the one taken before the action, so a dialog shown earlier is
		// never confirmed again.
		waitUntil("a dialog", () -> dialogs() > shownBefore);
		AlertDialog d = AppTestSupport.dialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return d;
	}

	/** Presses Submit on screen and confirms the order. */
	static void submit(Activity screen) {
		// The count is taken before the click, so answer waits for the confirmation this press
		// raises.
		int shown = dialogs();
		quoted(screen);
		screen.findViewById(R.id.btnSubmit).performClick();
		answer(shown);
	}

	/** The demo's trade other than those in before, once the app has it. */
	static TradeRecord newTrade(List<Long> before) {
		List<TradeRecord> found = new ArrayList<>();
		waitUntil("a new open trade", () -> {
			// Cleared on each poll, so a trade seen in an earlier pass is not counted twice.
			found.clear();
			for (TradeRecord t : AppContext.getInstance().getState().getTradeListCopy())
				if (!before.contains(t.getId()))
					found.add(t);
			return !found.isEmpty();
		});
		// If several new trades appear at once, the first in the app's list order is returned.
		return found.get(0);
	}

	/** The demo's trade of this id as the app has it, or null. */
	static TradeRecord trade(long id) {
		// Null while the app does not have the id, as after a trade is closed or before it is
		// booked.
		for (TradeRecord t : AppContext.getInstance().getState().getTradeListCopy())
			if (t.getId() == id)
				return t;
		return null;
	}

	static List<Long> tradeIds() {
		List<Long> ids = new ArrayList<>();
		for (TradeRecord t : AppContext.getInstance().getState().getTradeListCopy())
			ids.add(t.getId());
		return ids;
	}

	/** Picks the order type of this code (101 CFD, 11 PRI, 12/8 binary, 2 option) in Open Positions' type list. */
	static void orderType(Activity list, int code) {
		ViewGroup holder = list.findViewById(R.id.lytSpnOrderProductType);
		// The type spinner is built into the holder later, so the list is only ready once it has a
		// child.
		waitUntil("the order types", () -> holder.getChildCount() > 0);
		Spinner types = (Spinner) holder.getChildAt(0);
		// Every entry whose code matches is selected; the codes are expected to be unique.
		for (int i = 0; i < types.getCount(); i++)
			if (((OrderTypeItem) types.getItemAtPosition(i)).getCode() == code)
				ChartNewsSupport.select(types, i);
	}

	/** Opens the Position tab's row titled title and returns the screen it pushes. */
	static <T extends Activity> T positions(String title, Class<T> cls) {
		// Index 3 is the Position tab; its top screen may still be a list opened earlier.
		Activity top = AppTestSupport.openTab(tabs, 3);
		if (cls.isInstance(top))
			return cls.cast(top);
		// back to the Position menu, as the back key does
		while (!(top instanceof PreferenceActivity)) {
			top.finish();
			shadowOf(Looper.getMainLooper()).idle();
			top = AppTestSupport.tabScreen(tabs);
		}
		PreferenceActivity menu = (PreferenceActivity) top;
		PreferenceScreen screen = menu.getPreferenceScreen();
		Preference row = find(screen, title);
		// A missing title fails with the title in the message instead of a null click.
		assertTrue(title + " row", row != null);
		// The same call a tap on the row makes, so the menu pushes its list screen onto the tab.
		menu.onPreferenceTreeClick(screen, row);
		return top(cls);
	}

	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// a category may bear its row's title
			if (!(p instanceof PreferenceGroup) && AppContext.getInstance().translate(title).equals(String.valueOf(p.getTitle())))
				return p;
			// Groups are searched depth-first, and the match from the first group holding one is
			// returned.
			if (p instanceof PreferenceGroup && find((PreferenceGroup) p, title) != null)
				return find((PreferenceGroup) p, title);
		}
		return null;
	}

	/** The rendered row of a list that shows each of texts in one of its TextViews, or null. */
	static View listRow(ListActivity screen, String... texts) {
		ListAdapter a = screen.getListAdapter();
		// A null adapter returns null, so callers' waits keep polling until the list is filled.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, screen.getListView());
			if (shows(texts(row), texts))
				return row;
		}
		return null;
	}

	private static boolean shows(List<String> shown, String... texts) {
		for (String text : texts) {
			boolean found = false;
			for (String t : shown)
				found |= t.equals(text) || isNumber(t) && isNumber(text) && new BigDecimal(t).compareTo(new BigDecimal(text)) == 0;
			if (!found)
				return false;
		}
		return true;
	}

	private static boolean isNumber(String s) {
		// Only plain decimals pass, so "1,000", "1e3", ".5" or "20%" are compared as text.
		return s.matches("-?[0-9]+(\\.[0-9]+)?");
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// TextView subclasses such as buttons and edit fields count as shown texts too.
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
