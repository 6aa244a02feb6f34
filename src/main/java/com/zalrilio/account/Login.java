/*
 * Login screen that collects a user code, password, language and server channel, then signs in on
 * a background task. Choosing a language switches the translator and relabels the screen, and
 * choosing a channel updates the announcement button and remembers its index. On Login the input
 * is checked, any earlier login is logged out and the selected channel's hosts and ports build a
 * fresh TradeFacade session. LoginTask then reconnects and logs in on that session. Its status
 * picks the next screen (password change, one-time password, account selection or main tabs) or a
 * message, and preferences are saved only on statuses 1 and 2.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.client.ClientSession;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.news.Announcement;
import com.zalrilio.quote.QuoteOnly;
import com.zalrilio.trade.LoginSession;
import com.zalrilio.trade.LoginInfo;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TradeStatusMessages;
import com.zalrilio.ui.util.UiHelper;

import java.util.Arrays;

public class Login extends BaseActivity {
    private AppContext appContext;

    /**
     * Dialog id handled by onCreateDialog. It is shown when the launching intent carries the
     * "overrided" flag.
     */
    private static final int DIALOG_OVERRIDE_INVALID = 0;
    
    private EditText loginID;  
    private EditText etPassword;
    private TextView lbLoginID;
    private TextView lbPassword; 
    private TextView lbLanguage;
    private TextView lbChannel;
    private TextView lbRegister;
    private TextView lbForgotPwd;
    private Spinner spLanguage;
    private Spinner spChannel;
    private CheckBox chbOverride;
    private Button btLogin;
    private Button btQuote;
    private Button btAnnouncement;
    private Button btAboutUs;
    private String[] langCodes;
    private String[] channelNames;

    /**
     * Last selected channel index. populateChannels(null) restores it after a language change
     * refills the spinner, and the channel listener keeps it current.
     */
    private int lastChInx; 

    /**
     * Both static finals are read once when the class is initialized, so they keep the objects
     * AppContext returned at that moment.
     */
    private static final Preferences prefs = AppContext.getPreferences();
    private static final ServerConfig settings = AppContext.getServerConfig();  

    //***** This is to control the visibility of Announcement button *****
    private void updateAnnouncementVisibility() {
        //Get host/port of selected channel
        String[] hostPort = settings.getAnnouncementHosts()[spChannel.getSelectedItemPosition()];
        //If host is empty, hide announcement button
        btAnnouncement.setVisibility(!hostPort[0].equals("") ? View.VISIBLE : View.GONE);
    }
    
    /**
     * TextUtils.isEmpty treats null and "" alike, so the Quote Only button is shown only when a
     * non-empty URL is configured.
     */
    private void updateQuoteVisibility() {
        btQuote.setVisibility(!TextUtils.isEmpty(settings.getQuoteOnlyUrl()) ? View.VISIBLE : View.GONE);
    }
    
    //***** Assign focus change listener to Login ID and Password *****
    private void setupListeners() {
        // One listener serves both fields by switching on the view id. Any other view returns
        // before label is used, so label is never null at setSelected.
        View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView label = null;
                switch (v.getId()) {
                    case R.id.etLoginID:
                        label = lbLoginID;
                        break;
                    case R.id.etPassword:
                        label = lbPassword;
                        break;
                    default:
                        return;
                }
                
                //Mark the label of the focused field as selected
                label.setSelected(hasFocus);
            }   
        };

        //Select the Login ID label first
        lbLoginID.setSelected(true);
        loginID.setOnFocusChangeListener(onFocusChange);
        etPassword.setOnFocusChangeListener(onFocusChange);

        // A hardware Enter key arrives as IME_NULL with a key event. Testing actionId first means
        // event is only read in that case. Returning false leaves the default editor handling in
        // place.
        etPassword
            .setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((actionId == EditorInfo.IME_NULL) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        btnLogin_onClick(v);
                    }
                    return false;
                }
            });
    }

    /**
     * Every server table in settings is indexed by channel position, so sch selects one row from
     * each. When switching is enabled for the channel, two named configs are also registered on
     * the new session's ClientSession. The primary servers go under switchServers[0] and the
     * switch servers under switchServers[1], and each is added only if its key is not already
     * present.
     */
    private void applyChannelSettings() {
        //Get selected channel
        int sch = spChannel.getSelectedItemPosition();
        //Set channel
        settings.setSelectedChannel(sch);
        
        String[] asHost = settings.getAsHosts()[sch];
        int[] asPortFrom= settings.getAsFromPorts()[sch];
        int[] asPortTo = settings.getAsToPorts()[sch];
        boolean[] asSSL = settings.getAsSslEnabled()[sch];
        String[] msHost = settings.getMsHosts()[sch];
        int[] msPortFrom= settings.getMsFromPorts()[sch];
        int[] msPortTo = settings.getMsToPorts()[sch];
        String[] anonHost = settings.getAnnouncementHosts()[sch];
        String[] qsHost = settings.getQsHosts()[sch];
        int[] qsPortFrom= settings.getQsFromPorts()[sch];
        int[] qsPortTo = settings.getQsToPorts()[sch];

        // The TradeFacade gets the AS, QS and announcement hosts. The MS hosts and ports are used
        // only in the ClientConfig entries below.
        TradeFacade serverBF = new TradeFacade(asHost, asPortFrom, asPortTo, asSSL, qsHost, qsPortFrom, qsPortTo, anonHost);
        // Replaces the session that LoginTask later reconnects and logs in on, so this must run
        // before the task starts.
        appContext.setSession(serverBF);

        if (settings.getChannelSwitchEnabled()[sch]) {
            String[] switchServers = settings.getSwitchServers()[sch];

            String[] as = settings.getSwitchASHosts()[sch];
            int[] as_pfr= settings.getSwitchASFromPorts()[sch];
            int[] as_pswit= settings.getSwitchASToPorts()[sch];
            boolean[] as_ssl = settings.getSwitchSslEnabled()[sch];
            String[] ms = settings.getSwitchMSHosts()[sch];
            int[] ms_pfr = settings.getSwitchMSFromPorts()[sch];
            int[] ms_pto = settings.getSwitchMSToPorts()[sch];
            String[] anon = settings.getSwitchAnnouncementHosts()[sch];
            String[] qs = settings.getSwitchQSHosts()[sch];
            int[] qs_pfr = settings.getSwitchQSFromPorts()[sch];
            int[] qs_pto = settings.getSwitchQSToPorts()[sch];

            ClientSession session = appContext.getSession().getUser();
            if (!session.getSettingsMap().containsKey(switchServers[0])) {
                ClientSession.ClientConfig oldSettings = new ClientSession.ClientConfig(asHost, asPortFrom, asPortTo, asSSL, msHost, msPortFrom, msPortTo, anonHost, qsHost, qsPortFrom, qsPortTo);
                session.registerSettings(switchServers[0], oldSettings);
            }

            if (!session.getSettingsMap().containsKey(switchServers[1])) {
                ClientSession.ClientConfig switchedSettings = new ClientSession.ClientConfig(as, as_pfr, as_pswit, as_ssl, ms, ms_pfr, ms_pto, anon, qs, qs_pfr, qs_pto);
                session.registerSettings(switchServers[1], switchedSettings);
            }
        }
    }

    /**
     * The same three keys are read back in onCreate to refill the login ID, language and channel.
     */
    private void saveLoginPreferences(String loginID, String langCode, String channel) {
        prefs.putString("sLoginID", loginID);
        prefs.putString("sLangCode", langCode);
        prefs.putString("sChannel", channel);
    }

    //***** Refresh all items shown on the screen according to the language selected *****
    private void refreshLabels() {
        // Partner builds label the first field "User code" instead of "Login ID".
        if (AppContext.isPrimaryPartner()||AppContext.isSecondaryPartner()) {
            lbLoginID.setText(Localizer.lookup("User code"));
        } else {
            lbLoginID.setText(Localizer.lookup("Login ID"));
        }
        
        lbPassword.setText(Localizer.lookup("Password"));
        lbLanguage.setText(Localizer.lookup("Language"));
        lbChannel.setText(Localizer.lookup("Server"));

        // Builds an HTML link. With the LinkMovementMethod set in onCreate, tapping it opens the
        // register URL.
        lbRegister.setText(Html.fromHtml("<a href=\""+ settings.getRegisterUrl() +"\">"+ Localizer.lookup("Register") +"</a>"));
        // The translator's current language is added as a lang query parameter, so the
        // forgot-password page follows the language chosen on this screen.
        lbForgotPwd.setText(Html.fromHtml("<a href=\""+ settings.getForgotPwdWebsite() +"?lang="+appContext.getTranslator().getLanguage()+"\">"+ Localizer.lookup("Forgot Password?") +"</a>"));
                
        chbOverride.setText(Localizer.lookup("Override"));
        btLogin.setText(Localizer.lookup("Login"));
        btQuote.setText(Localizer.lookup("Quote Only"));
        btAnnouncement.setText(Localizer.lookup("What's New"));
        spLanguage.setPrompt(Localizer.lookup("Language"));
        spChannel.setPrompt(Localizer.lookup("Server"));

        // Rebuilds the channel names in the new language. Passing null keeps the selection at
        // lastChInx rather than resetting it.
        populateChannels(null);
    }
    
    /**
     * Modal alert titled "Login" with a single OK button that only dismisses it.
     */
    private void showMessage(CharSequence message) {
        AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
        aDialog.setTitle(Localizer.lookup("Login"));
        aDialog.setMessage(message);
        aDialog.setNeutralButton(Localizer.lookup("OK"), null);
        aDialog.show();
    }

    //***** Populate channels *****
    private void populateChannels(String sCh) {
        // sCh is matched against untranslated channel names. For example, with names {"Live",
        // "Demo"} and sCh "Demo", oInx becomes 1. If no name matches, oInx stays 0, and if several
        // match, the last one wins.
        String[] sDisp = new String[channelNames.length];
        int oInx = 0;
        for (int x = 0; x < channelNames.length; x++) {
            if (channelNames[x].equals(sCh)) {
                oInx = x;
            }
            if(AppContext.isPrimaryPartner()||AppContext.isSecondaryPartner()) {
                // For partner builds the raw channel name is shown with the localized "Live" text
                // replaced by the localized "Live Account" text. Other builds show the localized
                // name.
                sDisp[x] = channelNames[x].replace(Localizer.lookup("Live"), Localizer.lookup("Live Account")).replace(Localizer.lookup("Demo"), Localizer.lookup("Demo"));
            } else {
                sDisp[x] = Localizer.lookup(channelNames[x]);
            }
        }
        
        UiHelper.populateSpinner(this, Arrays.asList(sDisp), spChannel);

        // A null sCh restores lastChInx. Otherwise the matched index is selected, and true
        // animates the change.
        spChannel.setSelection(sCh == null? lastChInx : oInx, true);
        // Read back from the spinner so lastChInx matches the selection it actually holds.
        lastChInx = spChannel.getSelectedItemPosition();
        spChannel.invalidate();
    }
    
    /**
     * langCodes is reloaded from settings here. Its order must match the spinner entries, because
     * later code indexes it by spinner position. An unmatched sLang selects index 0.
     */
    private void populateLanguages(String sLang) {
        langCodes = settings.getAvailableLanguageCodes();
        String[] lang = new String[langCodes.length];
        int oInx = 0;
        for (int x = 0; x < langCodes.length; x++) {
            lang[x] = Localizer.lookup(langCodes[x]);
            if (langCodes[x].equals(sLang)) {
                oInx = x;
            }
        }

        UiHelper.populateSpinner(this, Arrays.asList(lang), spLanguage);

        spLanguage.setSelection(oInx);
    }

    //***** Set the translation language and call refreshLabels (method for updating necessary labels on the screen) *****
    private void applyLanguage(int position) {
        // The position indexes langCodes, which populateLanguages filled in the same order as the
        // spinner.
        appContext.getTranslator().setLanguage(langCodes[position]);
        refreshLabels();
    }

    /**
     * If the session's client and account names are both set and differ, SwitchAccountTask
     * switches to the account first and the init task starts only in its onPostExecute. Otherwise
     * the init task starts at once. cpwd is passed on as startInitTask's last argument.
     */
    public void proceedToNextScreen(final Intent intent, final boolean cpwd) {
        String clientName = appContext.getSession().getUser().getClientName();
        String accountName = appContext.getSession().getUser().getAccountName();
        
        if (clientName != null && accountName != null && !clientName.equals(accountName)) {
            new SwitchAccountTask(this, appContext, accountName, false) {
                @Override
                protected void onPostExecute(StatusResult result) {
                    super.onPostExecute(result);
                    Login.this.appContext.getState().startInitTask(Login.this , intent, true, cpwd);
                }
            }.execute();
        } else {
            appContext.getState().startInitTask(Login.this, intent, true, cpwd);
        }
    }

    //***** On clicking btnAboutUs, start new activity AboutUs *****
    public void btnAboutUs_onClick(View v) {
    	UiHelper.hideKeyboard(this);
    	
        Intent ai = new Intent(this, AboutUs.class);
        startActivity(ai);
    }
    
    //***** On clicking btnAnnouncement, start new activity Announcement and pass over language and host parameters *****
    public void btnAnnouncement_onClick(View v) {
    	UiHelper.hideKeyboard(this);
    	
        Intent ai = new Intent(this, Announcement.class);
        System.out.println("announcementHost: "+settings.getAnnouncementHosts()[spChannel.getSelectedItemPosition()][0]);
        // The language code and the announcement host are both taken at the spinners' current
        // positions.
        ai.putExtra("language", langCodes[spLanguage.getSelectedItemPosition()]);
        ai.putExtra("announcementHost", settings.getAnnouncementHosts()[spChannel.getSelectedItemPosition()][0]); 
        startActivity(ai);
    }

    //***** On clicking btnLogin, validate the input and start the login task *****
    public void btnLogin_onClick(View v) {
        String sLoginID = loginID.getText().toString();
        String sPassword = etPassword.getText().toString();
        boolean bOverride = chbOverride.isChecked();
        String sLangCode = langCodes[spLanguage.getSelectedItemPosition()];
        String sPlatform = settings.getPlatform();
        String sChannel = channelNames[spChannel.getSelectedItemPosition()];
        
        //Hide Keyboard
        UiHelper.hideKeyboard(this);
        
        // The login ID is checked before the password, so only the first missing field is
        // reported. Neither is trimmed, so a lone space counts as input.
        if (sLoginID.length() == 0) {
            Toast.makeText(this, translate("Val_Enter_Usercode"), Toast.LENGTH_SHORT).show();
        } else if (sPassword.length() == 0) {
            Toast.makeText(this, translate("Val_Enter_Password"), Toast.LENGTH_SHORT).show();
        } else {
            // Log out a previous user that is still logged in
            if (appContext.getLoginInfo() != null) {
                Log.e("Login", "The previous user is not logged out yet.");
                // Clears the earlier login before the session is replaced below.
                appContext.logout();
            }
            
            // Reset the max deviation options before logging in
            settings.setMarginInSite(null);  
            settings.setMarginOutSite(null);
            
            //Set correct platform and channel servers
            applyChannelSettings();

            // sPlatform and sChannel are later joined as "platform-channel" for the login call.
            // sLangCode and sChannel are saved only if the login succeeds.
            LoginTask loginTask = new LoginTask(this, sLoginID, sPassword, bOverride, sLangCode, sPlatform, sChannel);
            loginTask.execute();
        } 
    }
    
    //***** On clicking btnQuote, start new activity QuoteOnly *****
    public void btnQuote_onClick(View v) {
    	UiHelper.hideKeyboard(this);
    	
        Intent ai = new Intent(this, QuoteOnly.class);
        startActivity(ai);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Stop if the app is not initialized
        if (!getAppContext().isInitialized()) {
            // Returns before setContentView, so no view field is assigned on this path.
            return;
        }

        setContentView(R.layout.login);

        appContext = getAppContext();
        //****** Hide Action Bar ******
        getActionBar().hide();
        
        lbLoginID = (TextView)findViewById(R.id.tvLoginID);
        lbPassword = (TextView)findViewById(R.id.tvPassword);
        lbLanguage = (TextView)findViewById(R.id.tvLanguage);
        lbChannel = (TextView)findViewById(R.id.tvChannel);
        lbRegister = (TextView)findViewById(R.id.tvRegister);
        lbForgotPwd = (TextView)findViewById(R.id.tvForgotPwd);
        loginID = (EditText)findViewById(R.id.etLoginID);
        etPassword = (EditText)findViewById(R.id.etPassword);
        spLanguage = (Spinner)findViewById(R.id.spLanguage);
        spChannel = (Spinner)findViewById(R.id.spChannel);
        chbOverride = (CheckBox)findViewById(R.id.chbOverride);
        btLogin = (Button)findViewById(R.id.btnLogin);
        btQuote = (Button)findViewById(R.id.btnQuote);
        btAnnouncement = (Button)findViewById(R.id.btnAnnouncement);
        btAboutUs = (Button)findViewById(R.id.btnAboutUs);

        // Must be loaded before populateChannels and btnLogin_onClick index into it.
        channelNames = settings.getChannelNames();

        // About Us is shown when any one of the three about texts is non-empty.
        btAboutUs.setVisibility(!TextUtils.isEmpty(settings.getAboutUsEn()) ||
            !TextUtils.isEmpty(settings.getAboutUsZhGb()) ||
            !TextUtils.isEmpty(settings.getAboutUsZhTw()) ? View.VISIBLE : View.GONE
        );

        lbRegister.setVisibility(!TextUtils.isEmpty(settings.getRegisterUrl()) ? View.VISIBLE : View.GONE);
        // Needed so the link built in refreshLabels responds to taps.
        lbRegister.setMovementMethod(LinkMovementMethod.getInstance());
        
        lbForgotPwd.setVisibility(!TextUtils.isEmpty(settings.getForgotPwdWebsite()) ? View.VISIBLE : View.GONE);
        lbForgotPwd.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Use the last used login id
        loginID.setText(prefs.getString("sLoginID", null));
        
        //Update visibility of the Quote Only button
        updateQuoteVisibility();
        
        // Depends on lbLoginID, loginID and etPassword being assigned above.
        setupListeners();

        //If user previous selected a language, display labels of the selected language
        populateLanguages(prefs.getString("sLangCode", settings.getDefaultLangCode()));
        // Restores the saved channel by name. With nothing saved, sCh is null and lastChInx (0 on
        // a first run) is selected.
        populateChannels(prefs.getString("sChannel", null));

        // The listener is attached after populateLanguages, so the initial setSelection there does
        // not call applyLanguage directly.
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Switches the translator and relabels everything, including a rebuild of the
				// channel spinner.
				applyLanguage(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
          });
        
        spChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateAnnouncementVisibility();
                // Kept in step so a later language change can restore this channel.
                lastChInx = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
          });

        // The flag is reset on this activity's intent after it is read, so a later read of the
        // same intent finds false.
        if (getIntent().getBooleanExtra("overrided", false)) {
            getIntent().putExtra("overrided", false);
            showDialog(DIALOG_OVERRIDE_INVALID);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
    	// Managed dialog: showDialog(DIALOG_OVERRIDE_INVALID) arrives here and builds the override
    	// error box. Other ids go to the superclass.
    	AlertDialog.Builder builder = null;
    	
        switch(id) {
	        case DIALOG_OVERRIDE_INVALID:
	            builder = new AlertDialog.Builder(this).
	            	setMessage(translate("Err_Invalid_Session_Override")).
	            	setTitle(translate("Error")).
	            	setNeutralButton(translate("OK"), null);
	            return builder.create();
	        default:
	            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false; // Displays nothing
    }
    
    //***** Login is processed as a background task *****
    private class LoginTask extends ProgressTask {
		/**
		 * Set by doInBackground on any failure and read on the UI thread in onPostExecute.
		 */
		private Throwable error;
		private final Context context;
		private final String loginID;
    	private final String password;
    	private final boolean override;
    	private final String sLangCode;
    	private final String sPlatform;
    	private final String sChannel;
    	
    	public LoginTask(Context context, String loginID, String password, boolean override, String sLangCode, String sPlatform, String sChannel) {
		    this.context = context;
		    this.loginID = loginID;
		    this.password = password;
		    this.override = override;
		    this.sLangCode = sLangCode;
		    this.sPlatform = sPlatform;
		    this.sChannel = sChannel;
		}

		@Override
		protected void onPreExecute() {
		    // Shows a progress dialog titled with the localized "Login" text while the task runs.
		    super.showProgress(this.context, Localizer.lookup("Login"), null, null);
		}

		@Override
		protected StatusResult doInBackground(Void... nothing) {
		    StatusResult loginResult = null;
		    try {
                // Opens the connection of the freshly installed session before logging in on it.
                appContext.getSession().reconnect();
                // The last argument joins platform and channel with a hyphen. For example,
                // platform "android" and channel "Live" give "android-Live".
                loginResult = appContext.getSession().loginWithPassword(loginID, password, override, sPlatform + "-" + sChannel);
		    } catch (Throwable t) {
		        // Any Throwable from reconnect or login is kept here, and loginResult then stays
		        // null.
		        error = t;
		    }
		    return loginResult;
		}

		@Override
		protected void onPostExecute(StatusResult result) {
			String msg;
		    dismissProgress();
		    
		    if (error != null) {
		        Log.e(LoginTask.class.getSimpleName(), "Error in loginUser", error);
		        showError(error, this.context);
		    }
		    
		    // After an error, or a login call that returned nothing, no status is handled.
		    if (result == null) {
		        return;
		    }
		    
		    switch (result.getStatus()) {
		        case 2:
		        	// Preferences are saved only on statuses 2 and 1, so a failed attempt keeps
		        	// the previous login ID, language and channel.
		        	saveLoginPreferences(loginID, sLangCode, sChannel);

		        	LoginSession loginSession = (LoginSession)result.getPayload();
                    // LoginInfo must be set before the next screen starts, because the other
                    // activities read it from appContext.
                    appContext.setLoginInfo(new LoginInfo(loginSession));
                    Intent loginSuccess;
                    int loginStatus = loginSession.getSecurityStatus();
                    Integer twoFAMode = loginSession.getTwoFAMode();

                    // Under status 2, security statuses -3, -4 and -1 force a password change. Under
                    // status 1, only -3 and -1 do.
                    if (loginStatus == -3
                            || loginStatus == -4
                            || loginStatus == -1) {

                        loginSuccess = new Intent(context, ChangePassword.class);
                        loginSuccess.putExtra("com.zalrilio.bForceChangePassword", true);
                        loginSuccess.putExtra("com.zalrilio.n2FAMode", loginSession.getTwoFAMode());
                        loginSuccess.putExtra("com.zalrilio.sOTPSecret", loginSession.getOtpSecret());

                        // Passing true for cpwd tells the init task that a password change is
                        // being forced.
                        proceedToNextScreen(loginSuccess, true);
                    } else {

                        // twoFAMode is an Integer, so null is checked before unboxing. Only mode 1
                        // leads to the one-time-password screen.
                        if (twoFAMode != null && twoFAMode == 1) {
                            loginSuccess = new Intent(context, OneTimePassword.class);
                            loginSuccess.putExtra("com.zalrilio.sOTPSecret", loginSession.getOtpSecret());
                        } else {
                            loginSuccess = new Intent(context, TabMain.class);
                        }
                        proceedToNextScreen(loginSuccess, false);
                    }

		            return;
		        // Unlike status 2, this branch calls startInitTask directly without
		        // proceedToNextScreen's account switch. Only -3 and -1 force a password change
		        // here. Without a 2FA challenge the next screen is LoginMultipleClient, with
		        // bFromLogin set.
		        case 1:
		        	saveLoginPreferences(loginID, sLangCode, sChannel);
                    LoginSession loginSession_MustChangePwd = (LoginSession)result.getPayload();
                    
                    appContext.setLoginInfo(new LoginInfo(loginSession_MustChangePwd));

                    int loginStatus_MustChangePwd = loginSession_MustChangePwd.getSecurityStatus();
                    Integer n2FAMode_challengeForAction = loginSession_MustChangePwd.getTwoFAMode();

                    if (loginStatus_MustChangePwd == -3
                    		|| loginStatus_MustChangePwd == -1) {
                    	Intent intent1 = new Intent(context, ChangePassword.class);
                    	intent1.putExtra("com.zalrilio.bForceChangePassword", true);
                        intent1.putExtra("com.zalrilio.n2FAMode", loginSession_MustChangePwd.getTwoFAMode());
                        intent1.putExtra("com.zalrilio.sOTPSecret", loginSession_MustChangePwd.getOtpSecret());
                    	appContext.getState().startInitTask(Login.this, intent1, true, true);
                    } else {
                    	Intent intent1 = null;
                    	if (n2FAMode_challengeForAction != null && n2FAMode_challengeForAction == 1) {
                    		intent1 = new Intent(context, OneTimePassword.class);
                            intent1.putExtra("com.zalrilio.sOTPSecret", loginSession_MustChangePwd.getOtpSecret());
                    	} else {
                    		intent1 = new Intent(context, LoginMultipleClient.class);
                    		intent1.putExtra("com.zalrilio.bFromLogin", true);
                    	}
                    	appContext.getState().startInitTask(Login.this, intent1, true, false);
                    }

		            return;
		        case 10:
                    // Status 10 also clears the password and puts the cursor back in that field
                    // for another attempt.
                    showMessage(TradeStatusMessages.csLoginMessage(appContext.getTranslator(), result.getStatus()));
                    etPassword.setText(null);
                    etPassword.requestFocus();
                    return;
		        case 11:
                    // Status 11 shows its message and leaves the fields as they are.
                    showMessage(TradeStatusMessages.csLoginMessage(appContext.getTranslator(), result.getStatus()));
                    return;
		        case 13:
		        case 17:
		        	showMessage(TradeStatusMessages.csLoginMessage(appContext.getTranslator(), result.getStatus()));
                    etPassword.requestFocus();
                    // Revealed and pre-checked, so the next Login press sends override as true.
                    chbOverride.setVisibility(View.VISIBLE);
                    chbOverride.setChecked(true);
		        	return;
		        default:
                    // Any other status shows its title text looked up through Localizer.
                    msg = Localizer.lookup(result.getTitle());
		    }

            // Only the default case reaches this line; every other case returns earlier.
            showMessage(msg);
		}
    }
}
