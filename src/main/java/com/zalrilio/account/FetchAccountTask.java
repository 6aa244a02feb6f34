/*
 * Fetches all orders through the shared session inside a progress task. onPreExecute shows a
 * progress dialog, and doInBackground calls getAllOrders and stores any Throwable instead of
 * letting it escape. onPostExecute then dismisses the dialog and passes any stored error to
 * showError.
 */
package com.zalrilio.account;

import android.content.Context;

import com.zalrilio.AppContext;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.ProgressTask;

public class FetchAccountTask extends ProgressTask {
    private Context context;
    private AppContext appContext;
    private Throwable error;

    public FetchAccountTask(Context context, AppContext appContext) {
        this.context = context;
        this.appContext = appContext;
    }

    @Override
    protected StatusResult doInBackground(Void... voids) {
        StatusResult ret = null;
        try {
            ret = appContext.getSession().getAllOrders();
        }
        catch (Throwable t) {
            // On failure ret stays null, and the error waits in this field until onPostExecute
            // reads it.
            this.error = t;
        }

        return ret;
    }

    @Override
    protected void onPreExecute() {
        this.showProgress(this.context, null, null, null);
    }

    @Override
    protected void onPostExecute(StatusResult result) {
        this.dismissProgress();
        if (this.error != null) {
            this.showError(this.error, context);
        }
    }
}
