/*
 * A listener pair that SessionManager's Events calls on the manager's handler thread, not the UI
 * thread.
 */
package com.zalrilio.ui.util;

/**
 * Told by SessionManager when the app goes to the background (onSessionReset) and when a screen
 * is visible again (onVisibilityChanged(false): the suspended session resumes as the same
 * session, as ForceReconnectTask does).
 */
public interface SessionCallback {
	public void onVisibilityChanged(boolean newSession);

	public void onSessionReset();
}
