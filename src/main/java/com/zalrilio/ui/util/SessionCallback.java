package com.zalrilio.ui.util;

/**
 * Told by SessionManager when the app goes to the background (onSessionReset) and when a screen
 * is visible again (onVisibilityChanged).
 */
public interface SessionCallback {
	public void onVisibilityChanged(boolean visible);

	public void onSessionReset();
}
