/*
 * Builds the Positions menu as a preference screen. Each entry opens its screen through an intent
 * built with the parent activity as context. Server configuration controls two parts: Pending
 * Orders appears only when pending orders are not disabled, and Portfolio Summary plus the Limit
 * Orders category appear only when limit orders are enabled.
 */
package com.zalrilio.position;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.zalrilio.AppContext;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GesturePreference;

public class Position extends BasePreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		root.addPreference(createCategory(createTitle("Positions")));
		{
			root.addPreference(new GesturePreference(this,
					createTitle("Open Positions"), new Intent(getParent(),
							OpenPosition.class)));
		}
		{
			root.addPreference(new GesturePreference(this,
					createTitle("Closed Positions"), new Intent(getParent(),
							ClosePosition.class)));
		}
		// When pending orders are disabled, this screen offers no way to reach PendingPosition.
		if( !AppContext.getServerConfig().isPendingDisabled() ) {
			root.addPreference(new GesturePreference(this,
					createTitle("Pending Orders"), new Intent(getParent(),
							PendingPosition.class)));
		}
		// Portfolio Summary and both effective-limit screens share this one switch, so they appear
		// or disappear together.
		if (AppContext.getServerConfig().isLimitOrderEnabled()) {
			{
				root.addPreference(new GesturePreference(this,
						createTitle("Portfolio Summary"), new Intent(getParent(),
								SummaryPosition.class)));
			}
			{
				root.addPreference(createCategory(createTitle("Limit Orders")));
				root.addPreference(new GesturePreference(this,
						createTitle("Effective Limit Open"), new Intent(getParent(),
								LimitOpenPosition.class)));
				root.addPreference(new GesturePreference(this,
						createTitle("Effective Limit Settle"), new Intent(getParent(),
								LimitSettlePosition.class)));
			}
		}
		{
			root.addPreference(createCategory(createTitle("Historical Trading Log")));
			root.addPreference(new GesturePreference(this,
					createTitle("Historical Trading Log"), new Intent(getParent(),
							HistoricalPosition.class)));
		}
		setPreferenceScreen(root);
	}
	
}
