/*
 * Registers Robolectric shadows so tab groups run on the framework's own TabHost, TabSpec,
 * TabActivity, ActivityGroup and LocalActivityManager code. Host and Spec intercept nothing, and
 * NoSdkSandbox answers false to the sandbox-activity check. Act changes three Activity behaviours:
 * it reads the parent straight from Activity's mParent field, sends a child's finish() to its
 * parent's finishFromChild, and, after the real onConfigurationChanged runs, hands the change down
 * the LocalActivityManager tree starting only from the top-level screen. Tabs and Group extend Act
 * so that TabActivity and ActivityGroup behave the same way.
 */
package com.zalrilio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host (robolectric.properties): Robolectric's own stand-ins for tabs are replaced by
 * shadows that intercept nothing, so the framework's TabHost, TabActivity, ActivityGroup and
 * LocalActivityManager run the app's tab groups; a child screen's getParent() is its group.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** Activities here are never SDK-sandbox activities (the check needs a package service). */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		/**
		 * Always false, so every intent started here is handled as an ordinary activity.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * getParent() answers the parent LocalActivityManager attached, and a child's finish() goes to
	 * its parent's finishFromChild, as the framework's Activity does.
	 */
	@Implements(Activity.class)
	public static class Act extends ShadowActivity {
		/**
		 * The Activity this shadow belongs to; every override reads from or calls through it.
		 */
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected Activity getParent() {
			try {
				// Reads the field LocalActivityManager fills when it starts a child, so callers
				// see the group that hosts the screen; a top-level screen gets null.
				Field f = Activity.class.getDeclaredField("mParent");
				f.setAccessible(true);
				return (Activity) f.get(real);
			} catch (ReflectiveOperationException e) {
				// Rethrown unchecked so getParent keeps the framework's signature.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Android's activity thread hands a configuration change to every running screen whose
		 * manifest entry declares it, the screens the tab groups embed too; Robolectric's
		 * controller tells only its own top-level screen, which passes it on here.
		 */
		@Implementation
		protected void onConfigurationChanged(Configuration config) {
			// The @Direct call runs the framework's own onConfigurationChanged rather than this
			// shadow, so the method does not call itself again.
			reflector(Direct_.class, real).onConfigurationChanged(config);
			// Only the top-level screen starts the walk. Children reached by passOn also come
			// through here, and without this check each child would walk its own subtree a second
			// time.
			if (getParent() == null)
				passOn(real, config);
		}

		/**
		 * Walks depth first over every embedded screen of group, in mActivityArray order; a screen
		 * that is not an ActivityGroup ends that branch.
		 */
		private static void passOn(Activity group, Configuration config) {
			if (!(group instanceof ActivityGroup))
				return;
			Object manager = ((ActivityGroup) group).getLocalActivityManager();
			for (Object record : (List<?>) ReflectionHelpers.getField(manager, "mActivityArray")) {
				Activity child = ReflectionHelpers.getField(record, "activity");
				// Records without an activity are skipped.
				if (child == null)
					continue;
				Configuration current = ReflectionHelpers.getField(child, "mCurrentConfig");
				// Only public fields count; a screen with no current configuration counts as
				// unchanged and is never told.
				int changed = current == null ? 0 : current.diffPublicOnly(config);
				ActivityInfo info = ReflectionHelpers.getField(child, "mActivityInfo");
				// A screen is told only when its manifest configChanges covers every changed bit.
				// For example, if orientation and screen size both changed but only orientation is
				// declared, the screen is not told.
				if (changed != 0 && (info.getRealConfigChanged() & changed) == changed) {
					// The copy is stored first so the next diff starts from this configuration;
					// the same change arriving again then diffs to 0 and is not delivered twice.
					ReflectionHelpers.setField(child, "mCurrentConfig", new Configuration(config));
					child.onConfigurationChanged(config);
				}
				// Recurses whether or not child was told, so the screens of a nested group are
				// checked against their own declarations.
				passOn(child, config);
			}
		}

		@ForType(Activity.class)
		interface Direct_ {
			@Direct
			void onConfigurationChanged(Configuration config);
		}

		@Implementation
		@Override
		protected void finish() {
			// A child's finish goes to its group, which pops it; a top-level screen finishes
			// through ShadowActivity.
			Activity parent = getParent();
			if (parent != null)
				parent.finishFromChild(real);
			else
				super.finish();
		}
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Act {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Act {
	}
}
