/*
 * Shows one client's account balance for a chosen day as a list of label and value rows, with
 * footer links to positions, transfers, deposits and withdrawals. onCreate decides which rows are
 * visible from server and branch settings and adds the footers. It then either loads the login's
 * own account or first fetches a client list into a spinner. Each load runs AccountLoadTask, which
 * fetches the balance for clientCode and selectedDate off the UI thread and hands it to
 * populateAccountFields. That method fills fieldMaps by fixed row index and copies visible rows
 * into displayedFields, the adapter's list; when the selected day is today, updateMarginFields
 * then overwrites the margin rows with figures the account manager recalculates.
 */
package com.zalrilio.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.localization.Localizer;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.position.ClosePosition;
import com.zalrilio.position.OpenPosition;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.AccountBalance;
import com.zalrilio.trade.ClientStatus;
import com.zalrilio.trade.DailyBalance;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.LocalizedDatePicker;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Runs as a child of a TabActivityGroup: getParent is cast to it in onCreate and used to launch
 * pages and as the context for tasks.
 */
public class ClientAccount extends BaseActivity2 {
    /**
     * Read once when the class is initialized, so every instance uses the same configuration
     * object.
     */
    private static final ServerConfig settings = AppContext.getServerConfig();

    /**
     * Filled in onCreate from the user's pending list, minus "Forex" when that branch is hidden;
     * the Internal Transfer row needs more than one entry here.
     */
    private final ArrayList<String> currencies;
    private TabActivityGroup parentActivity;
    private AppContext appContext;
    /**
     * Besides driving the silent reload in AccountLoadTask, a value below 1 makes an unclassified
     * error read as "Resuming Now" instead of "Error".
     */
    private int retryCount;

    /**
     * Sets serverDate, todayCalendar and selectedDate to the same instant, the login's expiry
     * date, in the time zone named by the login's label. Only selectedDate changes afterwards,
     * through the date picker, so the other two keep marking which day counts as today. Must run
     * before any load, since the load task formats selectedDate.
     */
    private void getDate() {
        TimeZone timeZone = TimeZone.getTimeZone(appContext.getLoginInfo().getLabel());
        serverDate = Calendar.getInstance(timeZone);
        serverDate.setTime(appContext.getLoginInfo().getExpiryDate());
        todayCalendar = Calendar.getInstance(timeZone);
        todayCalendar.setTimeInMillis(serverDate.getTimeInMillis());
        selectedDate = Calendar.getInstance(timeZone);
        selectedDate.setTimeInMillis(serverDate.getTimeInMillis());
        accountDateButton.setText(UiHelper.formatCalendarDate(serverDate));
    }

