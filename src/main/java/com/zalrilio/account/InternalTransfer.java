/*
 * Activity screen that sends an internal fund transfer to an account chosen from a drop-down list.
 * onCreate reads the minimum amount from server config. It then builds a spinner of destination
 * names from the session's pending list, removing the current client name and, when configured,
 * the "Forex" entry. A parallel list keeps the untranslated names. Pressing Submit passes the
 * trimmed amount, the spinner and that list to submitTransfer, which checks the amount against the
 * minimum and runs TransferTask. It then waits for the task's StatusResult and shows a toast,
 * closing the screen only on status 1.
 */
package com.zalrilio.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.client.ClientRequests;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.packet.PacketException;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.ProgressTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class InternalTransfer extends BaseActivity {
    private FEControlManager session;
    private AppContext appContext;
    /**
     * Minimum transfer amount. It stays 0 until onCreate replaces it with the server config's
     * margin-out multiply value, so the check in submitTransfer relies on onCreate having run.
     */
    private int minAmount = 0; 

    /**
     * trasAmt is expected already trimmed; text that BigDecimal cannot read, such as "", gets the
     * minimum-amount message. The destination code is taken from transAccList at the spinner's
     * selected position, so the list and the spinner must share one ordering.
     */
    public void submitTransfer(View v, Spinner s, List transAccList, String trasAmt) throws InterruptedException, ExecutionException {
        Toast toast; 
        
        // The leading backslash keeps the currency symbol literal in replaceAll
        String strMinTransAmt = "\\" + session.getAgentInfo().getCode() + String.valueOf(minAmount);
        
        // Stays null when parsing fails, which sends the flow to the minimum-amount message below.
        BigDecimal qty = null;
        try {
            qty = new BigDecimal(trasAmt);
        } catch (NumberFormatException nfe) {
            // An empty or unreadable amount gets the same minimum-amount message as one that is
            // too small.
        }
        if(qty == null){
            toast = Toast.makeText(getApplicationContext(), translate("Val_Internal_Transfer_Min").replaceAll("%1", strMinTransAmt), Toast.LENGTH_LONG);
            toast.show();
        } else {
            // compareTo ignores scale. With a minimum of 100, "100.00" passes (result 0) and
            // "99.5" fails (result -1).
            BigDecimal min = new BigDecimal(minAmount);

            if (qty.compareTo(min) >= 0) {
                // The activity itself is passed as the context the task uses for its progress
                // dialog and error display.
                TransferTask txnTask = new TransferTask(this ,appContext.getSession(), s, transAccList, qty);
                String msg;
                // get() waits on the calling thread until doInBackground returns.
                // InterruptedException and ExecutionException pass up to the Submit click handler,
                // which logs them.
                StatusResult result = txnTask.execute().get();

                // A null result means doInBackground caught a ServiceException or PacketException.
                if (result == null) {
                    msg = translate("Error - Unable to process Internal Transfer");
                } else {
                    // Status 1 is the only success: it shows its own toast, finishes the activity
                    // and returns before the shared toast below. Every other code, listed or not,
                    // maps to the same generic error text.
                    switch (result.getStatus()) {
                        case 1:
                            msg = translate("Success");
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            this.finish();
                            return;
                        case 10:
                            msg = translate("Error");
                            break;
                        case 11:
                            msg = translate("Error");
                            break;
                        case 12:
                            msg = translate("Error");
                            break;
                        case 13:
                            msg = translate("Error");
                            break;
                        case 14:
                            msg = translate("Error");
                            break;
                        case 15:
                            msg = translate("Error");
                            break;
                        case 16:
                            msg = translate("Error");
                            break;
                        default:
                            msg = translate("Error");
                            break;
                    }
                }

                toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // Reached when the amount parses but is below minAmount, e.g. 50 against a minimum
                // of 100.
                toast = Toast.makeText(getApplicationContext(), translate("Val_Internal_Transfer_Min").replaceAll("%1", strMinTransAmt), Toast.LENGTH_LONG);
                toast.show();
            }

        }
    }

    public void btnCancel_onClick(View v) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internal_transfer);

        bindViews();

        appContext = getAppContext();
        session = appContext.getState();

        TextView tvAccNo = (TextView)findViewById(R.id.tvAccNo);
        tvAccNo.setText(appContext.getLoginInfo().getName());

        // Must be set before submitTransfer runs, since the minimum check and both minimum
        // messages read this field.
        minAmount = AppContext.getServerConfig().getMarginOutMultiply();
        
        TextView tvMinTransAmt = (TextView)findViewById(R.id.tvMinTransAmt);
        tvMinTransAmt.setText(session.getAgentInfo().getCode() + minAmount);

        TextView tvCountrySym = (TextView)findViewById(R.id.tvCurrencySymbol);
        tvCountrySym.setText(session.getAgentInfo().getCode() + " ");

        // Copied into a new ArrayList so the removals below leave the user's own pending list
        // unchanged.
        List transToAcc = new ArrayList(getAppContext().getSession().getUser().getPendingList());
        
        if (AppContext.getServerConfig().isForexBranchHidden()) {
            // List.remove(Object) removes only the first equal entry and does nothing when there
            // is none.
            transToAcc.remove("Forex");
        }
        
        // Keeps the current client's own name out of the destination choices.
        transToAcc.remove(getAppContext().getSession().getUser().getClientName());

        FrameLayout lytSpnTransToAcc = (FrameLayout) findViewById(R.id.lytSpnTransToAcc);
        // The spinner is inflated through the parent activity and added to lytSpnTransToAcc below,
        // rather than being found in this activity's layout.
        final Spinner s = (Spinner)LayoutInflater.from(getParent()).inflate(R.layout.drop_down_spinner, null);
        // Final so the Submit listener can capture it. It holds the untranslated names that are
        // sent as destination codes.
        final List transAccCode = new ArrayList();

        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Index i in the adapter holds the translated label and index i in transAccCode holds the
        // raw name, so the spinner position maps straight back to the code that is submitted.
        for (int i=0; i<transToAcc.size();i++){
            dataAdapter.add(translate((String) transToAcc.get(i)));
            transAccCode.add(transToAcc.get(i));
        }
        s.setAdapter(dataAdapter);

        lytSpnTransToAcc.addView(s);

        TextView tvAccNoTitle = (TextView)findViewById(R.id.tvAccNoTitle);
        tvAccNoTitle.setText(translate("Account No."));

        TextView tvMinTransAmtTitle = (TextView)findViewById(R.id.tvMinTransAmtTitle);
        tvMinTransAmtTitle.setText(translate("Minimum Transfer Amount"));

        TextView tvTransAmtTitle = (TextView)findViewById(R.id.tvTransAmtTitle);
        tvTransAmtTitle.setText(translate("Transfer Amount"));

        TextView tvTransToAccTitle = (TextView)findViewById(R.id.tvTransToAccTitle);
        tvTransToAccTitle.setText(translate("Account"));
        
        final EditText etTrasAmt = (EditText)findViewById(R.id.etTrasAmt);
        etTrasAmt.setHint(translate("Amount"));
        
        // Posted so the focus request runs after the view is attached and laid out.
        etTrasAmt.post(new Runnable() {
            public void run() {
                etTrasAmt.requestFocus();
            }
        });  

        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setText(translate("Cancel"));

        Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
        btnSubmit.setText(translate("Submit"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String msg = "Error processing internal transfer";

                try {
                    // The amount is trimmed here, which submitTransfer expects of its argument.
                    submitTransfer(v,s, transAccCode,etTrasAmt.getText().toString().trim());
                    return;
                } catch (InterruptedException e) {
                    msg = msg + " - InterruptedException";
                } catch (ExecutionException ee) {
                    msg = msg +" - ExcustionException";
                }

                // Reached only when submitTransfer threw. A normal completion returns above
                // without logging.
                Log.e(InternalTransfer.class.getSimpleName(), msg);
            }
        });
    }

    /**
     * Inner (non-static) class: doInBackground reads the outer activity's appContext for the user
     * and login details.
     */
    public class TransferTask extends ProgressTask {

        private Throwable error;
        private final Context context;
        private final Spinner accountSpinner;
        private final TradeFacade credentials;
        private BigDecimal amount;
        private List accountCodes;

        public TransferTask(Context context,TradeFacade credentials, Spinner accountSpinner,List ac, BigDecimal amount) {
            this.context = context;
            this.credentials = credentials;
            this.accountSpinner = accountSpinner;
            this.amount = amount;
            accountCodes = ac;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog titled with the localized "Account" text before the
            // background work starts.
            super.showProgress(context,Localizer.lookup("Account"), null, null);
        }

        @Override
        protected StatusResult doInBackground(Void... nothing) {
            // Failures are reported to the caller as a null result
            try {
                // The destination is the raw name in accountCodes at the spinner's currently
                // selected position, which relies on the shared ordering built in onCreate.
                int status = ClientRequests.setClientFundInternalTransfer(
                        appContext.getSession().getUser(),
                        appContext.getLoginInfo().getActive(),
                        appContext.getLoginInfo().getName(),
                        credentials.getUser().getBranchId(),
                        (String) accountCodes.get( accountSpinner.getSelectedItemPosition()),
                        amount);

                // Wraps the integer status in a StatusResult so submitTransfer can switch on
                // getStatus().
                StatusResult result = new StatusResult();
                result.setStatus(status);
                return result;
            } catch (ServiceException se) {
            } catch (PacketException pe) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(StatusResult result) {
            // Closes the progress dialog. The error branch runs only when the error field has been
            // set.
            dismissProgress();
            if (this.error != null) {
                Log.e(InternalTransfer.class.getSimpleName(), "Error in InternalTransferTask", error);
                showError(error, this.context);
            }
        }
    }

}
