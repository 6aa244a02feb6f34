/*
 * Gives ListActivity screens the same AppContext wiring as BaseActivity: login check on create,
 * session-manager and current-activity updates on pause and resume, and the same translation and
 * UiHelper forwarders. On top of that it manages the list's empty view during loading.
 * setEmptyViewId must run before setLoading for the loading text to appear, since setLoading edits
 * only the empty view recorded there.
 */
package com.zalrilio.ui.util;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.localization.Localizer;

/**
 * BaseActivity for list screens: the same lifecycle and services, plus the empty view and its
 * loading text.
 */
public abstract class BaseActivity2 extends ListActivity {
	/**
	 * Null when no empty view is set or the set view is not a TextView.
	 */
	private TextView emptyView;
	/**
	 * The empty view's text saved when loading began, put back when it ends.
	 */
	private CharSequence emptyText;
	/**
	 * The last state passed to setLoading, so repeated calls with the same state change no text.
	 */
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.redirectIfNotLoggedIn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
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
		getAppContext().getSessionManager().onActivityResumed();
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

	protected String translate(String... params) {
		return localize(params);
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
		UiHelper.showMessage(this, context, title, message, finishOnOk);
	}

	/**
	 * The list shows this view while it has no rows.
	 */
	protected void setEmptyViewId(int id) {
		View v = findViewById(id);
		getListView().setEmptyView(v);
		// A non-TextView empty view is still shown by the list but never gets the loading text.
		emptyView = (v instanceof TextView) ? (TextView) v : null;
	}

	/**
	 * While loading, the layout's progress bar (R.id.progressBar, where it has one) shows and the
	 * empty view reads "Waiting..." instead of its own text.
	 */
	public void setLoading(boolean loading) {
		// Looked up on each call, so layouts without a progress bar just skip this step.
		View progressBar = findViewById(R.id.progressBar);
		if (progressBar != null)
			progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		// The state check keeps text saving to the switch into loading: setLoading(true) twice
		// saves the real text once, and the second call does not overwrite it with "Waiting...".
		if (emptyView != null && loading != this.loading) {
			if (loading) {
				emptyText = emptyView.getText();
				emptyView.setText(Localizer.lookup("Waiting") + "...");
			} else {
				emptyView.setText(emptyText);
			}
		}
		// Recorded even when there is no empty view.
		this.loading = loading;
	}

	/**
	 * The frame that holds the screen's content view.
	 */
	protected View getContentContainer() {
		// The frame with id android.R.id.content, the parent that setContentView puts the layout
		// into.
		return findViewById(android.R.id.content);
	}
}
