/*
 * A JUnit entry point that starts the app once, as a device launch would, and prints the first
 * screen's class and visible texts, so the start can be inspected without a device.
 */
package com.zalrilio;

import android.app.Activity;

import com.zalrilio.account.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host (not a test; the ordinary test run leaves it out): starts the
 * stand-ins unless they already run, creates the launcher Main as the Android host would, runs
 * the main looper and the app's background work until the screen Main opens is showing, and
 * prints that screen's class and texts. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Activity screen = AppTestSupport.startMain(Login.class, true);
		// An extra 500 ms lets work posted after the screen appeared run before the texts are
		// read.
		AppTestSupport.settle(500);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : AppTestSupport.texts(screen.getWindow().getDecorView()))
			System.out.println("  " + text);
	}
}
