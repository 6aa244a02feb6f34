/*
 * A singleton over one private SharedPreferences file named "Preferences". init must run before
 * any get or put, since prefs is null until then; only reset checks for null. Writes go through
 * apply on a fresh editor each time.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, one SharedPreferences file. The instance exists before init(), which
 * AppContext.restart calls; callers keep it in static fields.
 */
public class Preferences {
	private static final Preferences instance = new Preferences();

	private SharedPreferences prefs;

	public static Preferences getInstance() {
		return instance;
	}

	public void init(Context context) {
		prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * Written in the background; reset() waits for it.
	 */
	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void setValue(String key, String value) {
		// Same as putString, with the same background write.
		putString(key, value);
	}

	/**
	 * Run at logout and when the app goes to the background: flushes pending writes to disk.
	 * Nothing is removed, so sLoginID, sLangCode and sChannel stay for Login's next start.
	 */
	public void reset() {
		if (prefs != null)
			prefs.edit().commit();
	}
}
