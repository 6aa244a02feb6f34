/*
 * Robolectric tests of logged-in behaviour against the stub servers; each test ends in closeAll.
 * Sessions taken over elsewhere come from a second TradeFacade on the selected channel's hosts and
 * ports. The app's reaction is read from the screens it starts and the dialog it shows. The trade
 * stub server is read directly for the sessions it holds and the exception logs it received.
 */
package com.zalrilio;

import static com.zalrilio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.account.Login;
import com.zalrilio.account.LoginMultipleClient;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.logging.ExceptionBuffer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TradeStatusMessages;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.annotation.Config;

import stubs.TradeServer;

/** While logged in: a session taken over elsewhere (a client's, an agent's client), the exception upload, and logout (J6, J8). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BackgroundTest {

	@After
	public void tearDown() {
		// Logs out and takes down the screens even when a test fails midway, so the next test
		// meets no open session.
		AppTestSupport.closeAll();
	}

	@Test
	public void overrideElsewhereEndsThisSessionOnLoginWithTheMessage() throws Exception {
		AppTestSupport.loginClient();
		// the same login on another device, with Override ticked
		TradeFacade other = otherDevice();
		try {
			StatusResult r = other.loginWithPassword("demo", "demo123", true, "A-Live");
			assertEquals(2, r.getStatus());
			// the announcement the first login opened is not what this test follows
			ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
			waitUntil("Login to start", () -> {
				// Started screens other than Login are consumed and dropped so the queue reaches
				// Login, and follow then creates it.
				Intent next = app.peekNextStartedActivity();
				if (next != null && !Login.class.getName().equals(next.getComponent().getClassName()))
					app.getNextStartedActivity();
				return next != null && Login.class.getName().equals(next.getComponent().getClassName());
			});
			AppTestSupport.follow(Login.class);
			assertEquals(AppContext.getInstance().translate("Err_Invalid_Session_Override"),
					String.valueOf(shadowOf(AppTestSupport.dialog()).getMessage()));
			// Only the app's session ended; the stub server still holds the other device's demo
			// login.
			assertTrue("the other device stays logged in", trade().hasSession("demo"));
		} finally {
			try {
				// Logged out in finally so the demo session does not carry into the next test.
				other.logout();
			} catch (Exception ignored) {
				// the stand-in's session of the other device may already be gone
			}
		}
	}

	@Test
	public void agentSeesTheAlertWhenItsClientLogsInElsewhere() throws Exception {
		AppTestSupport.startApp(); // the settings name the server
		// the other device connects first: this process holds one connection, which its reconnect would replace
		TradeFacade other = otherDevice();
		try {
			LoginMultipleClient clients = AppTestSupport.login("agent", "agent123", LoginMultipleClient.class);
			// The client list rows are tagged with client ids, so a row tagged C2001 means the
			// list has loaded.
			waitUntil("the clients", () -> clients.findViewById(R.id.lytList).findViewWithTag("C2001") != null);
			clients.findViewById(R.id.btnContinue).performClick();
			AppTestSupport.follow(TabMain.class);
			assertEquals(2, other.loginWithPassword("client2", "client123", true, "A-Live").getStatus());
			// the agent's next poll no longer lists C2001; TabMain asks the server why
			assertEquals("C2001" + TradeStatusMessages.overrideMessage(AppContext.getInstance().getTranslator(), 3),
					String.valueOf(shadowOf(AppTestSupport.dialog()).getMessage()));
		} finally {
			other.logout();
		}
	}

	@Test
	public void crashIsUploadedAndTheBufferClears() throws Exception {
		AppTestSupport.loginClient();
		// The heartbeat object and its buffer field are private, so both are read by reflection.
		Field f = AppContext.class.getDeclaredField("heartbeat");
		f.setAccessible(true);
		Object heartbeat = f.get(AppContext.getInstance());
		// Counted before the crash, so the new entry sits at index before even when earlier logs
		// exist.
		int before = trade().getExceptionLogs().size();
		// An uncaught exception on a fresh thread goes to the default uncaught-exception handler,
		// which this test expects the app to have set.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("bg upload check");
		});
		crash.start();
		crash.join(10000);
		waitUntil("the upload", () -> trade().getExceptionLogs().size() > before);
		assertTrue(trace(trade().getExceptionLogs().get(before)), trace(trade().getExceptionLogs().get(before)).contains("bg upload check"));
		Field b = heartbeat.getClass().getDeclaredField("buffer");
		b.setAccessible(true);
		// After the upload the buffer must empty; the lambda wraps the checked exception of the
		// reflective read.
		waitUntil("the buffer to clear", () -> {
			try {
				return ((ExceptionBuffer) b.get(heartbeat)).getSortedEntries().isEmpty();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void logoutFromTheBackDialogEndsTheSessionAndTheNextLoginIsClean() throws Exception {
		TabMain tabs = AppTestSupport.loginClient();
		Object state = AppContext.getInstance().getState();
		assertTrue(trade().hasSession("demo"));
		// back on the Quote tab's first screen: its group offers to log out
		AppTestSupport.openTab(tabs, 0).finish();
		AppTestSupport.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.follow(Login.class);
		// The stub server drops the session only after the app's logout request arrives, so this
		// waits rather than asserts.
		waitUntil("LOGOUT_USER at the stand-in", () -> !trade().hasSession("demo"));
		// logging in again (no session left to override) builds a new session and order state
		AppTestSupport.loginClient();
		assertTrue(trade().hasSession("demo"));
		assertTrue(AppContext.getInstance().getState() != state);
	}

	/** A second device's connection to the stand-ins of this channel. */
	private static TradeFacade otherDevice() throws Exception {
		// Uses the same channel index into each per-channel array of the server config, so the
		// second connection reaches the same stub servers as the app. reconnect opens the
		// connection before it is returned.
		ServerConfig s = AppContext.getServerConfig();
		int ch = s.getSelectedChannel();
		TradeFacade other = new TradeFacade(s.getAsHosts()[ch], s.getAsFromPorts()[ch], s.getAsToPorts()[ch], s.getAsSslEnabled()[ch],
				s.getQsHosts()[ch], s.getQsFromPorts()[ch], s.getQsToPorts()[ch], s.getAnnouncementHosts()[ch]);
		other.reconnect();
		return other;
	}

	private static String trace(Record r) {
		try {
			// Any failure reading the field yields an empty string, so the contains check fails
			// instead of throwing.
			return r.getString("sStackTrace");
		} catch (Exception e) {
			return "";
		}
	}

	private static TradeServer trade() {
		// Null when startServers reused servers already running; these tests need the in-process
		// ones.
		return AppTestSupport.servers().getTradeServer();
	}
}