    /**
     * Built once; onPrepareDialog resets the picker before each showing. OK applies the date only
     * when validateDate accepts it, then reloads; a future date shows a toast and leaves the
     * dialog open.
     */
    private Dialog createDatePickerDialog() {
        final Dialog dialog = new Dialog(this.getParent());
        dialog.setContentView(R.layout.localized_date_picker_dialog);
        dialog.setTitle(localize("Date"));

        UiHelper.translateViewsById(dialog.getWindow().getDecorView(), R.id.btnOK, R.id.btnCancel);

        final LocalizedDatePicker datePicker = (LocalizedDatePicker) dialog.findViewById(R.id.datePickerFrom);
        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateCheckResult res = validateDate(datePicker);

                switch (res) {
                    case OK:
                        dialog.dismiss();
                        // set(year, month, day) keeps selectedDate's time of day and time zone, so
                        // only the calendar day changes before the reload formats it.
                        selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        accountDateButton.setText(UiHelper.formatCalendarDate(selectedDate));
                        loadAccountData();
                        break;
                    case EXCEEDS_TODAY:
                        Toast.makeText(ClientAccount.this, localize("Date exceeds today"), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        return dialog;
    }

    /**
     * Outcome of validateDate; the OK handler switches on it.
     */
    private enum DateCheckResult {
        OK, EXCEEDS_TODAY
    }

    /**
     * Compares dates only: both calendars are rebuilt from year, month and day at midnight in the
     * default time zone, so the time of day on todayCalendar is dropped. Picking today's date
     * gives OK and the next day gives EXCEEDS_TODAY; earlier dates have no limit.
     */
    private DateCheckResult validateDate(LocalizedDatePicker datePicker) {
        Calendar date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        Calendar today = new GregorianCalendar(todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH),
                todayCalendar.get(Calendar.DAY_OF_MONTH));

        if (date.compareTo(today) > 0)
            return DateCheckResult.EXCEEDS_TODAY;

        return DateCheckResult.OK;
    }

    /**
     * Loads the balance for the current clientCode and selectedDate. Failures are not thrown out
     * of doInBackground but kept in lastError and handled on the UI thread in onPostExecute.
     */
    private class AccountLoadTask extends ProgressTask {
        private final Context context;
        private Throwable lastError;

        public AccountLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // In background mode no progress dialog is shown, so onPostExecute and onCancelled
            // skip dismissing it as well. Cancelling the dialog cancels the task with
            // interruption.
            if (!appContext.isBackgroundMode())
                showProgress(context, localize("Account Summary"), null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            // The date goes to the server as month/day/year, read from selectedDate's own fields.
            String sDate = DateFormat.format("MM/dd/yyyy", selectedDate).toString();
            try {
                // Get the account balance for the selected client
                StatusResult status
                 = appContext.getSession().getAccountBalance(clientCode, sDate);

                return status;
            } catch (Throwable t) {
                // Any failure, runtime errors included, is stored and null returned, so
                // onPostExecute sees either a payload or lastError.
                lastError = t;
            }
            return null;
        }

        @Override
        protected void onPostExecute(StatusResult payload) {
            // Hide the progress dialog unless running in background mode
            if (!appContext.isBackgroundMode())
                dismissProgress();

            // Inspect results.
            if (lastError != null) {
                Log.e("ClientAccount", "Error in getAccountBalance", lastError);
                // retryCount 0, set by onResume, allows one silent reload; it becomes -1 right
                // after the new task starts, so a second failure reaches showError. A success
                // sets it to 1, so later failures are reported at once.
                if (retryCount == 0) {
                    loadAccountData();
                    retryCount--;
                } else {
                    showError(lastError, context);
                }
            }

            if (payload != null) {
                // The payload object is cast to AccountBalance; retryCount becomes 1 only after
                // the fields are filled.
                populateAccountFields((AccountBalance) payload.getPayload());
                retryCount = 1;
            }
        }

        @Override
        protected void onCancelled() {
            // Hide the progress dialog unless running in background mode
            if (!appContext.isBackgroundMode())
                dismissProgress();
        }

        /**
         * Maps the failure to a localizer key. Retryable and user exceptions read as a network
         * failure and service exceptions as system busy. Others read as "Resuming Now" while
         * retryCount is below 1, which is the failure right after the silent reload, or as "Error"
         * once a load has succeeded.
         */
        @Override
        public String getErrorMessage(Throwable lastError) {
            String message;
            if (lastError instanceof RetryableException || lastError instanceof UserException)
                message = "Network Failure";
            else if (lastError instanceof ServiceException)
                message = "Err_System_Busy";
            else
                message = retryCount < 1 ? "Resuming Now" : "Error";
            return Localizer.lookup(message);
        }

        @Override
        public void showErrorDialog(String message, Context context) {
            try {
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setTitle(Localizer.lookup(message.equals(Localizer.lookup("Resuming Now")) ? "Reconnect" : "Error"))
                        .setNeutralButton(Localizer.lookup("OK"), null)
                        .show();
            } catch (Throwable t) {
                Log.e("ClientAccount", "Failed to show error in a dialog", t);
            }
        }
    }

    /**
     * Row labels in display order. populateAccountFields writes values by position in this array,
     * 0 being the account name and 25 margin settlement, so inserting or reordering a label shifts
     * every index used there.
     */
    private static final String[] fieldLabels = {
            "Account Name",
            "Trading Date",
            "CurrencyBase",
            "Credit",
            "Previous Balance",
            "Margin Deposit",
            "Margin Withdrawal",
            "Profit/Loss",
            "Commission",
            "Service Commission",
            "Interest",
            "Dividend",
            "Performance Fees",
            "BOE",
            "Adjustment",
            "Balance",
            "Lock Amount",
            "Floating P/L",
            "Floating Lock Amount",
            "Effective Margin",
            "Necessary Margin",
            "Variation Margin",
            "Margin Percentage",
            "Projected Margin (%)",
            "Settlement Limit",
            "Margin Settlement",
    };

    /**
     * One map per label, holding the localized label under "field" and, after a load, the text
     * under "value"; indexes match fieldLabels.
     */
    private final ArrayList<Map<String, String>> fieldMaps = new ArrayList<Map<String, String>>(fieldLabels.length);

    {
        // Instance initializers run in textual order, so this fills fieldMaps before
        // displayedFields copies it below.
        for (String fieldLabel : fieldLabels) {
            Map<String, String> value = new HashMap<String, String>(2);
            value.put("field", Localizer.lookup(fieldLabel));
            fieldMaps.add(value);
        }
    }

    /**
     * Backing list of the adapter. It starts as a copy holding every row map; each load clears it
     * and re-adds only visible rows. Its entries are the same map objects as those in fieldMaps,
     * so a value put in one shows in the other.
     */
    private final ArrayList<Map<String, String>> displayedFields = new ArrayList<Map<String, String>>(fieldMaps);
    /**
     * Visibility per localized label, all true at first; onCreate and populateAccountFields switch
     * rows off. Labels that localize to the same text would share one entry.
     */
    private final HashMap<String, Boolean> visibilityMap = new HashMap<String, Boolean>(fieldLabels.length + 1);

    {
        for (String fieldLabel : fieldLabels)
            visibilityMap.put(Localizer.lookup(fieldLabel), true);
    }

    private FEControlManager accountManager;

    private SimpleAdapter adapter;
    private String clientCode;

    private Calendar todayCalendar = null;
    private Calendar selectedDate = null;
    private Calendar serverDate;

    @BindId(R.id.btnAccountDate) private Button accountDateButton;

    /**
     * Row indexes recorded by populateAccountFields so updateMarginFields can overwrite those rows
     * later; they stay 0 until the first load.
     */
    private int effectiveMarginRow, necessaryMarginRow, lockAmountRow, floatingLockRow,
            marginPercentageRow, projectedMarginRow;

    /**
     * Current client account online view
     */
    public ClientAccount() {
        currencies = new ArrayList<String>();
        retryCount = 0;
    }

    /**
     * Opens the date picker dialog.
     */
    public void btnAccountDate_onClick(View v) {
        // Dialog id 0 is the date picker, handled by onCreateDialog and onPrepareDialog.
        showDialog(0);
    }

    /**
     * View overrides
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_account);
        bindViews();
        clientCode = "";
        parentActivity = (TabActivityGroup)getParent();
        appContext = getAppContext();
        accountManager = appContext.getState();
        currencies.addAll(getAppContext().getSession().getUser().getPendingList());
        
        HashMap<String, ?> menuSettings = appContext.getSession().getUser().getBranchSetting().getSettings();
		
        // Adjust field visibility based on system settings
        if (settings.isForexBranchHidden())
            currencies.remove("Forex");

        // Branch settings are compared as text, so only a value whose toString is "1" shows the
        // row; a missing key hides it.
        if (menuSettings.get("nPerformanceFeeShow") != null &&
            menuSettings.get("nPerformanceFeeShow").toString().equals("1"))
            visibilityMap.put(localize("Performance Fees"), true);
        else
            visibilityMap.put(localize("Performance Fees"), false);

        if (menuSettings.get("nBOEShow") != null &&
            menuSettings.get("nBOEShow").toString().equals("1"))
            visibilityMap.put(localize("BOE"), true);
        else
            visibilityMap.put(localize("BOE"), false);

        if (!settings.isShowDividend()) {
            visibilityMap.put(localize("Dividend"), false);
        }

        // With agent commission off, populateAccountFields writes the full commission into both
        // commission rows, so only one of them is kept. "Commission" is hidden when service
        // commission only is set, and "Service Commission" otherwise.
        if (!settings.isAgentCommissionEnabled()) {
            final String commissionLabel = settings.isServiceCommissionOnly() ? "Commission" : "Service Commission";
            visibilityMap.put(localize(commissionLabel), false);
        }

        if (!settings.isLockAmountEnabled())
            visibilityMap.put(localize("Lock Amount"), false);

        if (!settings.isFloatingLockAmountEnabled())
            visibilityMap.put(localize("Floating Lock Amount"), false);

        // Later puts override earlier ones, so a row switched on above can still be hidden by
        // credit or margin settlement mode below.
        if (!settings.isShowProjectedMargin())
            visibilityMap.put(localize("Projected Margin (%)"), false);

        // Credit mode hides the margin rows and keeps Credit and Settlement Limit; otherwise the
        // reverse holds.
        if (settings.isCreditMode()) {
            visibilityMap.put(localize("Necessary Margin"), false);
            visibilityMap.put(localize("Variation Margin"), false);
            visibilityMap.put(localize("Margin Percentage"), false);
            visibilityMap.put(localize("Projected Margin (%)"), false);
        } else {
            visibilityMap.put(localize("Credit"), false);
            visibilityMap.put(localize("Settlement Limit"), false);
        }

        // Margin settlement mode keeps Margin Settlement and hides the floating and margin rows,
        // Effective Margin included; populateAccountFields also hides Interest in this mode.
        if (settings.isMarginSettlementMode()) {
	        visibilityMap.put(localize("Floating P/L"), false);
	        visibilityMap.put(localize("Floating Lock Amount"), false);
	        visibilityMap.put(localize("Necessary Margin"), false);
	        visibilityMap.put(localize("Variation Margin"), false);
	        visibilityMap.put(localize("Margin Percentage"), false);
	        visibilityMap.put(localize("Projected Margin (%)"), false);
            visibilityMap.put(localize("Effective Margin"), false);
            visibilityMap.put(localize("Margin Settlement"), true);
        } else {
            visibilityMap.put(localize("Effective Margin"), true);
            visibilityMap.put(localize("Margin Settlement"), false);
        }
        // Maps each row's "field" and "value" entries to the two text views of the row layout.
        adapter = new SimpleAdapter(this, displayedFields, R.layout.field_value_itemrow, new String[]{"field", "value"},
                new int[]{R.id.tvField, R.id.tvValue}) {
            @Override
            public void setViewText(TextView v, String text) {
                super.setViewText(v, text);
                v.setTextSize(14f);
                // Only value cells are coloured. Text starting with a minus sign gets the negative
                // colour and other non-empty text the label colour; empty text keeps whatever
                // colour the reused view had.
                if (v.getId() == R.id.tvValue && text.length() > 0) {
                    if (text.charAt(0) == '-')
                        v.setTextColor(getResources().getColor(R.color.negativeCurrencyColor));
                    else
                        v.setTextColor(getResources().getColor(R.color.labelColor));
                }
            }
        };

        // A view can be added as a footer only once, which is why each separator is inflated
        // separately.
        View separatorView = getLayoutInflater().inflate(android.R.layout.preference_category, null);
        separatorView.setBackgroundColor(Color.TRANSPARENT);

        // Both rows open their page inside the tab group and pass the selected date under the
        // given extra name.
        View tradesLink = createNavigationRow(localize("Open Positions"), OpenPosition.class, "com.zalrilio.openPositionDate");
        View tradeHistory = createNavigationRow(localize("Closed Positions"), ClosePosition.class, "com.zalrilio.closePositionDate");

        getListView().addFooterView(separatorView);
        getListView().addFooterView(tradesLink, null, true);
        getListView().addFooterView(tradeHistory, null, true);

        // Banking rows appear only when banking is enabled and the login takes the single-client
        // branch below.
        if (AppContext.getServerConfig().isBankingEnabled() && !appContext.getLoginInfo().getActive()) {
            separatorView = getLayoutInflater().inflate(android.R.layout.preference_category, null);
            separatorView.setBackgroundColor(Color.TRANSPARENT);

            View separatorView1 = getLayoutInflater().inflate(android.R.layout.preference_category, null);
            separatorView1.setBackgroundColor(Color.TRANSPARENT);
            final boolean showDeposit = settings.isDepositEnabled();
            final String sDeposit = settings.getMarginInSite();
            final String sWithdrawal = settings.getMarginOutSite();
            View internalTransfer = null, deposit = null, withdrawal = null;

            // Internal transfer needs fund transfers enabled and at least two entries in
            // currencies.
            if (!ServerConfig.getInstance().isFundTransferDisabled() && currencies.size() > 1) {
                internalTransfer = createNavigationRow(localize("Internal Transfer"), InternalTransfer.class, "");
            }
            if (showDeposit || sDeposit != null) {
                Intent intent;
                if (sDeposit != null) {
                    // The deposit site template is filled by replacing its placeholders with the
                    // branch id, login name, session user id and language. Without a template, the
                    // payment site gets the branch and client as query parameters.
                    String url = sDeposit.replace("%nBranchCode%", String.valueOf(getAppContext().getSession().getUser().getBranchId()))
                            .replace("%sClientCode%", getAppContext().getLoginInfo().getName())
                            .replace("%sSessionID%", getAppContext().getSession().getUser().getUserId())
                            .replace("%sLang%", getAppContext().getTranslator().getLanguage());
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } else {
                    String url = settings.getPaymentSite() + "?nBranchCode="
                            + getAppContext().getSession().getUser().getBranchId() + "&sClientCode=" + getAppContext().getLoginInfo().getName();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                deposit = createFieldRow(localize("Margin Deposit"), intent);
            }

            if (!ServerConfig.getInstance().isFundTransferDisabled()) {
                if (sWithdrawal != null) {
                    String url = sWithdrawal.replace("%nBranchCode%", String.valueOf(getAppContext().getSession().getUser().getBranchId()))
                            .replace("%sClientCode%", getAppContext().getLoginInfo().getName())
                            .replace("%sSessionID%", getAppContext().getSession().getUser().getUserId())
                            .replace("%sLang%", getAppContext().getTranslator().getLanguage());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    withdrawal = createFieldRow(localize("Margin Withdrawal"), intent);
                } else {
                    withdrawal = createNavigationRow(localize("Margin Withdrawal"), WithdrawMargin.class, "");
                }
            }

            // The first separator goes in when any banking row was built; a second one separates
            // the internal transfer row from the deposit or withdrawal rows.
            if (internalTransfer != null || deposit != null || withdrawal != null)
                getListView().addFooterView(separatorView);

            if (internalTransfer != null) {
                getListView().addFooterView(internalTransfer);
                if (deposit != null || withdrawal != null)
                    getListView().addFooterView(separatorView1);
            }
            if (deposit != null) {
                getListView().addFooterView(deposit);
            }
            if (withdrawal != null) {
                // A built withdrawal row is added only for account types above 0 and when
                // withdrawal is not hidden.
                if (settings.getAccountType() > 0 && !settings.isWithdrawalHidden())
                    getListView().addFooterView(withdrawal);
            }
        }

        // Get the account date
        getDate();

        // If the login manages several clients, let the user pick one from a spinner whose first
        // entry becomes the current client. Otherwise, load the login's own account.
        if (appContext.getLoginInfo().getActive()) {
            // ListView on older Android releases rejects header views added after an adapter is
            // set, so the adapter is set only once the spinner header exists.
            new FetchAccountTask(parentActivity, appContext) {
                @Override
                protected void onPostExecute(StatusResult payload) {
                    super.onPostExecute(payload);

                    // Don't bother if the current result is empty
                    if (payload == null)
                        return;
                    
                    // Add clients spinner
                    Spinner clients = createClientSpinner((List<ClientStatus>)payload.getPayload());
                    clients.setPrompt(localize("Val_Select_Client"));
                    getListView().addHeaderView(clients);
                    setListAdapter(adapter);
                }
            }.execute();
        } else {
            // Single-client login: the account is the login's own name and is loaded at once.
            setListAdapter(adapter);
            clientCode = appContext.getLoginInfo().getName();
            loadAccountData();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 is created here; other ids fall through to the default.
        switch (id) {
            case 0:
                return createDatePickerDialog();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop polling while the page is hidden, if today's balance is shown
        if (isSelectedDateToday())
            accountManager.disablePolling();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 0: // Date picker
                LocalizedDatePicker datePicker = (LocalizedDatePicker) dialog.findViewById(R.id.datePickerFrom);
                // Runs before each showing, so the picker opens on the last applied date, not on
                // what was left in it after a cancel.
                datePicker.setDate(selectedDate.get(Calendar.YEAR),
                        selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH));
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume polling if today's balance is shown, then reload the account if a client is selected
        if (isSelectedDateToday())
            accountManager.enablePolling();
        
        // An empty clientCode means no client is chosen yet. Resetting retryCount re-arms the one
        // silent retry for this load.
        if (!clientCode.equals("")) {
            retryCount = 0;
            loadAccountData();
        }
    }

    /**
     * Account loader
     */
    private void loadAccountData() {
        // Each call starts a new task, with the hosting tab group as its context.
        new AccountLoadTask(parentActivity).execute();
    }

    /**
     * Account formatters
     */
    private static String formatAmount(BigDecimal value) {
        // The value is converted to double before the shared percent format is applied.
        return DisplayFormat.PERCENT_FORMAT.format(value.doubleValue());
    }

    private static String formatMoney(BigDecimal value) {
        return DisplayFormat.formatAmount(value);
    }

    /**
     * List view row factories
     */
    private View createFieldRow(CharSequence text, final Intent targetIntent) {
        // Builds a row with an arrow in its value cell that starts the given intent directly; it
        // is used for external deposit and withdrawal sites.
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.field_value_itemrow, null);

        TextView tvField = (TextView) view.findViewById(R.id.tvField);
        tvField.setText(text);
        TextView tvValue = (TextView) view.findViewById(R.id.tvValue);
        tvValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow01, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(targetIntent);
            }
        });
        return view;
    }

    private View createNavigationRow(CharSequence text,
                                     final Class<? extends Activity> targetActivity,
                                     final String extraName) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.field_value_itemrow, null);

        TextView tvField = (TextView) view.findViewById(R.id.tvField);
        tvField.setText(text);
        TextView tvValue = (TextView) view.findViewById(R.id.tvValue);
        tvValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow01, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The explicit intent carries the client code and the selected date, and the tab
                // group launches it by class name so the page opens inside the tab. With an empty
                // extraName, the date is stored under the empty key.
                Intent intent = new Intent(parentActivity, targetActivity);
                intent.putExtra("com.zalrilio.sClientCode", clientCode);
                intent.putExtra(extraName, DateFormat.format("MM/dd/yyyy", selectedDate).toString());
                parentActivity.launchActivity(intent.getComponent().getClassName(), intent);
            }
        });
        return view;
    }

    /**
     * Formats the margin percentage, excluding premiums from the margins.
     */
    private static String formatMarginPercentage(AccountBalance accountBalance, BigDecimal effectiveMargin) {
        // Returns N/A when necessary margin is missing or equals the premium. Otherwise it divides
        // to two decimals, rounding toward zero: effective 1500, premium 100 and necessary 800
        // give 1400 / 700 = 2.00, which is handed to the percent format.
        if (accountBalance.getNecessaryMargin() == null ||
            accountBalance.getNecessaryMargin().subtract(accountBalance.getPremium()).compareTo(BigDecimal.ZERO) == 0)
            return Localizer.lookup("N/A");

        // MarginPercentage = (EffectiveMargin - Premium) / (NecessaryMargin - Premium)
        BigDecimal marginPercentage = effectiveMargin.subtract(accountBalance.getPremium()).
                divide(accountBalance.getNecessaryMargin().subtract(accountBalance.getPremium()),
                        2, BigDecimal.ROUND_DOWN);

        return formatAmount(marginPercentage);
    }

    /**
     * Builds "amount(percent)" from the projected margin plus OptNM when OptNM is present. The N/A
     * test uses the projected margin before OptNM is added. The division keeps the scale of
     * effective margin minus premium and rounds down: effective 1500.00, premium 100.00, projected
     * 600 and OptNM 100 give 1400.00 / 600 = 2.33.
     */
    private String formatProjectedMargin(AccountBalance accountBalance, BigDecimal effectiveMargin) {
        String projectedMarginPercentageStr;
        String projectedMargin, projectedMarginPercentage;
        BigDecimal projectedMarginValue;

        if (accountBalance.getProjectedMargin() == null ||
            accountBalance.getProjectedMargin().subtract(accountBalance.getPremium()).compareTo(BigDecimal.ZERO) == 0) {
            projectedMargin = Localizer.lookup("N/A");
            projectedMarginPercentage = Localizer.lookup("N/A");
        } else {
                projectedMarginValue = accountBalance.getProjectedMargin();

                if (accountBalance.getOptNM() != null)
            projectedMarginValue = projectedMarginValue.add(accountBalance.getOptNM());

            projectedMarginPercentageStr = formatAmount(effectiveMargin.subtract(accountBalance.getPremium()).
                divide(projectedMarginValue.subtract(accountBalance.getPremium()), BigDecimal.ROUND_DOWN));

            projectedMargin = formatMoney(projectedMarginValue);
            projectedMarginPercentage = projectedMarginPercentageStr;
        }

        return projectedMargin + "(" + projectedMarginPercentage + ")";
    }

    private static BigDecimal subtractLimit(AccountBalance accountBalance, BigDecimal effectiveMargin) {
        // Effective minus necessary margin, for example 970 - 800 = 170; a negative result is
        // coloured by the adapter.
        return effectiveMargin.subtract(accountBalance.getNecessaryMargin());
    }

    private Spinner createClientSpinner(List<ClientStatus> clients) {
        // Inflated with the tab group's inflater. A null list yields an empty spinner and leaves
        // clientCode unchanged.
        final Spinner spinner = (Spinner) parentActivity.getLayoutInflater().inflate(R.layout.drop_down_spinner, null);
        if (clients == null)
            return spinner;
        
        int count = clients.size();
        String[] clientNames = new String[count];
        
        for (int i = count-1; i >= 0; i--)
            clientNames[i] = clients.get(i).getClientCode(); 

        // Client codes keep the list's order. clientCode is preset to the first one, so onResume
        // and the navigation rows have a client before any selection event.
        UiHelper.populateSpinner(this, Arrays.asList(clientNames), spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection switches clientCode and starts a load for it.
                clientCode = (String)parent.getSelectedItem();
                loadAccountData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                clientCode = "";
            }
        });

        // Set the clientCode variable to the first entry in the list
        if (count > 0)
            clientCode = clientNames[0];

        return spinner;
    }

    private boolean isSelectedDateToday() {
        // Compares selectedDate with serverDate by day, month and year through java.util.Date
        // getters, which read those fields in the device's default time zone, not in the
        // calendars' zone.
        Date sd = selectedDate.getTime(), td = serverDate.getTime();
        return (sd.getDate() == td.getDate() &&
                sd.getMonth() == td.getMonth() &&
                sd.getYear() == td.getYear());
    }

    private void populateAccountFields(AccountBalance account) {
        // Interest visibility must be decided before the setFieldValue calls read it. For today,
        // meaning the same year and day of year as todayCalendar, the row shows only for non-zero
        // interest; past days always show it, and margin settlement mode always hides it.
        if (selectedDate.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
            selectedDate.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)) {
        	if (account.getInterest() == null || BigDecimal.ZERO.compareTo(account.getInterest()) == 0)
        		visibilityMap.put(localize("Interest"), false);
        	else
        		visibilityMap.put(localize("Interest"), true);
        } else
            visibilityMap.put(localize("Interest"), true);

        if (settings.isMarginSettlementMode())
        	visibilityMap.put(localize("Interest"), false);

        // Clearing and then re-adding visible rows in index order rebuilds the list, so rows
        // hidden by the new visibility drop out.
        displayedFields.clear();
        displayedFields.ensureCapacity(fieldMaps.size());

        setFieldValue(0, account.getFirstName() + ' ' + account.getLastName());
        setFieldValue(1, accountDateButton.getText());
        setFieldValue(2, account.getCurrencyDescription());
        setFieldValue(3, formatMoney(account.getCredit()));
        setFieldValue(4, formatMoney(account.getBalance()));
        setFieldValue(5, formatMoney(account.getDeposit()));
        setFieldValue(6, formatMoney(account.getWithdrawal()));
        setFieldValue(7, formatMoney(account.getPl()));

        // With agent commission on, row 8 shows commission minus agent commission and row 9 the
        // agent share: commission 50 with agent 20 gives 30 and 20.
        if (settings.isAgentCommissionEnabled()) {
            setFieldValue(8, formatMoney(account.getCommission().subtract(account.getAgentCommission())));
            setFieldValue(9, formatMoney(account.getAgentCommission()));
        } else {
            setFieldValue(8, formatMoney(account.getCommission()));
            setFieldValue(9, formatMoney(account.getCommission()));
        }

        setFieldValue(10, formatMoney(account.getInterest()));
        setFieldValue(11, formatMoney(account.getDividend()));
        setFieldValue(12, formatMoney(account.getPerformanceFees()));
        setFieldValue(13, formatMoney(account.getBoe()));
        setFieldValue(14, formatMoney(account.getAdjustment()));
        setFieldValue(15, formatMoney(account.getTotal()));

        final int LOCK_AMOUNT_ROW = 16;
        setFieldValue(LOCK_AMOUNT_ROW, formatMoney(account.getLockAmount()));

        final int FLOATING_PL_ROW = 17;
        lockAmountRow = FLOATING_PL_ROW;
        setFieldValue(FLOATING_PL_ROW, formatMoney(account.getFloatingPL()));
        final int FLOATING_LOCK_AMOUNT_ROW = 18;
        setFieldValue(FLOATING_LOCK_AMOUNT_ROW, formatMoney(account.getOptFloatingLockAmount()));
        floatingLockRow = FLOATING_LOCK_AMOUNT_ROW;

        //EffectiveMargin = Total + FloatingPL - (LockAmount - (OptLongFloatingPL + OptShortBinaryTotal))
        final int EFFECTIVE_MARGIN_ROW = 19;
        effectiveMarginRow = EFFECTIVE_MARGIN_ROW;
        // For total 1000, floating P/L 200, lock 300, long floating 50 and short binary 20: optFL
        // is 70, lock minus optFL is 230, 200 - 230 = -30, so the effective margin is 970.
        BigDecimal optFL = account.getOptLongFloatingPL().add(account.getOptShortBinaryTotal());
        BigDecimal effectiveMargin = account.getTotal().add(account.getFloatingPL()
             .subtract(account.getLockAmount().subtract(optFL)));

        setFieldValue(EFFECTIVE_MARGIN_ROW, formatMoney(effectiveMargin));

        final int PROJECTED_MARGIN_ROW = 20;
        // Index 20 holds the "Necessary Margin" label and index 21 the "Variation Margin" label.
        setFieldValue(PROJECTED_MARGIN_ROW, formatMoney(account.getNecessaryMargin()));

        final int NECESSARY_MARGIN_ROW = 21;
        setFieldValue(NECESSARY_MARGIN_ROW, formatMoney(subtractLimit(account, effectiveMargin)));
        necessaryMarginRow = NECESSARY_MARGIN_ROW;

        final int MARGIN_PERCENTAGE_ROW = 22;
        setFieldValue(MARGIN_PERCENTAGE_ROW, formatMarginPercentage(account, effectiveMargin));
        marginPercentageRow = MARGIN_PERCENTAGE_ROW;

        final int PROJECTED_MARGIN_PERCENTAGE = 23;
        // Index 23 is the "Projected Margin (%)" row.
        setFieldValue(PROJECTED_MARGIN_PERCENTAGE, formatProjectedMargin(account, effectiveMargin));
        projectedMarginRow = PROJECTED_MARGIN_PERCENTAGE;

        final int SETTLEMENT_LIMIT_ROW = 24;
        setFieldValue(SETTLEMENT_LIMIT_ROW, formatMoney(account.getSettlementLimit()));

        final int MARGIN_SETTLEMENT_ROW = 25;
        setFieldValue(MARGIN_SETTLEMENT_ROW, formatMoney(account.getMarginSettlement()));

        // When today's balance is shown, recalculate the margin fields from the account manager
        if (isSelectedDateToday())
            updateMarginFields(account);
        // The list redraws from displayedFields only after all rows are set, including any that
        // updateMarginFields overwrote.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the text in the row map whether or not the row is visible. For a visible row, it
     * updates the displayed entry with the same label if one exists and otherwise appends the row
     * map. value must not be null, since toString is called on it.
     */
    private void setFieldValue(int key, Object value) {
        Map<String, String> map = fieldMaps.get(key);

        // 1. Set the value in the map, no matter what
        map.put("value", value.toString());
        fieldMaps.set(key, map);

        // 2. If the visibility is true, reflect in the value in the displayed fields
        // as well
         if (visibilityMap.get(map.get("field"))) {
            // The search matters when updateMarginFields rewrites rows already shown; in the first
            // pass after the clear, rows are appended.
            String displayedField = map.get("field");
            for (int i = 0; i < displayedFields.size(); i++) {
                if (displayedFields.get(i).get("field").equals(displayedField)) {
                    displayedFields.get(i).put("value", value.toString());
                    return;
                }
            }
            displayedFields.add(fieldMaps.get(key));
        }
    }

    public void ibtnRefresh_onClick(View view) {
        // Reloads without resetting retryCount, so after an earlier success a failure is reported
        // at once.
        loadAccountData();
    }

    /**
     * Overwrites the recorded margin rows with live figures from the account manager. Returns
     * early when the client has no daily balance, but recalcBalances has still run by then.
     */
    public void updateMarginFields(AccountBalance account) {
        // Do nothing without a client code
        if (clientCode == null)
            return;

        DailyBalance dailyBalance =
                accountManager.findSymbolInfo(clientCode);
        
        accountManager.recalcBalances();
        if (dailyBalance == null)
            return;

        BigDecimal symbolLockAmount = dailyBalance.getLockAmount();
        BigDecimal lockAmount = accountManager.getBalance(clientCode);
        // Missing manager figures count as zero here and below.
        lockAmount = (lockAmount == null)? new BigDecimal("0") : lockAmount;
        setFieldValue(lockAmountRow, formatMoney(lockAmount));

        BigDecimal leveragedLockAmount = accountManager.getSymbolBalance(clientCode);
        leveragedLockAmount = (leveragedLockAmount == null)?
            new BigDecimal("0") : leveragedLockAmount;

        BigDecimal necessaryMargin = account.getNecessaryMargin();
        BigDecimal floatingPL = dailyBalance.getBalance();
        floatingPL = (floatingPL == null)? BigDecimal.ZERO : floatingPL;

        BigDecimal floatingLL = accountManager.getNetPosition(clientCode);
        floatingLL = (floatingLL == null)? BigDecimal.ZERO : floatingLL;
        setFieldValue(floatingLockRow, formatMoney(floatingLL));

        // Live effective margin is daily balance + lock amount - symbol lock amount - floating
        // lock, for example 200 + 1000 - 50 - 30 = 1120.
        BigDecimal effectiveMargin = floatingPL.add(lockAmount).subtract(symbolLockAmount).subtract(floatingLL);
        if (effectiveMargin == null)
            System.out.println("EM is null");
        setFieldValue(effectiveMarginRow, formatMoney(effectiveMargin));

        BigDecimal margin = effectiveMargin.subtract(necessaryMargin);

        setFieldValue(necessaryMarginRow, formatMoney(margin));

        BigDecimal marginPercentage = null;

        // The margin percentage is not calculated in credit mode
        if (!settings.isCreditMode()
                && necessaryMargin.compareTo(BigDecimal.ZERO) != 0
                && necessaryMargin.subtract(leveragedLockAmount).compareTo(BigDecimal.ZERO) != 0)
            marginPercentage = DecimalUtil.roundToDigits(new BigDecimal(effectiveMargin.subtract(leveragedLockAmount).doubleValue() /
		            (necessaryMargin.subtract(leveragedLockAmount).doubleValue()) * 100), 0, 1);

        // N/A is shown whenever no percentage was computed, which includes credit mode.
        setFieldValue(marginPercentageRow, marginPercentage != null ?
		        DecimalUtil.formatPercent(marginPercentage, 0, true) :
		        Localizer.lookup("N/A"));

        Localizer.lookup("N/A");
        if (settings.isCreditMode()) {
            // Credit mode shows a plain "0" in the projected margin row.
            setFieldValue(projectedMarginRow, "0");
        } else {
            // The manager's margin requirement plus OptNM is the projected margin. With 500 + 100
            // = 600, leveraged lock 100 and effective 1120, the percentage is 1020 / 500 * 100 =
            // 204, appended in parentheses after the amount.
            BigDecimal projMarginValue = accountManager.calcMarginRequirement(clientCode);

            projMarginValue = projMarginValue.add(account.getOptNM());
            String projectedMargin = formatMoney(projMarginValue);

            String projectedMarginPercentage = null;

	        if (projMarginValue.subtract(leveragedLockAmount).compareTo(BigDecimal.ZERO) == 0)
                projectedMarginPercentage = null;
	        else
                projectedMarginPercentage = DecimalUtil.formatPercent(new BigDecimal(effectiveMargin.subtract(leveragedLockAmount).doubleValue()
			    / (projMarginValue.subtract(leveragedLockAmount).doubleValue()) * 100), 0, true);

            if (projectedMarginPercentage != null) {
                projectedMargin += " (" + projectedMarginPercentage + ")";
            }
            setFieldValue(projectedMarginRow, projectedMargin);
        }
    }

}
