/*
 * Logs a TradeFacade in with a password, then drives SessionManager through a resume and pause and
 * moves Robolectric's clock on by BACKGROUND_DELAY so the suspend falls due. A second resume must
 * bring the same session back and see a request succeed after it. Three latches, each awaited for
 * at most ten seconds, record the listener callbacks in that order.
 */
package com.zalrilio.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.session.ConnectionState;
import com.zalrilio.session.SessionListener;
import com.zalrilio.trade2.StatusResult;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;


/**
 * Return from the background: with no screen shown the session is suspended through AppContext's
 * callback, and the next screen to show resumes it, reconnects and polls again.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

	@Test
	public void returnFromBackgroundReconnectsAndPolls() throws Exception {
		AppContext app = AppTestSupport.hostApp();
		app.restart();
		ServerConfig cfg = AppContext.getServerConfig();
		// the session Login builds for channel 0
		TradeFacade session = new TradeFacade(cfg.getAsHosts()[0], cfg.getAsFromPorts()[0], cfg.getAsToPorts()[0],
				cfg.getAsSslEnabled()[0], cfg.getQsHosts()[0], cfg.getQsFromPorts()[0], cfg.getQsToPorts()[0],
				cfg.getAnnouncementHosts()[0]);
		app.setSession(session);

		final CountDownLatch suspended = new CountDownLatch(1);
		final CountDownLatch resumed = new CountDownLatch(1);
		final CountDownLatch polled = new CountDownLatch(1);
		session.addConnectionListener(new SessionListener() {
			@Override
			public void onSuspended() {
				suspended.countDown();
			}

			@Override
			public void onResumed(boolean newSession) {
				// A resume reported with newSession true leaves this latch unreleased, so the test
				// passes only if the existing session is kept.
				if (!newSession)
					resumed.countDown();
			}

			@Override
			public void onRequestSucceeded(boolean nextLogout) {
				// Successes before the resume, such as the login's own, are ignored; only the
				// first one after resumed has reached zero releases polled.
				if (resumed.getCount() == 0)
					polled.countDown();
			}
		});
		session.reconnect();
		StatusResult login = session.loginWithPassword("demo", "demo123", false, cfg.getPlatform() + "-Demo");
		assertEquals(2, login.getStatus());

		SessionManager manager = app.getSessionManager();
		// The resume comes first so that the pause right after it leaves no screen shown.
		manager.onActivityResumed();
		manager.onActivityPaused();
		// Moves Robolectric's clock forward by exactly BACKGROUND_DELAY instead of sleeping, so
		// the delayed suspend is due at once.
		ShadowSystemClock.advanceBy(Duration.ofMillis(SessionManager.BACKGROUND_DELAY));
		assertTrue(suspended.await(10, TimeUnit.SECONDS));
		assertTrue(app.isBackgroundMode());
		assertEquals(ConnectionState.Suspended, session.getUser().getConnectionState().getState());

		manager.onActivityResumed();
		assertTrue(resumed.await(10, TimeUnit.SECONDS));
		assertTrue(polled.await(10, TimeUnit.SECONDS));
		// Logs out so the session does not stay connected after the test.
		session.logout();
	}
}
