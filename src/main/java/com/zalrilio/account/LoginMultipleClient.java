/*
 * Builds a per-client login screen: a background account fetch supplies client statuses, which
 * become one row per client, each tagged with its client code so later steps can find it. Save
 * logs in every client with a typed password on a background task and then refreshes those rows,
 * redrawing the rows whose reply status is 1 as logged in. When PAMM allocation is enabled and
 * some row shows allocation controls, the same Save also runs a second task that checks the edited
 * allocations and selections, writes them into the cached session allocations and sends any
 * changes. The fields fromLogin, allocationEnabled and allocationChanged, set before or while rows
 * are built, decide what Back, Continue and Save do.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.ClientStatus;
import com.zalrilio.trade.PammAllocation;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.RowRenderer;
import com.zalrilio.ui.util.TradeStatusMessages;
import com.zalrilio.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the clients returned by the account fetch. Clients not yet logged in can be logged in with
 * a password. When PAMM allocation is enabled, clients already logged in can have their allocation
 * and selection edited. The screen runs either standalone right after login (extra
 * "com.zalrilio.bFromLogin" true) or inside a parent activity.
 */
public class LoginMultipleClient extends BaseActivity {

    @BindId(android.R.id.empty)
    private TextView emptyView;

    @BindId(R.id.lytList)
    private LinearLayout clientList;

    @BindId(R.id.btnSave)
    private Button saveButton;

    @BindId(R.id.lyPammText)
    private LinearLayout pammTextLayout;

    /**
     * Owner for the fetch, login and save progress dialogs: this activity when started from login,
     * otherwise the parent activity that hosts it.
     */
    private Context context;
    private AppContext appContext;
    /**
     * Read from the intent extra; true makes Back open the exit dialog and Continue start order
     * initialization toward the main tabs instead of just finishing.
     */
    private boolean fromLogin;
    /**
     * Computed in showClients before any row is set up, because setupRow reads it; SaveClientTask
     * reads it again before sending.
     */
    private boolean allocationEnabled;
    /**
     * Set by setupRow whenever a logged-in row gets allocation controls and never cleared here, so
     * from then on every Save also runs SaveClientTask, which reports No Change when nothing was
     * edited.
     */
    private boolean allocationChanged;

    /**
     * Row map keys, in the same order as the view ids given to RowRenderer: the client code goes
     * to tvClientCode and the status text to tvStatus.
     */
    private static final String[] columnKeys = {"ClientCode", "Status"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before any layout, view binding or fetch if the app context is not initialized.
        if (!getAppContext().isInitialized())
            return;

        setContentView(R.layout.login_multiple_client);

        bindViews();

        translateViews(R.id.btnSave, R.id.btnContinue, android.R.id.empty);

        fromLogin = getIntent().getBooleanExtra("com.zalrilio.bFromLogin", false);
        context = this.fromLogin ? this : getParent();
        appContext = getAppContext();

        // The fetch runs in the background; showClients runs only on a non-null result, so a
        // failed fetch leaves the list unrendered.
        new FetchAccountTask(context, appContext) {

            @Override
            protected void onPostExecute(StatusResult result) {
                super.onPostExecute(result);

                if (result == null)
                    return;

                showClients((List<ClientStatus>) result.getPayload());
            }

        }.execute();
    }

