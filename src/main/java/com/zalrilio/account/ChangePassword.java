/*
 * Form for changing the login password and the service PIN, each section enabled by its own
 * checkbox. On submit, each checked section is validated locally, then sent to the session through
 * PasswordChangeTask, whose result is awaited before continuing. Both sections append their
 * messages to one StringBuilder, which is shown in a single result dialog. When every checked
 * section succeeded, that dialog's OK button calls proceedAfterChange. The forceChange intent
 * extra locks the checkboxes, shows explanatory labels and changes what OK and Back lead to.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.UiHelper;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.ProgressTask;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePassword extends BaseActivity {

	private AppContext appContext;

	private TextView forceChangeLabel;
	private TextView needChangePinLabel;

	private Button submitButton;

	// Login Password
	private LinearLayout passwordLayout;
	private CheckBox changePasswordCheck;
	private EditText currentPasswordField;
	private EditText newPasswordField;
	private EditText reenterPasswordField;

	// Service Pin
	private LinearLayout pinLayout;
	private CheckBox changePinCheck;
	private EditText currentPinField;
	private EditText newPinField;
	private EditText reenterPinField;

	/**
	 * Set from the intent extra in onCreate; refreshFormState, the dialog context,
	 * proceedAfterChange and onBackPressed all depend on it.
	 */
	private boolean forceChange;

	/**
	 * Returns true only when the server answers status 1; every path adds its outcome text to err,
	 * except status 12 for the service password, which returns false with no text. Dialogs use
	 * this activity in forced mode and the parent otherwise.
	 */
	private boolean submitPasswordChange(boolean isPassword, String currentValue,
			String newValue, StringBuilder err) {
		final String methodTag = "ChangePassword";
		String msg;
		boolean pwdChanged = false;

		// Starts this section's message on a new line when err already holds text from the other
		// section.
		if(needsNewline(err)) err.append('\n');
		try {
			StatusResult changePasswordResult;
			AsyncTask changePwdTask = 
					new PasswordChangeTask(forceChange ? this : getParent(), isPassword, currentValue, newValue);

			// waits for the task to finish
			changePasswordResult = (StatusResult) changePwdTask.execute(new Void[0]).get(); 
			// doInBackground returns null when the session call throws, so a null result is
			// reported as a plain failure.
			if(changePasswordResult == null) {
				err.append(Localizer.lookup(isPassword ? "Change Password" : "Change Service Password"))
				.append(": ")
				.append(Localizer.lookup("Failed"));
				return pwdChanged;
			}
			switch(changePasswordResult.getStatus()) {
			case 1:
				msg = Localizer.lookup(isPassword ? "Result_Password_Changed" : "Result_Svc_Password_Changed");
				pwdChanged = true;
				break;
			case 10:
				msg = Localizer.lookup(isPassword ? "Err_Invalid_Password" : "Err_Invalid_Svc_Password");
				break;
			case 12:
				// For the service password, status 12 returns false without appending any message
				// after the newline.
				if (!isPassword) return pwdChanged;
				msg = Localizer.lookup("Err_Used_Password");
				break;
			default:
				err.append(Localizer.lookup(isPassword ? "Change Password" : "Change Service Password"))
				.append(": ");
				msg = Localizer.lookup("Failed");
			}
			err.append(msg);
		} catch(Throwable tr) {
			Log.e(methodTag,"Error in changePassword", tr);
			err.append(Localizer.lookup(isPassword ? "Change Password" : "Change Service Password"))
			.append(": ")
			.append(Localizer.lookup("Failed"));
		}
		return pwdChanged;
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, appending exactly one
	 * message to err; true means the values may be submitted.
	 */
	private boolean validatePasswordInput(boolean isPassword, String currentValue,
			String newValue, String reenterValue, StringBuilder err) {
		if(needsNewline(err)) err.append('\n');
		
		final Integer clientPwdMinLen = appContext.getSession().getUser().getClientProfile().getMinPasswordLength();
		// The client profile may give no minimum, in which case the login password needs at least
		// 6 characters.
		int minLen = clientPwdMinLen == null ? 6 : clientPwdMinLen;		
		int svcPwdMinLen = 4;
		int svcPwdMaxLen = 6;
		// Branch settings may override the service password bounds of 4 to 6; a missing or
		// unparsable value keeps the default.
		HashMap m = appContext.getSession().getUser().getBranchSetting().getSettings();
		try {
			Object o = m.get("nClientServicePasswordMinLength");
			if (o != null) svcPwdMinLen = Integer.parseInt(o.toString());
		} catch (NumberFormatException e) {}
		try {
			Object o = m.get("nClientServicePasswordMaxLength");
			if (o != null) svcPwdMaxLen = Integer.parseInt(o.toString());
		} catch (NumberFormatException e) {}


		String titleMsg;
		String curGrdMsg;
		String newGrdMsg;
		String sameGrdMsg;
		String rmtGrdMsg;
		String minLenGrdMsg;
		String lenGrdMsg = "";
		if(isPassword) {
			titleMsg = Localizer.lookup("Change Password");
			curGrdMsg = Localizer.lookup("Err_Invalid_Curr_Password");
			newGrdMsg = Localizer.lookup("Err_Invalid_New_Password");
			sameGrdMsg = Localizer.lookup("Err_Same_As_Old_Password");
			rmtGrdMsg = Localizer.lookup("Err_Unmatch_Password");
			minLenGrdMsg = Localizer.lookup("Err_Min_Length").replace("%1", Integer.toString(minLen));
		} else {
			titleMsg = Localizer.lookup("Change Service Password");
			curGrdMsg = Localizer.lookup("Err_Invalid_Curr_Svc_Password");
			newGrdMsg = Localizer.lookup("Err_Invalid_New_Svc_Password");
			sameGrdMsg = Localizer.lookup("Err_Same_As_Old_Svc_Password");
			rmtGrdMsg = Localizer.lookup("Err_Unmatch_Svc_Password");
			// When min equals max both messages state the exact length, e.g. with both set to 4,
			// "12" and "12345" get the same 4-digit message.
			if (svcPwdMaxLen == svcPwdMinLen) {
				minLenGrdMsg = Localizer.lookup("Err_Svc_Length").replace("%1", Integer.toString(svcPwdMinLen));
				lenGrdMsg = Localizer.lookup("Err_Svc_Length").replace("%1", Integer.toString(svcPwdMaxLen));
			} else {
				minLenGrdMsg = Localizer.lookup("Err_Min_Svc_Length").replace("%1", Integer.toString(svcPwdMinLen));
				// With a real range, a too-long service password gets the generic
				// invalid-new-password message.
				lenGrdMsg = newGrdMsg;
			}
		}
		String nonNumericGrdMsg = Localizer.lookup("Err_Non_Numerical_Svc_Pin");

		// Emptiness, sameness and mismatch are checked for both kinds before any length, digit or
		// complexity rule.
		if(TextUtils.isEmpty(currentValue)) {
			err.append(curGrdMsg);
			return false;
		} else if(TextUtils.isEmpty(newValue)) {
			err.append(newGrdMsg);
			return false;
		} else if(currentValue.equals(newValue)) {
			err.append(sameGrdMsg);
			return false;
		} else if(!newValue.equals(reenterValue)) {
			err.append(rmtGrdMsg);
			return false;
		} else if(isPassword && newValue.length() < minLen) {
			err.append(minLenGrdMsg);
			return false;
		} else if(!isPassword && newValue.length() < svcPwdMinLen) {
			err.append(minLenGrdMsg);
			return false;
		} else if(!isPassword && newValue.length() > svcPwdMaxLen) {
			err.append(lenGrdMsg);
			return false;
		} else if(!isPassword && !isNumeric(newValue)) {
			err.append(nonNumericGrdMsg);
			return false;
		} else if(isPassword && AppContext.getServerConfig().getPasswordComplexityType() != 0) {
			Pattern pattern;
			Matcher matcher;
			if(AppContext.getServerConfig().getPasswordComplexityType() == 1) {
				// Type 1 needs a lowercase letter, an uppercase letter and a digit: "Abc123"
				// passes, "abc123" fails.
				String PASSWORD_PATTERN =
						"^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).+$";
				pattern = Pattern.compile(PASSWORD_PATTERN);
				matcher = pattern.matcher(newValue);
				if(!matcher.matches()) {
					err.append(Localizer.lookup("PasswordComplexity_1"));
					return false;
				}
			} else if(AppContext.getServerConfig().getPasswordComplexityType() == 2) {
				// Does the newValue have at least 2 of the following:
				// digit, uppercase letter, lowercase letter?
				pattern = Pattern.compile("(.*\\d)");
				matcher = pattern.matcher(newValue);
				boolean hasDigit = matcher.find();
				pattern = Pattern.compile("(.*[A-Z])");
				matcher = pattern.matcher(newValue);
				boolean hasUpperCase = matcher.find();
				pattern = Pattern.compile("(.*[a-z])");
				matcher = pattern.matcher(newValue);
				boolean hasLowerCase = matcher.find();
				if( (hasDigit && hasUpperCase) || (hasDigit && hasLowerCase) || (hasUpperCase && hasLowerCase)) {

				} else {
					err.append(Localizer.lookup("PasswordComplexity_2"));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Unchecking and then syncing the section disables its fields and clears their text after a
	 * successful change.
	 */
	private void resetPasswordSection() {
		changePasswordCheck.setChecked(false);
		setChildrenEnabled(changePasswordCheck, passwordLayout);
	}

	private void resetPinSection() {
		changePinCheck.setChecked(false);
		setChildrenEnabled(changePinCheck, pinLayout);
	}

	/**
	 * Works out from the session and login info which sections a forced change must cover, then
	 * sets checkbox state, labels and section visibility.
	 */
	private void refreshFormState() {
		int changePassword = appContext.getSession().getUser().getClientProfile().getType();
		int svcPwdAction = appContext.getLoginInfo().getDecimals();
		boolean bAutoPrompt = appContext.getLoginInfo().getActive();
		// svcPwdAction -1 requires both changes, -3 only the login password, -4 only the service
		// password; the service part also needs profile type 0 and auto prompt off.
		boolean bChangeClientPassword =
				svcPwdAction == -3 || svcPwdAction == -1;
		boolean bChangeSvcPassword =
				(svcPwdAction == -4 || svcPwdAction == -1)
				&& changePassword == 0 && !bAutoPrompt;

		// In forced mode the required sections are pre-checked and the checkboxes locked;
		// otherwise both start unchecked and editable.
		changePasswordCheck.setChecked(forceChange && bChangeClientPassword);
		changePasswordCheck.setEnabled(!forceChange);
		changePasswordCheck.setFocusable(!forceChange);
		changePinCheck.setChecked(forceChange && bChangeSvcPassword);
		changePinCheck.setEnabled(!forceChange);
		changePinCheck.setFocusable(!forceChange);

		String label = null;
		label = bChangeClientPassword ? Localizer.lookup("Msg_First_Change_Password") : null;
		forceChangeLabel.setText(label);
		forceChangeLabel.setVisibility(forceChange && bChangeClientPassword ? View.VISIBLE : View.GONE);

		label = bChangeSvcPassword ? Localizer.lookup("Msg_First_Change_ServicePin") : null;
		needChangePinLabel.setText(label);
		needChangePinLabel.setVisibility(forceChange && bChangeSvcPassword ? View.VISIBLE : View.GONE);

		// Syncing the fields after setting the checkboxes enables exactly the checked sections and
		// clears their text.
		setChildrenEnabled(changePasswordCheck, passwordLayout);
		setChildrenEnabled(changePinCheck, pinLayout);

		//hide service password change if auto prompt is on, change password is 1,
		//or a forced change does not need the service password
		if(bAutoPrompt || changePassword == 1 || (forceChange && !bChangeSvcPassword)){
			changePinCheck.setVisibility(View.GONE);
			pinLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when err has text not already ending in a newline: "Failed" gives true, "" and
	 * "Failed\n" give false.
	 */
	private static boolean needsNewline(CharSequence err) {
		return !TextUtils.isEmpty(err) && err.charAt(err.length() - 1) != '\n';
	}

	/**
	 * Numeric means Integer.parseInt accepts the string, so a leading sign is allowed and values
	 * beyond the int range are rejected.
	 */
	private boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch(Exception e) {
			return false;
		} 

		return true;
	}

	private void showResultDialog(CharSequence title, 
			CharSequence message, DialogInterface.OnClickListener listener) {
		// A dialog with a success listener cannot be cancelled, so it can only be closed with OK,
		// which runs proceedAfterChange.
		new AlertDialog.Builder(forceChange ? this : getParent())
		.setTitle(title)
		.setMessage(message)
		.setCancelable(listener == null)
		.setNeutralButton(Localizer.lookup("OK"), listener)
		.show();
	}

	private void applyLabels() {
		// Login Password labels
		changePasswordCheck.setText(Localizer.lookup("Change Password"));
		currentPasswordField.setHint(Localizer.lookup("Current Password"));
		newPasswordField.setHint(Localizer.lookup("New Password"));
		reenterPasswordField.setHint(Localizer.lookup("Val_ReEnter_New_Password"));

		// Service Pin labels
		changePinCheck.setText(Localizer.lookup("Change Service Password"));
		currentPinField.setHint(Localizer.lookup("Current Service Password"));
		newPinField.setHint(Localizer.lookup("New Service Password"));
		reenterPinField.setHint(Localizer.lookup("Val_ReEnter_New_Svc_Password"));

		// Change button label
		submitButton.setText(Localizer.lookup("Submit"));
	}

	/**
	 * Each child is enabled and clickable only while the checkbox is checked, and its text is
	 * cleared on every call, so toggling a section wipes what was typed.
	 */
	private void setChildrenEnabled(Checkable chb, ViewGroup layout) {
		for(int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setEnabled(chb.isChecked());
			layout.getChildAt(i).setClickable(chb.isChecked());
			((EditText)layout.getChildAt(i)).setText(null);
		}
	}

	/**
	 * After a forced change, routes onward by the two-factor mode extra; a normal change just
	 * closes the screen.
	 */
	public void proceedAfterChange() {
		if(forceChange) {
			Intent intent;
			// Mode 0 goes straight on and mode 1 goes through OneTimePassword with the passed
			// secret; any other mode does nothing.
			switch(getIntent().getIntExtra("com.zalrilio.n2FAMode", 0)) {
			case 0:
				// With active login info the multiple-client login screen is opened; otherwise
				// startOrderInit leads into the main tab screen.
				if(appContext.getLoginInfo().getActive()) {
					finish();
					startActivity(new Intent(this, LoginMultipleClient.class)
							.putExtra("com.zalrilio.bFromLogin", true));
				} else {
					intent = new Intent(this, TabMain.class);
					appContext.getState().startOrderInit(this, intent, true);
				}
				break;
			case 1:
				intent = new Intent(this, OneTimePassword.class)
						.putExtra("com.zalrilio.sOTPSecret", 
								getIntent().getStringExtra("com.zalrilio.sOTPSecret"));
				if(appContext.getLoginInfo().getActive()) {
					finish();
					startActivity(intent);
				} else {
					appContext.getState().startOrderInit(this, intent, true);
				}
				break;
			}
		} else {
			finish();
		}
	}

	public void btnSubmit_onClick(View v) {
		// All six fields are read before any reset, because resetting a section clears its fields.
		final String oldPassword = currentPasswordField.getText().toString();
		final String newPassword = newPasswordField.getText().toString();
		final String reenterPassword = reenterPasswordField.getText().toString();
		final String oldPin = currentPinField.getText().toString();
		final String newPin = newPinField.getText().toString();
		final String reenterPin = reenterPinField.getText().toString();

		UiHelper.hideKeyboard(this);

		final StringBuilder msg = new StringBuilder();
		if(changePasswordCheck.isChecked() || changePinCheck.isChecked()) {
			boolean pwdChanged = false;
			String title;
			DialogInterface.OnClickListener listener = null;

			// Validation runs only for a checked section and submission only after validation
			// passes; the two sections are handled independently.
			if(changePasswordCheck.isChecked() && 
					validatePasswordInput(true, oldPassword, newPassword, reenterPassword, msg)) {
				pwdChanged = submitPasswordChange(true, oldPassword, newPassword, msg);
				if(pwdChanged) {
					resetPasswordSection();
				}
			}

			boolean svcPwdChanged = false;
			if(changePinCheck.isChecked() && 
					validatePasswordInput(false, oldPin, newPin, reenterPin, msg)) {
				svcPwdChanged = submitPasswordChange(false, oldPin, newPin, msg);
				if(svcPwdChanged) {
					resetPinSection();
				}
			}

			// Success needs every checked section to have changed, e.g. password checked and
			// changed with the PIN unchecked passes, while a failed PIN change blocks the
			// listener.
			if((!changePasswordCheck.isChecked() || pwdChanged) 
					&& (!changePinCheck.isChecked() || svcPwdChanged)) {
				title = Localizer.lookup("Change Password");
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEUTRAL:
							proceedAfterChange();
						}
					}
				};
			} else {
				// Both outcomes use the same title; on failure the listener stays null, giving a
				// cancellable dialog that does not proceed.
				title = Localizer.lookup("Change Password");
			}

			showResultDialog(title, msg, listener);
		}
	}

	/**
	 * Toggling a checkbox enables or disables its section and clears its fields.
	 */
	public void chbPassword_onClick(View v) {
		setChildrenEnabled((Checkable)v, passwordLayout);
	}

	public void chbPin_onClick(View v) {
		setChildrenEnabled((Checkable)v, pinLayout);
	}

	@Override
	public void onBackPressed() {
		// A forced change cannot simply be left with Back; the exit dialog is shown instead.
		if(forceChange) {
			showDialog(0);
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an initialized app context the activity stops here with no layout, so none of
		// its fields are set.
		if(!getAppContext().isInitialized()) {
			return;
		}

		setContentView(R.layout.change_password);
		appContext = getAppContext();

		forceChangeLabel = (TextView)findViewById(R.id.tvNeedChangePassword);
		needChangePinLabel = (TextView)findViewById(R.id.tvNeedChangePin);
		submitButton = (Button)findViewById(R.id.btnSubmit);

		// Login Password layout and fields
		passwordLayout = (LinearLayout)findViewById(R.id.lytPassword);
		changePasswordCheck = (CheckBox)findViewById(R.id.chbPassword);
		currentPasswordField = (EditText)findViewById(R.id.etCurrentPassword);
		newPasswordField = (EditText)findViewById(R.id.etNewPassword);
		reenterPasswordField = (EditText)findViewById(R.id.etReEnterPassword);
		// A 20-character limit applies only to the new and re-entered login password fields.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(20);
		
		newPasswordField.setFilters(FilterArray);
		reenterPasswordField.setFilters(FilterArray);
		
		// Service Pin layout and fields
		pinLayout = (LinearLayout)findViewById(R.id.lytPin);
		changePinCheck = (CheckBox)findViewById(R.id.chbPin);
		currentPinField = (EditText)findViewById(R.id.etCurrentPin);
		newPinField = (EditText)findViewById(R.id.etNewPin);
		reenterPinField = (EditText)findViewById(R.id.etReEnterPin);

		// Must be read before refreshFormState, which uses it to pre-check and lock the sections.
		forceChange = getIntent().getBooleanExtra("com.zalrilio.bForceChangePassword", false);

		applyLabels();

		refreshFormState();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 0:
			return UiHelper.createExitDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs the session's change call off the UI thread under a cancellable progress dialog;
	 * btnSubmit_onClick reads the result through get().
	 */
	private class PasswordChangeTask extends ProgressTask {

		private final Context context;
		private final boolean changeClientPassword;
		private final String oldPassword;
		private final String newPassword;
		private Throwable error;

		public PasswordChangeTask(Context context, boolean changeClientPassword, String oldPassword, String newPassword) {
			super();
			this.context = context;
			this.changeClientPassword = changeClientPassword;
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		protected StatusResult doInBackground(Void... params) {
			StatusResult s = null;

			try {
				if(changeClientPassword) {
					s = appContext.getSession().changePassword(oldPassword, newPassword);
				} else {
					s = appContext.getSession().changeServicePassword(oldPassword, newPassword);
				}
			} catch(Throwable tr) {
				// The exception is kept only for logging in onPostExecute; the caller sees a null
				// result.
				error = tr;
			}

			return s;
		}

		@Override
		protected void onPostExecute(StatusResult result) {
			dismissProgress();
			if(error != null) {
				Log.e("ChangePassword", "Error in ChangePasswordTask", error);
			}
		}

		@Override
		protected void onCancelled() {
			dismissProgress();
			Toast.makeText(context, Localizer.lookup("Cancelled"), 
					Toast.LENGTH_SHORT).show();
		}


		@Override
		protected void onPreExecute() {
			// Cancelling the progress dialog cancels the task, which makes the caller's get()
			// throw and the change count as failed.
			showProgress(context, Localizer.lookup("Change Password"), null, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					PasswordChangeTask.this.cancel(true);
				}
			});
		}
	}
}
