/*
 * Adapts the app's AppLogger interface to Android logcat under the single tag "TradeSession". The
 * AppLogger levels fold onto logcat's priorities.
 */
package com.zalrilio.ui.util;

import android.util.Log;

import com.zalrilio.trade.listener.AppLogger;

/**
 * The session's log, written to android.util.Log.
 */
public class StatusListener implements AppLogger {
	private static final String TAG = "TradeSession";

	public void logError(String logMessage, Throwable exception) {
		Log.e(TAG, logMessage, exception);
	}

	public void logInfo(String logMessage) {
		Log.i(TAG, logMessage);
	}

	public boolean isDebugEnabled() {
		// True only when the tag's loggable level admits DEBUG.
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public void logWarning(String logMessage, Throwable exception) {
		Log.w(TAG, logMessage, exception);
	}

	public void logDebug(String logMessage) {
		Log.d(TAG, logMessage);
	}

	public void logException(String logMessage, Throwable exception) {
		// Same priority as logError and logSevere; the three differ only in name.
		Log.e(TAG, logMessage, exception);
	}

	public void logSevere(String logMessage, Throwable exception) {
		Log.e(TAG, logMessage, exception);
	}

	public void logCritical(String logMessage, Throwable exception) {
		// Log.wtf is logcat's highest report, and how it is handled depends on the device's
		// settings.
		Log.wtf(TAG, logMessage, exception);
	}

	public void logNotice(String logMessage) {
		Log.i(TAG, logMessage);
	}

	public void logVerbose(String logMessage) {
		Log.v(TAG, logMessage);
	}

	public void logTrace(String logMessage) {
		Log.v(TAG, logMessage);
	}
}
