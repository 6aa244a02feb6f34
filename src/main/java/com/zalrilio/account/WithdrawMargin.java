/*
 * Screen for withdrawing margin funds. onCreate binds and translates the views, reads the minimum
 * amount from server config, shows it with the agent's code, and wires the submit button.
 * Submitting checks the typed amount against that minimum, runs MarginOutTask and waits for its
 * StatusResult, then shows a toast; it closes the screen only on status 1. MarginOutTask sends the
 * amount and login info through ClientRequests.setClientFundEx and wraps the returned int as the
 * status.
 */
package com.zalrilio.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.client.ClientRequests;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.exception.AppException;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.ExecutionException;

public class WithdrawMargin extends BaseActivity {

    @BindId(R.id.btnSubmit) private Button submitButton;
    @BindId(R.id.tvAccNo) private TextView accountNoView;
    @BindId(R.id.etWithdrawAmt) private EditText amountInput;
    @BindId(R.id.tvMinWithdrawAmt) private TextView minWithdrawView;

    private AppContext appContext;
    private FEControlManager accountInfo;
    /**
     * Set from server config in onCreate. Until then it is 0, so any non-negative amount would
     * pass the minimum check.
     */
    private int minAmount = 0;

    public void btnCancel_onClick(View view) {
        this.finish();
    }

    public void btnSubmit_onClick(View view) throws InterruptedException, ExecutionException {
        // the leading backslash keeps the currency symbol literal in the replaceAll below
        String withdrawCurrency = "\\" + accountInfo.getAgentInfo().getCode() + String.valueOf(this.minAmount);
        String withdrawAmt = this.amountInput.getText().toString().trim();
        Toast msgToShow = null;
        StatusResult result;
        String errMsg = "";

        // Blank input and text that does not parse as a number both end in the same minimum-amount
        // toast.
        if (!withdrawAmt.equalsIgnoreCase("")) {
            BigDecimal bdAmt = null;
            try {
                bdAmt = new BigDecimal(withdrawAmt);
            } catch (NumberFormatException e) {
                // Text that cannot be read as an amount gets the minimum-amount message below.
            }

            // The amount must be at least minAmount. With a minimum of 100, amounts of 100 and
            // 150.5 go on to the task, while 99.99 gets the minimum message.
            if (bdAmt != null && bdAmt.compareTo(new BigDecimal(this.minAmount)) >= 0) {
                MarginOutTask task = new MarginOutTask(this.getParent(), appContext.getSession(), bdAmt);
                // get() blocks the click handler until the task finishes. Its InterruptedException
                // and ExecutionException propagate to the listener set in onCreate.
                result = (StatusResult) task.execute().get();

                if (result == null) {
                    errMsg = getLocalizedText("Error - Unable to process WithdrawMargin");
                } else {
                    // Only status 1 counts as success and ends the activity. Statuses 10 to 16 and
                    // every other value fall through to the same generic error toast.
                    switch (result.getStatus()) {
                        case 1:
                            msgToShow = Toast.makeText(this, getLocalizedText("Success"), Toast.LENGTH_LONG);
                            msgToShow.show();
                            this.finish();
                            return;
                        case 10 :
                        case 11 :
                        case 12 :
                        case 13 :
                        case 14 :
                        case 15 :
                        case 16 :
                        default:
                            errMsg = getLocalizedText("Error");
                    }
                }

                msgToShow = Toast.makeText(this, errMsg, Toast.LENGTH_LONG);
            }
            else {
                msgToShow = Toast.makeText(getApplicationContext(), getLocalizedText("Val_Amount_Must_Greater_Min").replaceAll("%1", withdrawCurrency), Toast.LENGTH_LONG);
            }
        }
        else {
            msgToShow = Toast.makeText(getApplicationContext(), getLocalizedText("Val_Amount_Must_Greater_Min").replaceAll("%1", withdrawCurrency), Toast.LENGTH_LONG);
        }

        msgToShow.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.margin_out);
        bindViews();
        translateViews(R.id.tvAccNoTitle, R.id.tvMinWithdrawAmtTitle, R.id.tvWithdrawAmtTitle, R.id.btnCancel, R.id.btnSubmit);

        appContext = this.getAppContext();
        accountInfo = this.appContext.getState();
        accountNoView.setText(appContext.getLoginInfo().getName());
        ServerConfig cfg = AppContext.getServerConfig();
        minAmount = cfg.getMarginOutMultiply();
        minWithdrawView.setText(accountInfo.getAgentInfo().getCode()+ minAmount);

        TextView tv = (TextView) this.findViewById(R.id.tvCurrencySymbol);
        tv.setText(accountInfo.getAgentInfo().getCode() + " ");
        amountInput.setHint(getLocalizedText("Amount"));

        // Checked exceptions from btnSubmit_onClick are caught here and only logged, so the user
        // gets no toast for them.
        this.submitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Starts as the ExecutionException text, which is why the empty ExecutionException
                // catch still logs a message.
                String errMsg = "Error processing WithdrawMargin - ExcustionException";
                try {
                    btnSubmit_onClick(v);
                    return;
                } catch (InterruptedException e) {
                    errMsg = "Error processing WithdrawMargin - InterruptedException";
                } catch (ExecutionException e) {
                }
                Log.e("WithdrawMargin", errMsg);
            }
        });
    }


    /**
     * An inner class, so doInBackground can read the activity's appContext for the session user
     * and login info.
     */
    public class MarginOutTask extends ProgressTask {
        private final Context context;
        private BigDecimal bdAmt;
        private Throwable error;

        public MarginOutTask(Context appContext, TradeFacade appSession, BigDecimal bdAmt) {
            this.context = appContext;
            this.bdAmt = bdAmt;
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            try {
                // The int from the request becomes the status that btnSubmit_onClick switches on.
                // setClientFundEx returns -1 when the reply cannot be read as an int.
                int i = ClientRequests.setClientFundEx(appContext.getSession().getUser(), appContext.getLoginInfo().getActive(), appContext.getLoginInfo().getName(), this.bdAmt, "");
                StatusResult result = new StatusResult();
                result.setStatus(i);
                return result;
            } catch (ServiceException se) {
            }
            catch (AppException e) {
                e.printStackTrace();
            }

            // A ServiceException or AppException leaves a null result, which btnSubmit_onClick
            // turns into the unable-to-process message.
            return null;
        }

        @Override
        protected void onPreExecute() {
            this.showProgress(context, Localizer.lookup("Margin Withdrawal"), null, null);
        }

        @Override
        protected void onPostExecute(StatusResult result) {
            this.dismissProgress();

            if (this.error != null)
            {
                Log.e("WithdrawMargin", "Error in MarginOutTask", error);
                this.showError(error, context);
            }
        }
    }

}
