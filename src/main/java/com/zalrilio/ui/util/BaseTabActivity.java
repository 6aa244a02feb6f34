/*
 * Base for tab screens. On creation it passes itself to UiHelper.redirectIfNotLoggedIn. While
 * resumed it is the application's current activity, and the session manager hears of each pause
 * and resume. The Search key is ignored.
 */
package com.zalrilio.ui.util;

import android.app.TabActivity;
import android.os.Bundle;

import com.zalrilio.AppContext;

public abstract class BaseTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.redirectIfNotLoggedIn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getAppContext().getSessionManager().onActivityPaused();
		getAppContext().setCurrentActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAppContext().setCurrentActivity(this);
		getAppContext().getSessionManager().onActivityResumed();
	}

	/**
	 * Blocks Search button.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	protected AppContext getAppContext() {
		// The cast only holds when the application object is an AppContext; otherwise
		// ClassCastException is thrown.
		return (AppContext) getApplicationContext();
	}

	protected String getLocalizedText(String key) {
		return getAppContext().translate(key);
	}

}
