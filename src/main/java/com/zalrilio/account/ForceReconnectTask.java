/*
 * Resets the trade session and then turns its auto refresh off, behind a progress dialog titled
 * with the localized Account text. Any Throwable from either call is stored in the error field.
 * After the dialog is dismissed, that error is logged and shown to the user.
 */
package com.zalrilio.account;

import android.content.Context;
import android.util.Log;

import com.zalrilio.client.TradeFacade;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.ProgressTask;

public class ForceReconnectTask extends ProgressTask {
    private Throwable error;
    private final TradeFacade session;
    private final Context context;

    public ForceReconnectTask(Context context, TradeFacade session) {
        this.context = context;
        this.session = session;
    }

    @Override
    protected StatusResult doInBackground(Void... params) {
        try {
            this.session.resetSession();
            // Runs only after resetSession returns normally, so a failed reset leaves auto refresh
            // untouched.
            this.session.setAutoRefresh(false);
        }
        catch (Throwable t){
            this.error = t;
        }

        // The task never has a result to report, so callers learn of failure only through the
        // error field.
        return null;
    }

    @Override
    protected void onPreExecute() {
        this.showProgress(context, Localizer.lookup("Account"), null, null);
    }

    @Override
    protected void onPostExecute(StatusResult result) {
        this.dismissProgress();

        if (this.error != null) {
            Log.e("ForceReconnectTask", "Error in ForceReconnectTask", error);
            this.showError(this.error, context);
        }
    }
}
