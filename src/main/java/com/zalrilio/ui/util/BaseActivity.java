/*
 * Base class for plain Activity screens that ties each one to the shared AppContext. Creating a
 * screen runs the login check. On pause and resume the screen tells the session manager and keeps
 * AppContext's current activity in step. The other methods forward to AppContext for translation
 * and to UiHelper for view work. Only a top-level screen (no parent) changes the current activity;
 * a screen hosted in a tab group leaves that to the group.
 */
package com.zalrilio.ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zalrilio.AppContext;

/**
 * Base of the plain screens: the login check and session-manager calls of BaseTabActivity, plus
 * one method per shared service (translation, view binding, label translation, click routing,
 * message dialog).
 */
public abstract class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.redirectIfNotLoggedIn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The session manager hears of the pause before the current activity is cleared.
		getAppContext().getSessionManager().onActivityPaused();
		// A screen inside a tab group leaves the current activity (TabMain) in place.
		if (getParent() == null)
			getAppContext().setCurrentActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A top-level screen over TabMain (an order result) leaves TabMain the current activity.
		if (getParent() == null)
			getAppContext().setCurrentActivity(TabActivityGroup.currentActivityFor(this));
		// The current activity is set before the session manager hears of the resume, so whatever
		// it does then sees this screen's activity.
		getAppContext().getSessionManager().onActivityResumed();
	}

	protected AppContext getAppContext() {
		// The cast holds only when the manifest declares AppContext as the application class;
		// otherwise it throws ClassCastException.
		return (AppContext) getApplicationContext();
	}

	/**
	 * The key followed by up to four placeholder values.
	 */
	protected String localize(String... params) {
		return getAppContext().translate(params);
	}

	/**
	 * Alias of localize with the same key-then-values arguments.
	 */
	protected String translate(String... params) {
		return localize(params);
	}

	/**
	 * Single-key form of localize, with no placeholder values.
	 */
	protected String getLocalizedText(String key) {
		return localize(key);
	}

	/**
	 * Fills the @BindId fields from the content view.
	 */
	protected void bindViews() {
		UiHelper.injectViews(this, getWindow().getDecorView());
	}

	/**
	 * Translates the text and hint of each view, which hold translation keys.
	 */
	protected void translateViews(int... ids) {
		UiHelper.translateViewsById(getWindow().getDecorView(), ids);
	}

	/**
	 * Routes a click on each view to the public method <entry name>_onClick(View).
	 */
	protected void bindClickHandlers(int... ids) {
		UiHelper.bindClickHandlers(this, ids);
	}

	/**
	 * An OK dialog; with finishOnOk this screen closes when OK is pressed.
	 */
	public void showMessage(Context context, String title, String message, boolean finishOnOk) {
		// this is passed as the screen to finish on OK; context is passed separately for the
		// dialog.
		UiHelper.showMessage(this, context, title, message, finishOnOk);
	}
}
