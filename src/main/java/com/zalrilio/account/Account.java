/*
 * Builds the account menu as a preference screen whose entries open other account screens or run
 * actions through managed dialogs. Dialog 0 confirms a forced reconnect; dialog 1 lists the user's
 * other accounts in a single-choice list. The switch dialog, switchClickListener and switchAccount
 * share selectedPosition, the parallel accountIds/accountLabels lists, and the adapter and list
 * view. Those views are created only when dialog 1 is first built, so switchAccount relies on that
 * dialog having been shown before it runs. After a successful switch the list is rebuilt from the
 * session's refreshed pending list.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrilio.AppContext;
import com.zalrilio.client.ClientSession;
import com.zalrilio.localization.Localizer;
import com.zalrilio.news.ClientAnnouncement;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GesturePreference;
import com.zalrilio.ui.util.ServerConfig;

import java.util.ArrayList;

public class Account extends BasePreferenceActivity {

	private ClientSession accountRecord;
	private ArrayList<String> allAccounts;
	private GesturePreference switchPreference;

	/**
	 * Index into accountIds (and the matching accountLabels entry) chosen in the switch dialog; -1
	 * means nothing is selected yet.
	 */
	private int selectedPosition = -1;
	/**
	 * accountIds and accountLabels are parallel: position i of the list view shows
	 * accountLabels[i] and switches to accountIds[i].
	 */
	private ArrayList<String> accountIds = new ArrayList<String>();
	private ArrayList<String> accountLabels = new ArrayList<String>();
	private ArrayAdapter<String> accountAdapter;
	private ListView accountListView;

	/**
	 * Positive button of the switch dialog: with no row tapped it shows an error instead of
	 * switching.
	 */
	protected DialogInterface.OnClickListener switchClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(selectedPosition == -1) {
				getAppContext().signalError();
				new AlertDialog.Builder(getParent())
					.setMessage(Localizer.lookup("NO_ACCOUNT_TYPE_SELECTION"))
					.setTitle(Localizer.lookup("Error"))
					.setNeutralButton(Localizer.lookup("OK"), null)
					.show();
			} else {
				switchAccount();
			}
		}
	};

	/**
	 * The secondary accounts will be stored in accountIds, and their display
	 * name in accountLabels.
	 */
	private void buildAccountList() {
		// Skips the entry equal to the current client name and appends the rest, so callers must
		// clear the lists first or entries are duplicated.
		for (int i = 0; i < allAccounts.size(); i++) {
			if (!allAccounts.get(i).equals(accountRecord.getClientName())) {
				accountIds.add(allAccounts.get(i));
				accountLabels.add(localize(allAccounts.get(i)));
			}
		}
	}

	private void switchAccount() {
		// The chosen position is turned into an account id through the parallel accountIds list.
		new SwitchAccountTask(getParent(), getAppContext(), accountIds.get(selectedPosition), true) {
			@Override
			protected void onPostExecute(StatusResult result) {
				super.onPostExecute(result);
				// A null result leaves the list and the current selection unchanged.
				if (result == null) return;

				accountListView.clearChoices();
				// The current client has changed, so the list is read again from the session and
				// rebuilt without the new current account.
				allAccounts = new ArrayList<String>(accountRecord.getPendingList());
				if (AppContext.getServerConfig().isForexBranchHidden())
					allAccounts.remove("Forex");
				// Both the ids and the adapter are emptied before buildAccountList appends the
				// fresh entries.
				accountIds.clear();
				accountAdapter.clear();
				buildAccountList();
				accountAdapter.notifyDataSetChanged();
				// Clearing the selection makes a later Switch press without a new tap show the
				// error dialog.
				selectedPosition = -1;
			}
		}.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		accountRecord = getAppContext().getSession().getUser();
		allAccounts = new ArrayList<String>(accountRecord.getPendingList());

		// remove("Forex") deletes the first matching entry and does nothing if there is none.
		if (AppContext.getServerConfig().isForexBranchHidden())
			allAccounts.remove("Forex");
		
		PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(this);
		{
			prefScreen.addPreference(createCategory(localize("Account Menu")));
			prefScreen.addPreference(new GesturePreference(this,
					localize("Client Account"), new Intent(getParent(), ClientAccount.class)));
			prefScreen.addPreference(new GesturePreference(this,
					localize("Change Password or Service Pin"),
					new Intent(getParent(), ChangePassword.class)
						.putExtra("com.zalrilio.bForceChangePassword", false)));
			
			// Login and logout of further clients are offered only when the login info reports
			// active.
			if(getAppContext().getLoginInfo().getActive()) {
				prefScreen.addPreference(new GesturePreference(this,
						localize("Login Client"),
						new Intent(getParent(), LoginMultipleClient.class)
						.putExtra("com.zalrilio.bFromLogin", false)));
				
				prefScreen.addPreference(new GesturePreference(this,
							localize("Logout Client"),
							new Intent(getParent(), LogoutMultipleClient.class)));
			}
			// The switch entry appears only when more than one account remains after the Forex
			// filter.
			if (allAccounts.size() > 1) {
				switchPreference = new GesturePreference(this, 
						localize("Switch Account"), new Runnable() {
					@Override
					public void run() {
						// showDialog caches the dialog from onCreateDialog, so the account list is
						// built once here and later refreshed by switchAccount.
						showDialog(1);
					}
				});
				prefScreen.addPreference(switchPreference);
			}
			prefScreen.addPreference(new GesturePreference(this,
					localize("Force Reconnect"), new Runnable() {
				@Override
				public void run() {
					showDialog(0);
				}
			}));
			// The announcement entry is added only when the first configured announcement host
			// string is non-empty.
			if (ServerConfig.getInstance().getAnnouncementHosts()[0][0].length() > 0) {
				prefScreen.addPreference(new GesturePreference(this,
						localize("Announcement"), new Intent(getParent(), ClientAnnouncement.class)));
			}
		}
		setPreferenceScreen(prefScreen);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are built on the parent, the group activity that hosts this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());

		switch(id) {
		case 0:
			builder.setMessage(localize("Force Reconnect") + "?");
			builder.setTitle(localize("Account"));
			builder.setPositiveButton(localize("OK"), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ForceReconnectTask(getParent(), getAppContext().getSession()).execute();
				}
			});
			builder.setNegativeButton(localize("Cancel"), null);
			break;
		case 1:
			// The adapter, list view and item listener are created here, the first time dialog 1
			// is requested.
			buildAccountList();
			accountAdapter = new ArrayAdapter<String> (this, 
					android.R.layout.simple_list_item_single_choice,
					android.R.id.text1, accountLabels);
			accountListView = new ListView(this);
			accountListView.setAdapter(accountAdapter);
			// Tapping a row only records its position; nothing happens until the Switch button is
			// pressed.
			accountListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectedPosition = position;
				}
			});
			
			builder.setTitle(localize("Switch Account"));
			builder.setPositiveButton(localize("Switch"), switchClickListener);
			builder.setView(accountListView);
			break;
		default:
			return super.onCreateDialog(id);
		}

		return builder.create();
	}
}
