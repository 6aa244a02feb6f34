/*
 * Tab container whose onCreate launches the account menu activity as its first content.
 */
package com.zalrilio.account;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabActivityGroup;

public class AccountGroup extends TabActivityGroup {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		launchActivity(Account.class.getName(), 
				new Intent(this, Account.class));
	}

}
