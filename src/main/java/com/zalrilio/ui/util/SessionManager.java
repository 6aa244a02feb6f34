/*
 * Screens report pause and resume, which update visibleCount under the instance lock. A count of
 * zero schedules backgroundCheck, and any resume cancels it. backgroundMode records that the reset
 * fired, so the return notice is posted once per trip to the background.
 */
package com.zalrilio.ui.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the visible screens. When the last one pauses and none resumes within BACKGROUND_DELAY,
 * the app is in the background and onSessionReset fires; the next resume fires
 * onVisibilityChanged(false), which resumes the same session. The callbacks run on the manager's
 * own thread, since they disconnect and reconnect the session.
 */
public class SessionManager {
	/**
	 * Long enough for one screen to pause and the next to resume.
	 */
	public static final long BACKGROUND_DELAY = 2000L;

	public static class Events {
		/**
		 * Callbacks are called in the order they were added, and a callback added twice is called
		 * twice.
		 */
		private final List<SessionCallback> callbacks = new ArrayList<SessionCallback>();

		public void addCallback(SessionCallback callback) {
			callbacks.add(callback);
		}

		private void fireVisibilityChanged(boolean newSession) {
			for (SessionCallback c : callbacks)
				c.onVisibilityChanged(newSession);
		}

		private void fireSessionReset() {
			for (SessionCallback c : callbacks)
				c.onSessionReset();
		}
	}

	private final Events events = new Events();
	private final Handler handler;
	private int visibleCount;
	private boolean backgroundMode;

	private final Runnable backgroundCheck = new Runnable() {
		public void run() {
			synchronized (SessionManager.this) {
				// Re-checked under the lock, since a resume may arrive just before this delayed
				// run. backgroundMode also stops a second reset if the check was posted twice. The
				// callbacks run after the lock is released.
				if (visibleCount > 0 || backgroundMode)
					return;
				backgroundMode = true;
			}
			events.fireSessionReset();
		}
	};

	private final Runnable returnNotice = new Runnable() {
		public void run() {
			events.fireVisibilityChanged(false);
		}
	};

	public SessionManager() {
		HandlerThread thread = new HandlerThread("SessionManager");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public Events getEvents() {
		return events;
	}

	public synchronized boolean isBackgroundMode() {
		return backgroundMode;
	}

	public synchronized void onActivityResumed() {
		visibleCount++;
		// Example: A pauses at t=0 (count 1 to 0, check due at 2000 ms) and B resumes at 300 ms;
		// removing the check here keeps the app out of background mode.
		handler.removeCallbacks(backgroundCheck);
		if (backgroundMode) {
			backgroundMode = false;
			handler.post(returnNotice);
		}
	}

	public synchronized void onActivityPaused() {
		// Floors at zero, so a pause with no matching resume is ignored.
		if (visibleCount > 0)
			visibleCount--;
		if (visibleCount == 0)
			handler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
	}
}
