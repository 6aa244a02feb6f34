/*
 * Lists the clients that have login status 1 and whose agent code equals the current login name,
 * and lets the user log out the checked ones. A background account fetch feeds showClients, which
 * renders one checkbox row per eligible client and tags each row with its client code. Save
 * collects the checked codes and runs a task that logs each out in the background, then updates
 * each row's status text and disables the checkbox where the reply status is 1. The parent
 * activity is cast to TabActivityGroup and owns the fetch and logout progress dialogs.
 */
package com.zalrilio.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.ClientStatus;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.RowRenderer;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.TradeStatusMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogoutMultipleClient extends BaseActivity {

    @BindId(android.R.id.empty)
    private TextView emptyView;

    @BindId(R.id.btnSave)
    private Button saveButton;

    @BindId(R.id.lytList)
    private LinearLayout clientList;

    private TabActivityGroup host;
    private AppContext appContext;

    /**
     * The single key is bound to the row's checkbox, so the checkbox text itself is the client
     * code.
     */
    private static final String[] columnKeys = {"ClientCode"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logout_multiple_client);

        bindViews();

        translateViews(R.id.btnSave, R.id.btnContinue, android.R.id.empty);

        host = (TabActivityGroup) getParent();
        appContext = getAppContext();

        new FetchAccountTask(host, appContext) {

            @Override
            protected void onPostExecute(StatusResult result) {
                super.onPostExecute(result);
                if (result == null)
                    return;

                showClients((List<ClientStatus>) result.getPayload());
            }

        }.execute();
    }

    public void btnContinue_onClick(View view) {
        finish();
    }

    public void btnSave_onClick(View view) {
        // An empty selection still starts the task; it then makes no calls and updates no rows.
        List clients = getCheckedClients();

        new LogoutClientTask(host, clients).execute();
    }

    private List<String> getCheckedClients() {
        List<String> clients = new ArrayList<String>(clientList.getChildCount());

        for (int i = 0; i < clientList.getChildCount(); i++) {
            View view = clientList.getChildAt(i);
            CheckBox chbClientCode =
                    (CheckBox) view.findViewById(R.id.chbClientCode);
            String clientCode = (String) view.getTag();

            if (chbClientCode.isChecked())
                clients.add(clientCode);
        }

        return clients;
    }

    private void showClients(List<ClientStatus> clients) {
        // With no clients Save is disabled and no rows are rendered; a non-empty list that has no
        // eligible client still renders an empty list.
        if( clients == null || clients.size() == 0 ){
            saveButton.setEnabled(false);
            return;
        }

        List<String> clientCodes = new ArrayList<String>(
                clients.size());

        // A null agent code is excluded before equals is called on it.
        for (ClientStatus cs : clients)
            if (cs.getLoginStatus() == 1 &&
                    cs.getAgentCode() != null &&
                    (cs.getAgentCode().equals(appContext.getLoginInfo().getName())) )
                clientCodes.add(cs.getClientCode());

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>(
                clientCodes.size());

        for (String cc : clientCodes) {
            Map<String, String> row = new HashMap<String, String>(
                    columnKeys.length);

            row.put(columnKeys[0], cc);
            rows.add(row);
        }

        new RowRenderer(
                this,
                rows,
                R.layout.logout_multiple_client_itemrow,
                columnKeys,
                new int[]{R.id.chbClientCode},
                clientList,
                emptyView);

        // Child i is taken as the row for clientCodes.get(i); the tag lets getCheckedClients and
        // updateClientStatuses find a row's client.
        for (int i = 0; i < clientCodes.size(); i++) {
            View child = clientList.getChildAt(i);

            child.setTag(clientCodes.get(i));
        }
    }

    /**
     * Logs out each code in list order; a failing call stores the exception and a null result and
     * the loop goes on. Any exception makes onPostExecute show only that error and leave every row
     * unchanged.
     */
    private class LogoutClientTask
            extends ProgressTask {
        private Context context;
        private List<String> clientCodes;
        private List<StatusResult> results;
        private Throwable error;

        public LogoutClientTask(Context context, List<String> clientCodes) {
            this.context = context;
            this.clientCodes = clientCodes;
        }

        @Override
        protected void onPreExecute() {
            showProgress(
                    this.context,
                    translate("Logout Client"),
                    null,
                    null);
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            this.results = new ArrayList<StatusResult>(this.clientCodes.size());

            for (String cc : this.clientCodes)
                try {
                    StatusResult result = getAppContext().getSession().logoutClient(cc);

                    this.results.add(result);

                } catch (Throwable ex) {
                    this.error = ex;

                    this.results.add(null);
                }

            // Outcomes are kept in results, index-aligned with clientCodes; the return value is
            // unused.
            return null;
        }

        @Override
        protected void onPostExecute(StatusResult dummy) {
            dismissProgress();

            if (this.error != null) {
                showError(this.error, this.context);
                return;
            }

            updateClientStatuses(this.clientCodes, this.results);
        }

    }

    /**
     * Rows are found by their client code tag. Status 1 unchecks, disables and greys the checkbox
     * so that client cannot be selected for another logout; every non-null result also makes the
     * status text visible.
     */
    private void updateClientStatuses(List<String> clientCodes, List<StatusResult> results) {
        for (int i = 0; i < clientCodes.size(); i++) {
            String clientCode = clientCodes.get(i);
            StatusResult result = results.get(i);

            View row = clientList.findViewWithTag(clientCode);
            CheckBox chbClientCode = (CheckBox) row.findViewById(R.id.chbClientCode);
            TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);

            String message;

            if (result == null)
                message = translate("Error");

            else {
                if (result.getStatus() == 1) {
                    chbClientCode.setChecked(false);
                    chbClientCode.setEnabled(false);
                    chbClientCode.setTextColor(getResources().getColor(R.color.quoteInactive));
                }

                tvStatus.setVisibility(View.VISIBLE);

                message = TradeStatusMessages.logoutMessage(
                        appContext.getTranslator(),
                        result.getStatus());
            }

            tvStatus.setText(message);
        }
    }

}
