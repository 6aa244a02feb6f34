/*
 * Base class for menu screens built from preference rows, with the same login check and
 * session-manager and current-activity wiring as BaseActivity. A click on a GesturePreference runs
 * its Runnable or pushes its Intent into the parent TabActivityGroup; every other click gets the
 * default PreferenceActivity handling. createTitle and createCategory build translated titles and
 * section headers for subclasses that assemble the rows.
 */
package com.zalrilio.ui.util;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.zalrilio.AppContext;

/**
 * Menu screens built from GesturePreference rows. A row runs its Runnable, or its Intent is pushed
 * into the parent tab group so the screen opens inside the tab.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.redirectIfNotLoggedIn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getAppContext().getSessionManager().onActivityPaused();
		if (getParent() == null)
			getAppContext().setCurrentActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A top-level screen over TabMain (an order result) leaves TabMain the current activity.
		if (getParent() == null)
			getAppContext().setCurrentActivity(TabActivityGroup.currentActivityFor(this));
		getAppContext().getSessionManager().onActivityResumed();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// A Runnable takes precedence; the Intent is used only when the row has no action.
		if (preference instanceof GesturePreference) {
			GesturePreference pref = (GesturePreference) preference;
			if (pref.getAction() != null) {
				// Called from the click on the UI thread, runOnUiThread runs the action at once
				// rather than queueing it.
				runOnUiThread(pref.getAction());
				return true;
			} else if (pref.getIntent() != null) {
				((TabActivityGroup) getParent()).pushActivity(pref.getIntent());
				return true;
			}
		}
		// Non-gesture rows, and gesture rows with neither an action nor an intent, fall through
		// here.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	protected AppContext getAppContext() {
		return (AppContext) getApplicationContext();
	}

	/**
	 * The key followed by up to four placeholder values.
	 */
	protected String localize(String... params) {
		return getAppContext().translate(params);
	}

	/**
	 * Translates one key with no placeholder values.
	 */
	protected String createTitle(String key) {
		return localize(key);
	}

	/**
	 * A section header row with the given title.
	 */
	protected Preference createCategory(String title) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		return category;
	}
}
