/*
 * Drives the Account tab end to end under Robolectric with the shared AppTestSupport helpers. Each
 * test logs in, opens the menu tab, taps rows and checks what the Client Account list, toasts and
 * dialogs show against the test servers. The helpers read a labelled value from the Client Account
 * adapter rows by its translated field name, strip formatting so amounts compare as BigDecimal,
 * tap footer rows by their rendered label, and search a view tree for a widget class. tearDown
 * closes every screen so each test starts again from login.
 */
package com.zalrilio.account;

import static com.zalrilio.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.TimeInForce;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.LocalizedDatePicker;
import com.zalrilio.ui.util.ServerConfig;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Account tab's jobs (J3 from the menu, J5, J7, J29-J31) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@After
	public void tearDown() {
		// Runs after each test even when an assertion failed midway, so the next test starts from
		// a fresh login.
		closeAll();
	}

	private static String t(String key) {
		// Labels are compared in translated form, so the tests follow whatever language the app
		// context uses.
		return AppContext.getInstance().translate(key);
	}

	private static Account menu(TabMain tabs) {
		// Index 4 is the Account tab; the screen it opens is the Account menu.
		return (Account) openTab(tabs, 4);
	}

	/** Client Account opened from the menu, its balance loaded. */
	private static ClientAccount clientAccount(TabMain tabs) {
		clickRow(menu(tabs), t("Client Account"));
		ClientAccount ca = (ClientAccount) tabScreen(tabs);
		// The screen fills its list asynchronously, and waiting for Balance keeps callers from
		// reading an empty adapter.
		waitUntil("the balance", () -> value(ca, "Balance") != null);
		return ca;
	}

	private static String value(ClientAccount ca, String label) {
		ListAdapter a = ca.getListAdapter();
		// A null adapter is treated as not loaded yet and gives null, the same as a missing label.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) a.getItem(i);
			// Each row is a map keyed by field and value; the label is matched after translation.
			if (t(label).equals(row.get("field")))
				return (String) row.get("value");
		}
		return null;
	}

	private static BigDecimal amount(String text) {
		// Keeps only digits, the point and the minus sign, so 1,234.50 becomes 1234.50; text with
		// no digits makes BigDecimal throw.
		return new BigDecimal(text.replaceAll("[^0-9.-]", ""));
	}

	/** Taps the footer row labelled label (Internal Transfer, Margin Withdrawal...), the last one so named. */
	private static void tapRow(ClientAccount ca, String label) {
		ListView list = ca.getListView();
		// Walks backwards so the last row with the label wins. The adapter builds each row view
		// fresh, and the click goes to that view.
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			View v = list.getAdapter().getView(i, null, list);
			TextView field = v.findViewById(R.id.tvField);
			if (field != null && t(label).contentEquals(field.getText())) {
				v.performClick();
				return;
			}
		}
		// Fails with the missing label rather than a later cast error.
		throw new AssertionError("no row " + label);
	}

	/**
	 * Depth first, returning the first match in child order; null when no view of cls is in the
	 * tree.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void transferCreditsTheOtherAccountAndDepositLinksHere() throws Exception {
		TabMain tabs = loginClient();
		ClientAccount ca = clientAccount(tabs);
		String before = value(ca, "Balance");
		// the stand-in locks no margin: Lock Amount shows the account's 0, not the live floating P/L
		assertEquals(0, BigDecimal.ZERO.compareTo(amount(value(ca, "Lock Amount"))));
		tapRow(ca, "Margin Deposit");
		// Margin Deposit starts an activity whose data URI must point at the local settings server
		// and carry this client's code.
		Uri deposit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
		assertEquals("127.0.0.1:" + SETTINGS_PORT, deposit.getEncodedAuthority());
		assertEquals("C1001", deposit.getQueryParameter("sClientCode"));
		tapRow(ca, "Internal Transfer");
		InternalTransfer it = (InternalTransfer) tabScreen(tabs);
		((TextView) it.findViewById(R.id.etTrasAmt)).setText("."); // no number: the minimum's message
		it.findViewById(R.id.btnSubmit).performClick();
		// Only the text before the %1 placeholder is compared, since the minimum filled into the
		// message is not fixed here.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(t("Val_Internal_Transfer_Min").split("%1")[0]));
		((TextView) it.findViewById(R.id.etTrasAmt)).setText("250");
		it.findViewById(R.id.btnSubmit).performClick();
		assertEquals(t("Success"), ShadowToast.getTextOfLatestToast());
		// Waits both for the transfer screen to close back to Client Account and for the balance
		// to move, so the compare below sees the reloaded value.
		waitUntil("the new balance", () -> tabScreen(tabs) == ca && !before.equals(value(ca, "Balance")));
		assertEquals(before + " -> " + value(ca, "Balance"), 0,
				new BigDecimal(250).compareTo(amount(before).subtract(amount(value(ca, "Balance")))));
		// the CFD account it went to (5000 at the start)
		closeAll();
		// demo2 reaches the account that was credited, so its balance must now be 5000 + 250 =
		// 5250.
		assertEquals(0, new BigDecimal(5250).compareTo(amount(value(clientAccount(login("demo2", "demo123", TabMain.class)), "Balance"))));
	}

	@Test
	public void earlierDayLeavesOutLaterPosition() throws Exception {
		TabMain tabs = loginClient();
		// An open buy gives today's account a nonzero Necessary Margin, which the earlier day must
		// not include.
		buyEurUsd("C1001", "0.1");
		ClientAccount ca = clientAccount(tabs);
		assertTrue(amount(value(ca, "Necessary Margin")).signum() > 0);
		ca.findViewById(R.id.btnAccountDate).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// Yesterday, so the position opened today falls after the chosen day.
		day.add(Calendar.DAY_OF_MONTH, -1);
		((LocalizedDatePicker) picker.findViewById(R.id.datePickerFrom)).setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.btnOK).performClick();
		// Necessary Margin dropping to zero shows that the earlier day's figures have arrived.
		waitUntil("the earlier day's account", () -> amount(value(ca, "Necessary Margin")).signum() == 0);
		assertEquals(0, amount(value(ca, "Floating P/L")).signum());
	}

	@Test
	public void projectedMarginChargesTheOpenLots() throws Exception {
		// Amy Chan's other account, which no other test trades: one EUR/USD buy of 0.3 lot as OpenOrder
		// sends it, at the stand-in's EUR/USD day margin of 1,000 a lot
		TabMain tabs = login("demo2", "demo123", TabMain.class);
		buyEurUsd("C1002", "0.3");
		ClientAccount ca = clientAccount(tabs);
		// 0.3 lot at 1,000 a lot gives 300.00, formatted as the screen formats it; the percentage
		// after the parenthesis is not checked.
		String margin = DisplayFormat.formatAmount(new BigDecimal("300.00")) + " (";
		// String.valueOf turns a not-yet-loaded null into the text "null", which fails the prefix
		// test and keeps the wait going.
		waitUntil("the position's margin", () -> String.valueOf(value(ca, "Projected Margin (%)")).startsWith(margin));
	}

	/** A market buy of lot EUR/USD for the account, as OpenOrder sends it. */
	private static void buyEurUsd(String account, String lot) throws Exception {
		// Places the order through the session directly, so no order screen has to be opened; lot
		// becomes the quantity.
		AppContext.getInstance().getSession().placeSingleOrder("EUR/USD", new BigDecimal(lot), OrderSide.BUY, account, null,
				BigDecimal.ONE.negate(), BigDecimal.ZERO, BigDecimal.ZERO, 0, PriceType.LATEST_PRICE, TimeInForce.DAILY);
	}

	@Test
	public void withdrawalBelowMinimumOrAboveBalanceIsRefused() throws Exception {
		TabMain tabs = loginClient();
		ClientAccount ca = clientAccount(tabs);
		String before = value(ca, "Balance");
		tapRow(ca, "Margin Withdrawal");
		WithdrawMargin wm = (WithdrawMargin) tabScreen(tabs);
		TextView amount = wm.findViewById(R.id.etWithdrawAmt);
		// One below the configured multiple, which must be refused as under the minimum.
		amount.setText(String.valueOf(ServerConfig.getInstance().getMarginOutMultiply() - 1));
		// Calls the click handler directly, passing a null view.
		wm.btnSubmit_onClick(null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(t("Val_Amount_Must_Greater_Min").split("%1")[0]));
		amount.setText("."); // no number: the same message
		// Reset so the assertion below cannot pass on the previous, identical toast.
		ShadowToast.reset();
		wm.btnSubmit_onClick(null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(t("Val_Amount_Must_Greater_Min").split("%1")[0]));
		amount.setText("100000000");
		wm.btnSubmit_onClick(null);
		// An amount far beyond the balance ends in the plain Error toast.
		assertEquals(t("Error"), ShadowToast.getTextOfLatestToast());
		// A refused withdrawal keeps the screen open.
		assertFalse(wm.isFinishing());
		wm.btnCancel_onClick(null);
		tabs.getTabWidget().getChildAt(4).performClick(); // back to the menu: a fresh Client Account
		ClientAccount again = clientAccount(tabs);
		// None of the refused attempts moved money.
		assertEquals(before, value(again, "Balance"));
	}

	@Test
	public void passwordChangeFromMenuThenNewPasswordLogsIn() throws Exception {
		TabMain tabs = login("client3", "client123", TabMain.class);
		clickRow(menu(tabs), t("Change Password or Service Pin"));
		ChangePassword cp = (ChangePassword) tabScreen(tabs);
		// Ticks the password option so the fields below change the login password.
		cp.findViewById(R.id.chbPassword).performClick();
		((TextView) cp.findViewById(R.id.etCurrentPassword)).setText("client123");
		((TextView) cp.findViewById(R.id.etNewPassword)).setText("client456");
		((TextView) cp.findViewById(R.id.etReEnterPassword)).setText("client456");
		cp.findViewById(R.id.btnSubmit).performClick();
		// Dismissing the confirmation returns to the menu.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil("the menu again", () -> tabScreen(tabs) instanceof Account);
		closeAll();
		// The check is that login with the new password reaches TabMain.
		login("client3", "client456", TabMain.class);
	}

	@Test
	public void agentLogsClientOutAndIn() throws Exception {
		LoginMultipleClient first = login("agent", "agent123", LoginMultipleClient.class);
		// Rows are tagged with client codes; once C2001 appears, the client list has loaded.
		waitUntil("the clients", () -> first.findViewById(R.id.lytList).findViewWithTag("C2001") != null);
		// the logged-in clients' PAMM allocations show and save
		TextView allocation = first.findViewById(R.id.lytList).findViewWithTag("C2002").findViewById(R.id.etAllocation);
		assertEquals(View.VISIBLE, allocation.getVisibility());
		String kept = allocation.getText().toString();
		allocation.setText("99999999999"); // past an int: the error, and nothing saved
		first.findViewById(R.id.btnSave).performClick();
		android.app.AlertDialog refused = dialog();
		// String.valueOf compares the message's text whatever CharSequence type it is.
		assertEquals(t("Error"), String.valueOf(shadowOf(refused).getMessage()));
		refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// kept + 5 differs from the stored value, so reading it back later proves the save.
		allocation.setText(String.valueOf(Integer.parseInt(kept) + 5));
		String saved = allocation.getText().toString();
		first.findViewById(R.id.btnSave).performClick();
		android.app.AlertDialog reply = dialog();
		assertEquals(t("Success"), String.valueOf(shadowOf(reply).getMessage()));
		reply.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		first.findViewById(R.id.btnContinue).performClick();
		// Continue leads to the tab host for the logged-in clients.
		TabMain tabs = follow(TabMain.class);

		clickRow(menu(tabs), t("Logout Client"));
		LogoutMultipleClient out = (LogoutMultipleClient) tabScreen(tabs);
		waitUntil("the logged-in clients", () -> out.findViewById(R.id.lytList).findViewWithTag("C2001") != null);
		CheckBox box = out.findViewById(R.id.lytList).findViewWithTag("C2001").findViewById(R.id.chbClientCode);
		box.setChecked(true);
		out.findViewById(R.id.btnSave).performClick();
		// A disabled checkbox marks the client as logged out.
		waitUntil("the client logged out", () -> !box.isEnabled());
		out.btnContinue_onClick(null);

		clickRow(menu(tabs), t("Login Client"));
		LoginMultipleClient in = (LoginMultipleClient) tabScreen(tabs);
		waitUntil("the clients", () -> in.findViewById(R.id.lytList).findViewWithTag("C2001") != null);
		View row = in.findViewById(R.id.lytList).findViewWithTag("C2001");
		TextView password = row.findViewById(R.id.etPassword), status = row.findViewById(R.id.tvStatus);
		assertEquals(View.VISIBLE, password.getVisibility());
		// The allocation saved earlier is read back for C2002.
		assertEquals(saved, ((TextView) in.findViewById(R.id.lytList).findViewWithTag("C2002").findViewById(R.id.etAllocation)).getText().toString());
		password.setText("wrongpass");
		in.findViewById(R.id.btnSave).performClick();
		// The row's status text, not a dialog, reports the wrong password, and the field stays
		// visible for another try.
		waitUntil("the refusal", () -> t("Err_Invalid_Password").contentEquals(status.getText()));
		assertEquals(View.VISIBLE, password.getVisibility());
		password.setText("client123");
		in.findViewById(R.id.btnSave).performClick();
		// A logged-in row hides its password field.
		waitUntil("the client logged in", () -> password.getVisibility() != View.VISIBLE);
	}

	@Test
	public void switchAccountShowsOtherAccount() throws Exception {
		TabMain tabs = loginClient();
		String before = value(clientAccount(tabs), "Balance");
		tabs.getTabWidget().getChildAt(4).performClick(); // tapping the current tab returns to the menu
		clickRow(menu(tabs), t("Switch Account"));
		Dialog d = dialog();
		ListView accounts = find(d.getWindow().getDecorView(), ListView.class);
		// Selects the row naming the CFD account.
		for (int i = 0; i < accounts.getCount(); i++)
			if (String.valueOf(accounts.getItemAtPosition(i)).contains("CFD"))
				accounts.performItemClick(null, i, i);
		((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmation replaces the choice dialog; a different latest dialog means the switch
		// has answered.
		waitUntil("the switch", () -> dialog() != d);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the session a second to load the other account before Client Account is reopened.
		settle(1000);
		tabs.getTabWidget().getChildAt(4).performClick();
		// The CFD account's balance must differ from the one read before the switch.
		assertNotEquals(before, value(clientAccount(tabs), "Balance"));
	}

	@Test
	public void forceReconnectLeavesWorkingSession() throws Exception {
		TabMain tabs = loginClient();
		clickRow(menu(tabs), t("Force Reconnect"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Allows two seconds for the reconnect; clientAccount then waits for a balance, so a
		// broken session fails there.
		settle(2000);
		clientAccount(tabs);
	}

	@Test
	public void aboutUsShowsItsText() throws Exception {
		startApp().findViewById(R.id.btnAboutUs).performClick();
		AboutUs about = follow(AboutUs.class);
		// texts collects the screen's text, and the English about text from the server settings
		// must be among it.
		assertTrue(texts(about.getWindow().getDecorView()).contains(ServerConfig.getInstance().getAboutUsEn()));
	}
}
