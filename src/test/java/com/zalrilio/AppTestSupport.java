package com.zalrilio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrilio.client.TradeFacade;
import com.zalrilio.trade.LoginSession;
import com.zalrilio.trade.OptionPosition;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.ServerConfig;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * Shared test setup: the stand-ins, started once per JVM on the settings port the app reads, and a
 * login as Login leaves the app (session and settings set; the caller loads the state).
 */
public final class AppTestSupport {
	private static StubServers servers;

	private AppTestSupport() {
	}

	public static synchronized StubServers servers() throws Exception {
		if (servers == null)
			servers = StubServers.start(Paths.get("stubs/data"), 18080, false);
		return servers;
	}

	public static AppContext login(String user, String password) throws Exception {
		servers();
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		app.restart();
		ServerConfig cfg = AppContext.getServerConfig();
		TradeFacade session = new TradeFacade(cfg.getAsHosts()[0], cfg.getAsFromPorts()[0], cfg.getAsToPorts()[0],
				cfg.getAsSslEnabled()[0], cfg.getQsHosts()[0], cfg.getQsFromPorts()[0], cfg.getQsToPorts()[0],
				cfg.getAnnouncementHosts()[0]);
		app.setSession(session);
		session.reconnect();
		StatusResult login = session.getQuoteHistory(user, password, false, cfg.getPlatform() + "-Demo");
		app.setSettings(new OptionPosition((LoginSession) login.getPayload()));
		return app;
	}

	public static void logout(AppContext app) {
		try {
			app.getSession().logout();
		} catch (Throwable ignored) {
		}
	}

	/** Runs the main looper until done holds, for at most 15 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