    @Override
    public void onBackPressed() {
        // Standalone after login, Back opens dialog id 1001, which onCreateDialog maps to the exit
        // dialog; embedded, Back just closes this screen.
        if (this.fromLogin)
            showDialog(1001);

        else
            finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id){
            case 1001:
                return UiHelper.createExitDialog(this);

            default:
                return super.onCreateDialog(id);
        }
    }

    public void btnContinue_onClick(View view) {
        UiHelper.hideKeyboard(this);

        if (this.fromLogin)
            appContext.getState().startOrderInit(this, new Intent(this, TabMain.class), true);
        else
            finish();
    }

    /**
     * Both tasks start from the same click and run independently; the allocation save runs only
     * once some logged-in row has been given allocation controls.
     */
    public void btnSave_onClick(View view) {
        UiHelper.hideKeyboard(this);

        new LoginClientTask(context, collectPasswords()).execute();

        if (allocationChanged) {
            SaveClientTask saveClientTask = new SaveClientTask(context);
            saveClientTask.execute();
        }
    }

    /**
     * Maps each row's client code tag to its typed password, in row order, skipping empty fields;
     * for example rows A typed x, B empty, C typed y give {A=x, C=y}. LinkedHashMap keeps this
     * order so LoginClientTask's results line up index for index with the key list rebuilt later.
     */
    private Map<String, String> collectPasswords() {
        Map<String, String> passwords = new LinkedHashMap<String, String>(
                clientList.getChildCount());

        for (int i = 0; i < clientList.getChildCount(); i++) {
            View view = clientList.getChildAt(i);
            EditText etPassword = (EditText) view.findViewById(R.id.etPassword);
            String clientCode = (String) view.getTag();
            String password = etPassword.getText().toString();

            if (password.length() > 0)
                passwords.put(clientCode, password);
        }

        return passwords;
    }

    private void showClients(List<ClientStatus> clients) {
        // With no clients there is nothing to log in, so Save is disabled and no rows, tags or
        // PAMM text are set up.
        if( clients == null || clients.size() == 0 ){
            saveButton.setEnabled(false);
            return;
        }

        List<Map<String, String>> rows =
                new ArrayList<Map<String, String>>(clients.size());

        for (ClientStatus c : clients) {
            Map<String, String> row =
                    new HashMap<String, String>(columnKeys.length);

            row.put(columnKeys[0], c.getClientCode());
            // The status text comes from the client's status together with the current login name.
            row.put(columnKeys[1], TradeStatusMessages.clientLoginConflictMessage(
                    appContext.getTranslator(),
                    c,
                    appContext.getLoginInfo().getName()));

            rows.add(row);
        }

        // The loop below takes child i of clientList as the row for clients.get(i), so it relies
        // on the rendered rows keeping list order.
        new RowRenderer(
                this,
                rows,
                R.layout.login_multiple_client_itemrow,
                columnKeys,
                new int[] {
                        R.id.tvClientCode,
                        R.id.tvStatus},
                clientList,
                emptyView);

        // All three conditions must hold; for example an active login whose user has an empty PAMM
        // list leaves allocations off for every row.
        allocationEnabled = AppContext.getServerConfig().isShowPammSetting()
                && appContext.getLoginInfo().getActive()
                && (appContext.getSession().getUser().getAepammList().size() > 0);

        boolean isExistingLogin = false;

        for (int i = 0; i < clients.size(); i++) {
            View child = clientList.getChildAt(i);
            ClientStatus client = clients.get(i);
            // Login status 1 counts as already logged in: the row gets no password entry and, if
            // allocations are enabled, gets allocation controls.
            boolean isExisting = ( client.getLoginStatus() == 1 );

            setupRow(child, isExisting, client.getClientCode());

            // This tag is how collectPasswords, SaveClientTask and updateClientStatuses (through
            // findViewWithTag) map a row back to its client.
            child.setTag(client.getClientCode());

            if(isExisting)
                isExistingLogin = true;
        }

        // The PAMM header shows only when allocations are enabled and at least one row is logged
        // in, which is exactly when some row shows allocation controls.
        this.pammTextLayout.setVisibility(
                (allocationEnabled && isExistingLogin) ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets a row's controls for not-logged-in or logged-in state and may run again on the same row
     * after a successful login. The first three settings are defaults that the allocation branch
     * overrides: for example with allocations enabled and isExisting false the password and status
     * show while allocation and checkbox are gone; with isExisting true the reverse holds and the
     * client code moves to tvClientCode2.
     */
    private void setupRow(View row, boolean isExisting, String clientCode) {
        EditText etPassword = (EditText) row.findViewById(R.id.etPassword);
        EditText etAllocation = (EditText) row.findViewById(R.id.etAllocation);
        CheckBox chbSelected = (CheckBox) row.findViewById(R.id.chbSelected);
        TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);
        TextView tvClientCode = (TextView) row.findViewById(R.id.tvClientCode);
        TextView tvClientCode2 = (TextView) row.findViewById(R.id.tvClientCode2);

        // INVISIBLE, unlike GONE, keeps the space the password field takes in the row.
        etPassword.setVisibility(isExisting ? View.INVISIBLE : View.VISIBLE);
        etAllocation.setVisibility(allocationEnabled ? View.VISIBLE : View.GONE);
        chbSelected.setVisibility(allocationEnabled ? View.VISIBLE : View.GONE);

        if (allocationEnabled) {
            etAllocation.setVisibility(isExisting ? View.VISIBLE : View.GONE);
            chbSelected.setVisibility(isExisting ? View.VISIBLE : View.GONE);
            tvStatus.setVisibility(isExisting ? View.GONE : View.VISIBLE);
            tvClientCode.setVisibility(isExisting ? View.GONE : View.VISIBLE);
            tvClientCode2.setVisibility(isExisting ? View.VISIBLE : View.GONE);

            if (isExisting) {
                allocationChanged = true;

                // tvClientCode2 takes the code that RowRenderer put in tvClientCode, since
                // tvClientCode is hidden in this state.
                tvClientCode2.setText(tvClientCode.getText());

                // The cached allocation for this client fills the field and checkbox;
                // SaveClientTask later compares the edited values against this same object.
                PammAllocation avg = (PammAllocation) appContext.getSession().getUser().getAepammMap().get(clientCode);

                etAllocation.setText(String.valueOf(avg.getParam()));
                chbSelected.setChecked(avg.isActive());
            }
        }
    }

    /**
     * Logs in each client of the password map in map order on the background thread, one call per
     * entry. A failing call adds null for that client and keeps the last exception, and the loop
     * goes on; any exception makes onPostExecute show only that error and leave all rows
     * unchanged, including those whose login succeeded.
     */
    private class LoginClientTask
            extends ProgressTask {

        private Context context;
        private Map<String, String> passwords;

        private List<StatusResult> results;
        private Throwable error;

        public LoginClientTask(Context context, Map<String, String> passwords) {
            this.context = context;
            this.passwords = passwords;
        }

        @Override
        protected void onPreExecute() {
            showProgress(
                    this.context,
                    translate("Login Client"),
                    null,
                    null);
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            this.results = new ArrayList<StatusResult>(this.passwords.size());

            for (Map.Entry<String, String> i : this.passwords
                    .entrySet()) {
                String clientCode = i.getKey();
                String password = i.getValue();
                StatusResult result;

                try {
                    result = appContext.getSession().loginClient(
                            clientCode,
                            password);

                    this.results.add(result);

                } catch (Throwable ex) {
                    this.error = ex;

                    this.results.add(null);
                }
            }

            // The task's own return value is unused; outcomes travel in the results field.
            return null;
        }

        @Override
        protected void onPostExecute(StatusResult result) {
            dismissProgress();

            if (this.error != null) {
                showError(this.error, this.context);
                return;
            }

            // The key list is rebuilt from the same LinkedHashMap, so clientCodes index i matches
            // results.get(i).
            updateClientStatuses(new ArrayList<String>(passwords.keySet()), results);
        }
    }

    /**
     * Walks the two parallel lists, finding each row by its client code tag and clearing its
     * password. A null result shows Error; otherwise the translated status is shown, and status 1
     * reruns setupRow as logged in, which hides the password and, with allocations enabled, shows
     * the allocation controls and sets allocationChanged.
     */
    private void updateClientStatuses(List<String> clientCodes, List<StatusResult> results) {
        for (int i = 0; i < clientCodes.size(); i++) {
            String clientCode = clientCodes.get(i);
            StatusResult result = results.get(i);

            View row = clientList.findViewWithTag(clientCode);
            TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);
            EditText etPassword = (EditText) row.findViewById(R.id.etPassword);

            etPassword.setText(null);

            if (result == null)
                tvStatus.setText(translate("Error"));

            else {
                tvStatus.setText(TradeStatusMessages.loginStatusMessage(
                        appContext.getTranslator(),
                        result.getStatus()));

                if (result.getStatus() == 1)
                    setupRow(row, true, clientCode);
            }
        }
    }

    /**
     * Reads the allocation fields of visible rows and updates the cached PammAllocation objects in
     * place. If anything changed, the full list and the changed subset are sent together.
     */
    private class SaveClientTask
            extends ProgressTask {
        private Context context;
        private Throwable error;
        // -2: nothing was sent, -1: allocation disabled, otherwise the server's reply
        private int result = -2;
        /**
         * One entry per child of clientList in child order, including rows whose allocation field
         * is hidden, so onPostExecute can index it by child position.
         */
        private ArrayList allocations;
        /**
         * Counts shown allocation fields left empty; their cached param is kept and written back
         * into the field after the save.
         */
        private int emptyCount;

        public SaveClientTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showProgress(
                    this.context,
                    translate("Save"),
                    null,
                    null);
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            // Every shown allocation is read before any cached one changes; one that is not a
            // number ends the save with its error and no dialog (result below 1).
            for (int i = 0; i < clientList.getChildCount(); i++) {
                EditText etAllocation = (EditText) clientList.getChildAt(i).findViewById(R.id.etAllocation);
                String allocation = etAllocation.getText().toString();

                if (etAllocation.isShown() && !allocation.equals(""))
                    try {
                        Integer.parseInt(allocation);
                    } catch (NumberFormatException ex) {
                        this.error = ex;
                        this.result = -1;
                        return null;
                    }
            }

            this.allocations = new ArrayList<PammAllocation>();
            ArrayList changes = new ArrayList<PammAllocation>();

            // Second pass: compares each shown field and checkbox with the cached allocation and
            // writes differences into it before any server call. For example cached param 10 and
            // inactive, field 15 and checked, sets param 15 and active and adds the allocation to
            // changes; an empty field adds one to emptyCount and only the checkbox is compared.
            for (int i = 0; i < clientList.getChildCount(); i++) {
                View view = clientList.getChildAt(i);
                EditText etAllocation = (EditText) view.findViewById(R.id.etAllocation);
                CheckBox chbSelected = (CheckBox) view.findViewById(R.id.chbSelected);
                String clientCode = (String) view.getTag();

                PammAllocation a = (PammAllocation) appContext.getSession().getUser().getAepammMap().get(clientCode);
                boolean bChanged = false;

                if (etAllocation.isShown()) {
                    String allocation = etAllocation.getText().toString();
                    boolean selected = chbSelected.isChecked();

                    if (allocation.equals(""))
                        this.emptyCount++;

                    else if (Integer.parseInt(allocation) != a.getParam()) {
                        a.setParam(Integer.parseInt(allocation));

                        bChanged = true;
                    }

                    if (selected != a.isActive()) {
                        a.setActive(selected);

                        bChanged = true;
                    }

                    if (bChanged)
                        changes.add(a);
                }

                // Added for every row, shown or not, so allocations.get(i) stays matched to child
                // i.
                this.allocations.add(a);
            }

            // allocationEnabled is checked again here; when false the cached allocations have
            // still been changed, but nothing is sent and result becomes -1.
            if (changes.size() > 0)
                this.result = allocationEnabled
                        ? appContext.getSession().getUser().updateAepammList(this.allocations, changes)
                        : -1;


            return null;
        }

        @Override
        protected void onPostExecute(StatusResult dummy) {
            // Refills each still-empty allocation field with its cached param and stops once
            // emptyCount reaches zero; for example two empty fields give emptyCount 2 and the loop
            // ends after the second refill. After a parse error emptyCount is 0 and allocations
            // was never built, so the loop body does not run.
            for (int i = 0; this.emptyCount > 0 && i < clientList.getChildCount(); i++) {
                EditText view = (EditText) clientList.getChildAt(i).findViewById(R.id.etAllocation);

                if (view.getText().toString().equals("")) {
                    PammAllocation a = (PammAllocation) this.allocations.get(i);

                    view.setText(String.valueOf(a.getParam()));
                    this.emptyCount--;
                }
            }

            dismissProgress();

            // -2 gives No Change, any value below 1 (disabled, parse error or a server reply under
            // 1) gives an empty message and no dialog, and 1 or more gives Success.
            String msg = this.result == -2
                    ? Localizer.lookup("No Change")
                    : (this.result < 1 ? "" : Localizer.lookup("Success"));

            if (!msg.equals(""))
                try {
                    new AlertDialog.Builder(this.context)
                            .setMessage(msg)
                            .setTitle(Localizer.lookup("PAMM")
                                    + " - "
                                    + Localizer.lookup("Reply"))
                            .setNeutralButton(
                                    Localizer.lookup("OK"),
                                    null)
                            .show();

                } catch (Throwable ex) {
                    Log.e(LoginMultipleClient.class.getSimpleName(),
                            "Failed to show Msg_No_Action in a dialog",
                            ex);
                }

            // A parse error from the first pass is shown here, after the dialog step, which it
            // skips because result is -1.
            if (this.error != null)
                showError(this.error, this.context);
        }
    }
}
