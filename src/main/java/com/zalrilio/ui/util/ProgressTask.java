/*
 * Base for background tasks that produce a StatusResult, with dialog helpers for subclasses.
 * showProgress opens an indeterminate progress dialog kept in progressDialog, and dismissProgress
 * closes it and clears the field. showError maps a Throwable to a localized message and shows it
 * in an alert. Dialog failures are logged under the "ASAsyncTask" tag instead of being thrown.
 */
package com.zalrilio.ui.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;

public abstract class ProgressTask extends AsyncTask<Void, Void, StatusResult> {

    private ProgressDialog progressDialog;
    
    public String getErrorMessage(Throwable t) 
	{
		String error;
		
		// The exception type picks a lookup key: retryable and user exceptions read as a network
		// failure, service exceptions as system busy, and anything else as a generic error; the
		// key is then localized.
		if (t instanceof RetryableException || t instanceof UserException)
			error = "Network Failure";
		else if (t instanceof ServiceException)
			error = "Err_System_Busy";
		else
			error = "Error";
		
		error = Localizer.lookup(error);
		
		return error;
	}
    
    public void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (Throwable t)
            {
                Log.e("ASAsyncTask", "Failed to dismiss progress dialog", t);
            }
            finally
            {
                // Cleared in finally, so a later call does nothing even if dismiss threw.
                progressDialog = null;
            }
        }
    }

	public void showErrorDialog(String error, Context context) 
	{
        try
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(error);
            dialog.setTitle(Localizer.lookup("Error"));
            dialog.setNeutralButton(Localizer.lookup("OK"), null);
            dialog.show();
        }
        catch (Throwable t)
        {
            Log.e("ASAsyncTask", "Failed to show error in a dialog", t);
        }
	}
    
    public void showError(Throwable t, Context context)
    {
        showErrorDialog(getErrorMessage(t), context);
    }

    public void showProgress(Context context, String title, String message, DialogInterface.OnCancelListener cancelListener)
    {
    	progressDialog = new ProgressDialog(context);
		
		if (title != null)
			progressDialog.setTitle(title);
		
		// Without a message, the text is the localized "Processing" when either AppContext partner
		// check is true, and otherwise the localized "Waiting" followed by three dots.
		if (message != null)
			progressDialog.setMessage(message);
		else
		{
			AppContext appContext = (AppContext) context.getApplicationContext();
			
			if (AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner())
			{
				progressDialog.setMessage(Localizer.lookup("Processing"));
			}
			else
			{
				message = Localizer.lookup("Waiting") + "...";
				progressDialog.setMessage(message);
			}
		}
		
		progressDialog.setIndeterminate(true);
		// The user can cancel the dialog only when a listener is supplied to receive the cancel.
		progressDialog.setCancelable(cancelListener != null);
		
		if (cancelListener != null)
			progressDialog.setOnCancelListener(cancelListener);
		
		try
		{
			progressDialog.show();
		}
		catch (Throwable t)
		{
			Log.e("ASAsyncTask", "Failed to show progress dialog", t);
		}
    }
}
