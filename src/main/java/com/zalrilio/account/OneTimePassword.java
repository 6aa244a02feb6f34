/*
 * Collects a one-time password and checks it on a background task, sending the login code, the
 * secret passed in the intent and the typed password. On status 1 the screen finishes and opens
 * either the multi-client login screen, flagged as coming from login, when the login is active, or
 * the main tabs; other statuses show the reply title in a message. A secret key from the intent is
 * shown with a copy-to-clipboard button, and a help button opens the configured OTP info URL when
 * one is set. Back opens the exit dialog instead of closing.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.UiHelper;

/**
 * Asks for the one-time password after login. When the intent carries "com.zalrilio.sOTPSecret", the
 * key is shown with a copy button. Success moves on to client login or the main tabs.
 */
public class OneTimePassword extends BaseActivity {
    @BindId(R.id.tvSecretKeyTitle)
    private TextView secretKeyTitle;
    @BindId(R.id.tvSecretKey)
    private TextView secretKeyView;
    @BindId(R.id.btnSecretKeyCopy)
    private Button copyButton;
    @BindId(R.id.ibtnHelp)
    private ImageButton helpButton;
    @BindId(R.id.etOneTimePassword)
    private EditText passwordInput;

    private AppContext appContext;
    /**
     * Null or empty when the intent carries no secret; it is passed to the verify call as it is.
     */
    private String secretKey;
    /**
     * Built only when the server config gives a non-empty OTP info URL; when it is null the help
     * button is hidden, so ibtnHelp_onClick is only reachable with an intent.
     */
    private Intent helpIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before inflating or binding views if the app context is not initialized.
        if (!getAppContext().isInitialized())
            return;

        setContentView(R.layout.one_time_password);
        bindViews();
        translateViews(R.id.tvOneTimePasswordTitle, R.id.tvSecretKeyTitle, R.id.btnSecretKeyCopy, R.id.btnSubmit);

        passwordInput.setHint(Localizer.lookup("One-time Password"));

        appContext = getAppContext();

        Intent intent = getIntent();
        secretKey = intent.getStringExtra("com.zalrilio.sOTPSecret");

        String url = ServerConfig.getInstance().getOtpInfoUrl();

        if (url != null && url.length() > 0){
            Uri uri = Uri.parse(url);
            helpIntent = new Intent(Intent.ACTION_VIEW, uri);
        }

        updateSecretKeyView();
    }

    private void updateSecretKeyView() {
        // Title, key and copy button are hidden together, so no copy button is offered without a
        // key.
        if (secretKey == null || TextUtils.isEmpty(secretKey)){
            secretKeyTitle.setVisibility(View.GONE);
            secretKeyView.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        } else
            secretKeyView.setText(secretKey);

        if (helpIntent == null)
            helpButton.setVisibility(View.GONE);
    }

    private class OtpVerifyTask extends ProgressTask {
        private final Context context;
        private final String password;
        private Throwable error;

        public OtpVerifyTask(Context context, String password) {
            this.context = context;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            showProgress(context, Localizer.lookup("Verifying"), null, null);
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            try {
                return appContext.getSession().verifyOneTimePassword(
                        appContext.getLoginInfo().getCode(), secretKey, password);
            }
            catch (Throwable ex) {
                // The exception is kept and null returned, so onPostExecute shows the error and
                // goes no further.
                error = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(StatusResult result) {
            dismissProgress();

            // An exception is logged and shown to the user; result is then null.
            if (error != null) {
                Log.e(OneTimePassword.class.getSimpleName(), "Error in OneTimePasswordTask", error);
                showError(error, context);
            }

            if (result == null)
                return;

            // Any status other than 1 shows the reply's title, looked up through Localizer, in a
            // dialog that Back can dismiss because no listener is passed.
            boolean isSuccess = (result.getStatus() == 1);
            if (isSuccess)
                goToNextScreen();
            else
                showMessage(Localizer.lookup("OTP Authentication"),
                        Localizer.lookup(result.getTitle()), null);
        }
    }

    private void showMessage(CharSequence title,
                             CharSequence message,
                             DialogInterface.OnClickListener listener) {
        // The dialog is cancelable only when no click listener is given, so a message whose OK
        // handler must run cannot be dismissed with Back.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(listener == null)
                .setNeutralButton(Localizer.lookup("OK"), listener)
                .show();
    }

    public void goToNextScreen() {
        // finish runs first so this screen leaves the back stack; the next screen is still started
        // after it.
        finish();

        Intent intent;
        if (appContext.getLoginInfo().getActive()) {
            intent = new Intent(this, LoginMultipleClient.class);
            // This flag makes LoginMultipleClient treat itself as standalone: Back asks to exit
            // and Continue goes on to the main tabs.
            intent.putExtra("com.zalrilio.bFromLogin", true);
        }
        else
            intent = new Intent(this, TabMain.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Dialog id 0 maps to the exit dialog in onCreateDialog.
        showDialog(0);
    }

    /*
    Controls Listeners
     */

    public void btnSecretKeyCopy_onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the shown key text, which updateSecretKeyView set from secretKey; the first
        // argument is only the clip's label.
        ClipData clip = ClipData.newPlainText("A secret key for one-time password generation", secretKeyView.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), Localizer.lookup("Secret key copy success"), Toast.LENGTH_SHORT).show();
    }

    public void btnSubmit_onClick(View view){
        UiHelper.hideKeyboard(this);

        String password = passwordInput.getText().toString();
        // An empty entry shows a prompt instead of calling the server.
        if (password.length() == 0)
            showMessage(Localizer.lookup("OTP Authentication"),
                    Localizer.lookup("Please enter the One-Time Password in your Google Authenticator"), null);
        else {
            new OtpVerifyTask(this, password).execute();
        }
    }

    public void ibtnHelp_onClick(View view){
        startActivity(helpIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id){
            case 0:
                return UiHelper.createExitDialog(this);

            default:
                return super.onCreateDialog(id);
        }
    }
}
