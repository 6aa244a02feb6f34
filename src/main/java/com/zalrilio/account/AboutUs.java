/*
 * Shows server-supplied "about us" text in the user's language inside a scrolling, padded text
 * view. getAboutText picks the localized string from ServerConfig, and onCreate builds the view
 * around it; the options menu is suppressed.
 */
package com.zalrilio.account;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.localization.Localizer;
import com.zalrilio.ui.util.UiHelper;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.ServerConfig;

public class AboutUs extends BaseActivity {

	/**
	 * The localized value of "aboutUs" serves as a language key: each of the three known keys
	 * selects the matching ServerConfig text.
	 */
	private static String getAboutText() {
		final ServerConfig serverConfig = ServerConfig.getInstance();
		final String l10nID = Localizer.lookup("aboutUs");
		
		String aboutus = null;
		if ("aboutUs_en".equals(l10nID))
			aboutus = serverConfig.getAboutUsEn();
		else if ("aboutUs_zh_GB".equals(l10nID))
			aboutus = serverConfig.getAboutUsZhGb();
		else if ("aboutUs_zh_TW".equals(l10nID))
			aboutus = serverConfig.getAboutUsZhTw();
		// An unknown key, or a null or empty localized text, falls back to the English text.
		if (aboutus == null || aboutus.length() == 0)
			aboutus = serverConfig.getAboutUsEn();
		
		return aboutus;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView tv = new TextView(this);
		tv.setText(getAboutText());
		tv.setTextColor(getResources().getColor(R.color.labelColor));
		
		// 5 dp is converted to pixels so the padding stays the same physical size on any screen
		// density.
		final int padding = (int)UiHelper.dpToPx((float)5, getResources());
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.setBackgroundResource(R.drawable.background);
		scrollView.setPadding(padding, padding, padding, padding);
		scrollView.addView(tv);
		
		setContentView(scrollView);
	}

	/**
	 * Returning false from both menu callbacks keeps this screen from showing an options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

}
