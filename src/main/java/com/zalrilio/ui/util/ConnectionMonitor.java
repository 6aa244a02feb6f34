/*
 * Reacts to a session-override event by logging the user out and reopening Login, which receives
 * the "overrided" flag. The work is posted to the main thread, and where Login starts from depends
 * on whether AppContext has a current activity.
 */
package com.zalrilio.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrilio.AppContext;
import com.zalrilio.account.Login;
import com.zalrilio.session.SessionListener;

/**
 * Watches the trade session. When the login is taken over elsewhere, the user is logged out and
 * Login opens with the "overrided" extra, which shows the override message.
 */
public class ConnectionMonitor extends SessionListener {
	private final AppContext appContext;

	public ConnectionMonitor(AppContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public void onOverridden() {
		// Posting to the main looper makes the logout and activity changes run on the UI thread,
		// whichever thread delivers onOverridden.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				appContext.logout();
				Intent intent = new Intent(appContext, Login.class).putExtra("overrided", true);
				Activity activity = appContext.getCurrentActivity();
				if (activity != null) {
					// Finishing first and then starting Login from the same activity lets Login
					// replace the screen the user was on.
					activity.finish();
					activity.startActivity(intent);
				} else {
					// Starting an activity from a non-Activity context requires
					// FLAG_ACTIVITY_NEW_TASK.
					appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		});
	}
}
