/*
 * Fetches announcement HTML from the session's announcement URL on a background thread and, if a
 * page arrived, opens ClientAnnouncement with it. doInBackground builds the URL from the stored
 * last announcement id (only when comparing), the platform, the translator language and a fixed
 * color parameter, then connects with retries spaced one second apart. The AnnouncementID header
 * is kept in a field that onPostExecute and getAnnouncementId read. The received flag tells a real
 * page apart from the error text, which is also returned as a string.
 */
package com.zalrilio.news;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ServerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckAndShowAnnouncementTask
        extends AsyncTask<Boolean, Void, String>
{
    private Activity            activity;
    private AppContext   appContext;
    /**
     * Set only after a full body was read; onPostExecute depends on it because the retry-exhausted
     * path also returns a non-null string.
     */
    private boolean             received = false;
    private String announcementId;

    public CheckAndShowAnnouncementTask(Activity activity, AppContext application)
    {
        this.activity = activity;
        this.appContext = application;
    }

    @Override
    protected String doInBackground(Boolean... bool)
    {
        // Without a login there is no login code for the preference key, so nothing is requested.
        if(appContext.getLoginInfo() == null) return null;

        boolean compareAnnouncementId = bool[0];
        String request = "";
        // The key is the login code plus ".LastAnnouncementID", so each login keeps its own last
        // id.
        String sLastAnnouncementID = Preferences.getInstance().getString(appContext.getLoginInfo().getCode() + ".LastAnnouncementID", null);

        // the last announcement id is only sent when comparing
        if(bool[0] && sLastAnnouncementID != null)
        {
            request = sLastAnnouncementID;
        }

        request = appContext.getSession().getAnnouncementUrl(ServerConfig.getInstance().getPlatform(), request);
        request += "&lang=" + appContext.getTranslator().getLanguage() + "&color=0";
        // Only spaces are encoded; other characters in the built URL are left as they are.
        request = request.replaceAll(" ", "%20");

        URL announcementURL = null;
        try
        {
            announcementURL = new URL(request);
        }
        catch (Throwable t) {
            Log.e("CheckAndShowAnnouncementTask", "getAnnouncement", t);
        }

        // A malformed URL is logged in the catch above and ends the task with null, so no
        // announcement is shown.
        if (announcementURL == null) return null;

        // retries up to 30 times on connection or read errors
        int i = 1;
        HttpURLConnection con = null;
        while (true)
        {
            boolean isError = false;
            try
            {
                con = (HttpURLConnection) announcementURL.openConnection();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    // Stored before the check so onPostExecute can pass it on; when not comparing,
                    // a missing id still lets the page be read.
                    announcementId = con.getHeaderField("AnnouncementID");
                    // nothing to show when comparing and the server sent no id
                    if(compareAnnouncementId && announcementId == null)
                    {
                        con.disconnect();
                        return null;
                    }

                    BufferedReader rd = null;
                    try
                    {
                        rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        StringBuilder strBuilder = new StringBuilder();
                        String line;
                        // readLine drops the line breaks, so the lines are joined without
                        // separators.
                        while ((line = rd.readLine()) != null)
                        {
                            strBuilder.append(line);
                        }
                        received = true;
                        return strBuilder.toString();
                    }
                    finally
                    {
                        // Runs on the successful return and on a read failure alike; after a read
                        // failure the exception still reaches the outer catch and the attempt is
                        // retried.
                        if (rd != null)
                        {
                            rd.close();
                        }
                        if (con != null)
                        {
                            con.disconnect();
                        }
                    }
                }
                else
                {
                    // an HTTP error response is not retried
                    break;
                }
            }
            catch (Throwable t)
            {
                Log.e("CheckAndShowAnnouncementTask", "getAnnouncement", t);
                isError = true;

                if (i == 30)
                {
                    if (con != null)
                    {
                        con.disconnect();
                    }
                    return "Error retrieve Announcement from " + request + "!";
                }
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    Log.e("CheckAndShowAnnouncementTask", "refresh - Err in sleep", e);
                }
                // Logging out during the wait ends the retries with null.
                if(appContext.getLoginInfo() == null) return null;
            }

            // Only a failed attempt reaches this test, since success returns and a non-OK status
            // breaks. For example, after failure 29, i becomes 30 and one more attempt runs, and
            // if it fails the catch returns the error text at i == 30.
            if ((++i > 30) || !isError)
            {
                break;
            }
        }
        if (con != null)
        {
            con.disconnect();
        }
        return null;
    }

    public String getAnnouncementId()
    {
        return announcementId;
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (result != null && received)
        {
            // The HTML is passed through a static field instead of the intent; only the id travels
            // as the "sNewAnnouncementID" extra.
            ClientAnnouncement.cachedHtml = result;
            Intent intent = new Intent(activity, ClientAnnouncement.class);
            intent.putExtra("sNewAnnouncementID", announcementId);

            activity.startActivity(intent);
        }
    }
}
