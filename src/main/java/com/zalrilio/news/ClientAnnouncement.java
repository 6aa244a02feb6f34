/*
 * Displays an announcement's HTML in a WebView, with relative links resolved against the session's
 * base URL. The static cachedHtml is the hand-off: when a caller has already set it, the
 * announcement id comes from the intent and the read checkbox is offered; otherwise the page is
 * fetched with CheckAndShowAnnouncementTask and the checkbox is hidden. onPause records the id as
 * read only in the first case, and onStop clears cachedHtml so the next launch starts over.
 */
package com.zalrilio.news;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.Preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientAnnouncement extends BaseActivity {
	@BindId(R.id.wvAnnouncement)
	private WebView webView;
	@BindId(R.id.ckbRead)
	private CheckBox readCheckBox;
	private boolean fromIntent;
	private AppContext appContext;
	/**
	 * Static, so it is shared by every instance and must be set before the activity starts for the
	 * intent path to be taken.
	 */
	public static String cachedHtml;
	private String announcementId;

	/**
	 * Inserts a base tag right after the opening head tag, else after the opening html tag, else
	 * at the very start; e.g. <html><head><title> becomes <html><head><base href=... /><title>.
	 */
	private String injectBaseHref(String html, String href) {
		String baseTag = "<base href=\"" + href + "\" />";
		Pattern htmlOpenTagPattern = Pattern.compile("<html[^\\>]*>", Pattern.CASE_INSENSITIVE);
		// Only whitespace is allowed before the closing bracket, so a head tag with attributes
		// does not match and the html branch is used instead.
		Pattern headOpenTagPattern = Pattern.compile("<head\\s*>", Pattern.CASE_INSENSITIVE);
		Matcher tagMatcher;
		if ((tagMatcher = headOpenTagPattern.matcher(html)).find()) {
			html = tagMatcher.replaceFirst(tagMatcher.group() + baseTag);
		} else if ((tagMatcher = htmlOpenTagPattern.matcher(html)).find()) {
			html = tagMatcher.replaceFirst(tagMatcher.group() + baseTag);
		} else {
			html = baseTag + html;
		}
		return html;
	}

	public void btnClose_onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_announcement);
		bindViews();
		bindClickHandlers(R.id.ckbRead, R.id.btnClose);

		appContext = getAppContext();

		if (cachedHtml == null) {
			fromIntent = false;
			readCheckBox.setVisibility(View.GONE);
			new CheckAndShowAnnouncementTask(ClientAnnouncement.this, appContext) {
				@Override
				protected void onPostExecute(String result) {
					if (result == null) return;

					// The id is read from the task once it has fetched the page.
					announcementId = getAnnouncementId();

					cachedHtml = injectBaseHref(result, appContext.getSession().getBaseUrl());
					webView.loadDataWithBaseURL(appContext.getSession().getBaseUrl(), cachedHtml, "text/html", "UTF-8", null);
				}
			}.execute(false);
		}
		else {
			fromIntent = true;
			announcementId = getIntent().getStringExtra("sNewAnnouncementID");

			cachedHtml = injectBaseHref(cachedHtml, appContext.getSession().getBaseUrl());

			webView.loadDataWithBaseURL(appContext.getSession().getBaseUrl(), cachedHtml, "text/html", "UTF-8", null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The id is saved as read only when it is known, the box is ticked and the page came by
		// the intent path, since the checkbox is hidden on the other path.
		if (announcementId == null || !readCheckBox.isChecked() || !fromIntent) return;

		// The key is prefixed with the login code, so each login keeps its own last-read id.
		Preferences.getInstance().putString(appContext.getLoginInfo().getCode() + ".LastAnnouncementID", announcementId);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Clearing the shared HTML makes the next launch without a preset page fetch it again.
		cachedHtml = null;
	}
}
