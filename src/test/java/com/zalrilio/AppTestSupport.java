/*
 * Helpers for Robolectric screen tests that play the part of the Android host. screens mirrors the
 * host's activity stack: startMain pushes Main, follow consumes each Intent the app starts and
 * pushes a new controller, and closeFront and closeAll pop them with the host's lifecycle calls.
 * waitUntil is the single wait loop; it advances the main looper and sleeps so the app's worker
 * threads progress. hostApp must run before a start.
 */
package com.zalrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.account.Login;
import com.zalrilio.client.TradeFacade;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

/**
 * Shared setup of the screen tests and the launcher (test code, not part of the app): the
 * stand-ins once per JVM, the host's part of starting screens (Robolectric records startActivity;
 * {@link #follow} creates the recorded screen), the wait that runs the main looper while the app's
 * background work finishes, and logins through the real Login screen.
 */
public final class AppTestSupport {
	/**
	 * Upper bound for every waitUntil; startServers waits four times this long for the port.
	 */
	public static final long TIMEOUT_MS = 30000;
	/**
	 * The port the settings stub server listens on, which is also the probe for whether stub
	 * servers already run.
	 */
	public static final int SETTINGS_PORT = 18080;

	private static StubServers servers;
	/**
	 * Set once this JVM decides to use servers that are already listening. From then on
	 * startServers does nothing and servers() stays null.
	 */
	private static boolean reused;
	/** Top-level screens as the host holds them, the front one last. */
	private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	private AppTestSupport() {
	}

	/** Tests: this JVM's own stand-ins, started once (waiting while another run holds the port). */
	public static synchronized void startServers() throws IOException {
		startServers(false);
	}

