/*
 * Switches the logged-in session to another account and, when that works, rebuilds market control
 * for it. The constructor and onPostExecute bracket the work by setting and clearing
 * suppressErrors on the hosting TabMain, so that tab ignores errors while the switch runs.
 * doInBackground logs into the account and calls applyAccountSwitch only for status 1 or 2. When
 * showResult is set, onPostExecute shows a success or failure dialog, and its OK button restarts
 * the state init task and may start the announcement check.
 */
package com.zalrilio.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.TabMain;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.client.ClientSession.ClientConfig;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.news.CheckAndShowAnnouncementTask;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;

public class SwitchAccountTask extends ProgressTask {
    private final String accountId;
    private final boolean showResult;
    private final AppContext appContext;
    private final Context context;

    public SwitchAccountTask(Context c, AppContext appCtx, String accountId, boolean showResult) {
        this.context = c;

        // The context must be an Activity, and if it has a parent, that parent must be a TabMain,
        // or these casts throw.
        Activity parent =  (Activity)c;
        if(parent.getParent() != null) {
            ((TabMain)parent.getParent()).suppressErrors = true;
        }

        this.appContext = appCtx;
        this.accountId = accountId;
        this.showResult = showResult;
    }

    @Override
    protected StatusResult doInBackground(Void... params) {
        StatusResult result = null;

        try {
            result = this.appContext.getSession().loginAccount(this.accountId);

            // Statuses 1 and 2 both count as success here and in onPostExecute. Any other status,
            // or a null result, skips reconfiguring market control.
            if (result != null && (result.getStatus() == 1 || result.getStatus() == 2)) {
                applyAccountSwitch();
            }
        } catch (Throwable e) {
            // Any failure, including one inside applyAccountSwitch, becomes a null result. When
            // showResult is set, onPostExecute reports it with the error message.
            return null;
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        this.showProgress(context, Localizer.lookup("Switch Account"), null, null);
    }

    @Override
    protected void onPostExecute(StatusResult result) {
        this.dismissProgress();

        Activity parentCtx = (Activity) this.context;
        // Cleared before any dialog, so the tab reports errors again even when showResult is
        // false.
        if(parentCtx.getParent() != null) {
            ((TabMain)parentCtx.getParent()).suppressErrors = false;
        }

        if (this.showResult) {

            String msg = Localizer.lookup(result != null && (result.getStatus() == 1 || result.getStatus() == 2) ? "Success to switch account" : "Error in switch account");
            AlertDialog.Builder build = new AlertDialog.Builder(this.context);
            build.setTitle(Localizer.lookup("Switch Account"));
            build.setMessage(msg);
            build.setCancelable(false);
            build.setPositiveButton(Localizer.lookup("OK"), this.dialogListener);
            build.show();
        }
    }

    /**
     * Runs when the result dialog's OK is tapped, so init and announcements start only after the
     * user has seen the outcome, whether it was success or failure.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            appContext.getState().startInitTask((Activity)context, null, true, false);

            // The announcement check starts only when the first string of the first announcement
            // host entry is non-empty. A failure to start it is logged and shown in a separate
            // error dialog.
            if (ServerConfig.getInstance().getAnnouncementHosts()[0][0].length() > 0) {
                try {
                    new CheckAndShowAnnouncementTask((Activity)context, appContext).execute(true);
                } catch (Throwable ee) {
                    Log.e("SwitchAccountTask", "Error in CheckAndShowAnnouncementTask start.", ee);

                    AlertDialog.Builder build = new AlertDialog.Builder(context);
                    build.setMessage(Localizer.lookup("Retrieve Announcement Fail"))
                            .setTitle(Localizer.lookup("Error"))
                            .setNeutralButton(Localizer.lookup("OK"), null)
                            .show();
                }
            }
        }
    };

    /**
     * Called from doInBackground after a successful login. It stops the current market control,
     * configures it again for the selected channel, and then calls onActiveChanged(false).
     */
    protected void applyAccountSwitch() {
        ServerConfig cfg = AppContext.getServerConfig();
        TradeFacade session = appContext.getSession();
        String clientCode = session.getUser().getClientCode();
        ClientConfig clientCfg = (ClientConfig)session.getUser().getSettingsMap().get(clientCode);
        int channel = cfg.getSelectedChannel();

        appContext.getMarketControl().stop();
        MarketControlManager clientMC = new MarketControlManager(appContext.getTranslator());

        // When channel switching is enabled for the selected channel, names, counts and sizes come
        // from the settings stored under the user's client code. Otherwise the host and port range
        // for that channel come from server config. Both branches pass 60000 and an auth value of
        // 2 when the auth context is active, else 1.
        if (cfg.getChannelSwitchEnabled()[channel]) {
            appContext.getMarketControl().configure(clientCfg.getNames(), clientCfg.getCounts(), clientCfg.getSizes(),
                    60000,
                    cfg.getDefaultLangCode(),
                    cfg.getNewsLangCodes(),
                    session.getUser().getUserId(),
                    session.getUser().getBranchId(),
                    session.getUser().getAuthContext().getActive() ? 2 : 1,
                    session.getUser().getAuthContext().getCode());
        } else {
            appContext.getMarketControl().configure(cfg.getMsHosts()[channel], cfg.getMsFromPorts()[channel], cfg.getMsToPorts()[channel], 60000,
                    cfg.getDefaultLangCode(),
                    cfg.getNewsLangCodes(),
                    session.getUser().getUserId(),
                    session.getUser().getBranchId(),
                    session.getUser().getAuthContext().getActive() ? 2 : 1,
                    session.getUser().getAuthContext().getCode());
        }

        appContext.getMarketControl().onActiveChanged(false);
    }
}