	/**
	 * Starts the stand-ins once per JVM; with reuseRunning (the launcher) stand-ins already
	 * answering on the settings port (a running StubServers) are used instead.
	 */
	public static synchronized void startServers(boolean reuseRunning) throws IOException {
		// The assignment inside the condition records reuse only when reuseRunning is set and the
		// port answers. Without reuseRunning, an answering port means waiting below until it is
		// released.
		if (servers != null || reused || (reused = reuseRunning && portInUse(SETTINGS_PORT)))
			return;
		// Polls every 500 ms for up to 120000 ms (4 x 30000). After that, StubServers.start runs
		// whether or not the port is free.
		long end = System.currentTimeMillis() + 4 * TIMEOUT_MS;
		while (portInUse(SETTINGS_PORT) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		servers = StubServers.start(Paths.get("stubs/data"), SETTINGS_PORT, false);
		// The stub servers live for the whole JVM and stop only in this shutdown hook, so later
		// tests in the run share them.
		Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
	}

	/** The in-process stand-ins, or null when others were already running. */
	public static StubServers servers() {
		return servers;
	}

	private static boolean portInUse(int port) {
		// A successful TCP connect to localhost means something listens; any IOException,
		// including a refused connection, counts as free.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the main looper (delayed messages as time passes) and gives background threads time,
	 * until cond holds; fails with what after TIMEOUT_MS.
	 */
	public static void waitUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			// Each round advances the looper clock by 20 ms and runs what falls due, then sleeps
			// 20 ms of real time for background threads. The condition is checked after the looper
			// runs, so even a condition that is already true costs one round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for about ms of real and looper time. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition ignores app state and only waits on real time, so the looper also advances
		// by about ms.
		waitUntil("settle", () -> System.currentTimeMillis() > end);
	}

	/** The top-level screen in front. */
	public static Activity front() {
		return screens.isEmpty() ? null : screens.peekLast().get();
	}

	/**
	 * Waits until the app starts a top-level screen, creates it as the host would (the screen in
	 * front pauses first, and stops, or is destroyed when it finished) and checks it is a cls.
	 */
	public static <T extends Activity> T follow(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		waitUntil("a screen to start (" + cls.getSimpleName() + ")",
				() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("started screen has a component", intent.getComponent());
		assertEquals("started screen", cls.getName(), intent.getComponent().getClassName());
		// Host order: the front screen pauses before the new one is created, and stops only after
		// the new one is set up. Changing this order changes which lifecycle callbacks the app
		// sees first.
		ActivityController<? extends Activity> below = screens.peekLast();
		if (below != null)
			below.pause();
		// setup drives the new screen through create, start and resume with the Intent the app
		// built, so its extras reach it.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.addLast(c);
		if (below != null) {
			below.stop();
			// A screen that called finish before being covered is destroyed and dropped from the
			// stack rather than kept.
			if (below.get().isFinishing()) {
				below.destroy();
				screens.remove(below);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return cls.cast(c.get());
	}

	/** The screen in front has finished: the host resumes the one below and destroys it. */
	public static void closeFront() {
		ActivityController<? extends Activity> front = screens.removeLast();
		assertTrue("the front screen finished", front.get().isFinishing());
		front.pause();
		if (!screens.isEmpty())
			screens.peekLast().restart().resume();
		front.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home: the screen in front pauses and stops, as the host does when the user leaves the app. */
	public static void home() {
		// Leaves the screen paused and stopped on the stack. No looper time passes here, so
		// delayed work needs settle or waitUntil afterwards.
		screens.peekLast().pause().stop();
	}

	/** Back to the app: the screen in front restarts and resumes. */
	public static void returnToApp() {
		screens.peekLast().restart().resume();
	}

	/**
	 * The host's start (see hostApp): Main is created through the activity controller and the
	 * screen it opens is returned.
	 */
	public static <T extends Activity> T startMain(Class<T> expected) throws Exception {
		return startMain(expected, false);
	}

	/** startMain; reuseRunning as in startServers. */
	public static <T extends Activity> T startMain(Class<T> expected, boolean reuseRunning) throws Exception {
		startServers(reuseRunning);
		hostApp();
		screens.addLast(Robolectric.buildActivity(Main.class).setup());
		return follow(expected);
	}

	/**
	 * The host's part before a start: the stand-ins run, an earlier test's screens are closed and
	 * its user logged out, and the app object of this run is the app's one (one per process).
	 */
	public static AppContext hostApp() throws Exception {
		startServers();
		closeAll();
		// Sets AppContext's private static instance field by reflection, so the app's static
		// instance is the application Robolectric built for this test.
		Field instance = AppContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, RuntimeEnvironment.getApplication());
		// the framework's LocalActivityManager (tab groups) starts children through the activity
		// thread, which needs the system context Robolectric leaves unset
		Object thread = RuntimeEnvironment.getActivityThread();
		Field system = thread.getClass().getDeclaredField("mSystemContext");
		system.setAccessible(true);
		// Set only when empty, so a context already in place is kept across tests.
		if (system.get(thread) == null)
			system.set(thread, RuntimeEnvironment.getApplication().getBaseContext());
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/** Starts the app and returns the Login screen Main opens. */
	public static Login startApp() throws Exception {
		return startMain(Login.class);
	}

	/**
	 * Starts the app, types the login id and password on Login, presses Login and returns the
	 * screen the app opens next, which must be a cls.
	 */
	public static <T extends Activity> T login(String loginId, String password, Class<T> cls) throws Exception {
		Login login = startApp();
		((TextView) login.findViewById(R.id.etLoginID)).setText(loginId);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		// a session an earlier test left open: the app offers Override (status 13), the user ticks it
		View override = login.findViewById(R.id.chbOverride);
		// Ends when either a new screen starts, meaning the login went through, or the Override
		// box appears, meaning the server reported a session in use.
		waitUntil("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| override.getVisibility() == View.VISIBLE);
		if (override.getVisibility() == View.VISIBLE) {
			// Only one retry is made; if no screen starts after it, follow times out.
			ShadowDialog.getLatestDialog().dismiss();
			login.findViewById(R.id.btnLogin).performClick();
		}
		return follow(cls);
	}

	/** The client demo/demo123 logged in, on TabMain. */
	public static TabMain loginClient() throws Exception {
		return login("demo", "demo123", TabMain.class);
	}

	/** Selects tab index (0 Quote .. 4 Account) and returns the screen on top of its group. */
	public static Activity openTab(TabMain tabs, int index) {
		// Switching tabs starts the tab's ActivityGroup through the LocalActivityManager; idling
		// lets its first screen be created before it is looked up.
		tabs.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		ActivityGroup group = (ActivityGroup) tabs.getLocalActivityManager().getCurrentActivity();
		// Two levels: TabMain holds one ActivityGroup per tab, and that group holds the screen in
		// front.
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** The screen on top of the current tab's group. */
	public static Activity tabScreen(TabMain tabs) {
		ActivityGroup group = (ActivityGroup) tabs.getLocalActivityManager().getCurrentActivity();
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks the row titled title on a preference screen (the Account menu) as a tap does. */
	public static void clickRow(PreferenceActivity screen, String title) {
		PreferenceScreen rows = screen.getPreferenceScreen();
		// Searches only the top level of the preference screen, comparing titles as strings;
		// nested screens are not entered.
		for (int i = 0; i < rows.getPreferenceCount(); i++) {
			Preference p = rows.getPreference(i);
			if (title.contentEquals(String.valueOf(p.getTitle()))) {
				screen.onPreferenceTreeClick(rows, p);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The latest dialog once it shows (after any progress dialog), waiting for it. */
	public static AlertDialog dialog() {
		// ProgressDialog is itself an AlertDialog, so it is excluded; a dismissed dialog does not
		// count.
		waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The device turned to the orientation of these qualifiers ("+land", "+port"): the front screen
	 * gets the configuration change as the host hands it over.
	 */
	public static void rotate(String qualifiers) {
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		// Copied first so the earlier values survive setQualifiers; the diff below needs them.
		android.content.res.Configuration before = new android.content.res.Configuration(res.getConfiguration());
		RuntimeEnvironment.setQualifiers(qualifiers);
		android.content.res.Configuration now = res.getConfiguration();
		// The diff mask tells the controller which configuration fields changed. A screen that
		// does not declare it handles them is recreated rather than given onConfigurationChanged.
		screens.peekLast().configurationChange(now, res.getDisplayMetrics(), before.diff(now));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Whether a view's text fits the width it was laid out to, at half the text size a character
	 * (about the average glyph; the test host measures no fonts).
	 */
	public static boolean readable(TextView v) {
		// Example: width 200, padding 10 on each side, and 10 characters at text size 32 need 10 x
		// 32 / 2 = 160 of the 180 left, so the text counts as fitting.
		return v.getWidth() - v.getTotalPaddingLeft() - v.getTotalPaddingRight() >= v.getText().length() * v.getTextSize() / 2;
	}

	/** Texts of the shown TextViews (labels, buttons, fields) under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees are
		// skipped entirely.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), out);
		}
	}

	/** Logs the user out if logged in and closes the screens of an earlier test. */
	public static void closeAll() {
		AppContext app = AppContext.getInstance();
		// Skipped when no one is logged in or the app holds no session.
		if (app != null && app.getLoginInfo() != null && app.getSession() != null) {
			TradeFacade session = app.getSession();
			app.logout();
			try {
				session.logout(); // the app logs out on a thread; the next login must not meet this session
			} catch (Exception ignored) {
				// already logged out by the app's thread
			}
		}
		while (!screens.isEmpty()) {
			try {
				// Screens are taken down front first. A failing lifecycle call still drops the
				// screen, because removeLast ran before it.
				screens.removeLast().pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// a screen of an earlier test may already be gone
			}
		}
		// Drops Intents that an earlier test started but never followed, so follow sees only new
		// ones.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}
}
