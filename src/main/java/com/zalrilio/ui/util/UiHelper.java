package com.zalrilio.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.Main;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.localization.Localizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * General UI helper functions.
 *
 */
public class UiHelper
{

    /**
     * Formats a potentially null BigDecimal as either "N/A" or the value with
     * the appropriate format.
     * 
     * @param amt
     *            The BigDecimal amount to format
     * @return Either a localized "N/A" or the formatted amount.
     */
    public static String formatDecimal(BigDecimal amt)
    {
        if (amt == null)
        {
            return Localizer.lookup("N/A");
        }
        
        return DisplayFormat.formatAmount(amt);
    }
    

    /**
     * When the server config asks for logout on back, the logout dialog is returned instead.
     */
    public static Dialog createExitDialog(final Activity a){
    	
		if ( ServerConfig.getInstance().isLogoutForBackButton() ){
			return createLogoutDialog(a);
		}

    	// An embedded child activity has a parent, so the dialog is built on the parent, which
    	// owns the visible window.
    	Activity p = (a.getParent()!=null?a.getParent():a);
		return new AlertDialog.Builder(p).setMessage(Localizer.lookup("InternalFrameTitlePane-Close")+"?").setTitle(Localizer.lookup("InternalFrameTitlePane-Close"))
		.setPositiveButton(Localizer.lookup("Yes"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				// This finishes the activity that was passed in, not the parent used to build the
				// dialog.
				AppContext.getInstance().logout();
				a.finish();
			}
		}).setNegativeButton(Localizer.lookup("No"), null).create();
    	
    }
    
    /**
     * Dialog asking for a logout confirmation.
     * <p>
     * The user's confirmation performs the following action: <br/>
     * 1.) Logout: AppContext.getInstance().logout(); <br/>
     * 2.) Starting the Login activity.
     * 
     * @param a
     *            The activity from which the dialog was opened.
     * 
     * @return a dialog asking for logout confirmation
     */
    public static Dialog createLogoutDialog(final Activity a)
    {
    	Activity p = (a.getParent()!=null?a.getParent():a);
        return new AlertDialog.Builder(p)
                .setMessage(Localizer.lookup("Logout_Msg"))
                .setTitle(Localizer.lookup("Logout"))
                .setPositiveButton(Localizer.lookup("Yes"),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                AppContext.getInstance().logout();
                                Intent intent = new Intent(AppContext.getInstance(),
                                        Login.class);
                                // The target activity comes from AppContext. If it is null, the
                                // user is logged out but no Login screen starts.
                                Activity activity = AppContext.getInstance().getCurrentActivity();
                                if(activity != null)
                                {                                	
                                    activity.finish();
                                    activity.startActivity(intent);
                                }
                            }
                        }).setNegativeButton(Localizer.lookup("No"), null).create();
    }
    
    /**
     * Example: 16 dp at density 1.5 gives 24 px.
     */
    public static float dpToPx(float dp, Resources res)
    {
    	float result = dp;
    	DisplayMetrics dm = res.getDisplayMetrics();
    	
    	result = result * dm.density;
    	return result;
    }

    /**
     * Formats the date portion of a calendar as a string.
     * 
     * @param cal
     *            The calendar
     * @return The date portion of the calendar formatted as a string
     */
    public static String formatCalendarDate(Calendar cal)
    {
        if (cal == null)
        {
            return Localizer.lookup("N/A");
        }

        // A new GregorianCalendar starts at the current instant, and set() replaces only year,
        // month and day. The time of day is therefore the current one, and only the date part of
        // the output is meaningful.
        Calendar calendar = new GregorianCalendar();
        calendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        return formatDate(calendar.getTime());
    }

    /**
     * Formats a date for standard display.
     * 
     * @param d
     *            The date
     * @return The date as a string
     */
    public static String formatDate(Date d)
    {
        if (d == null)
        {
            return Localizer.lookup("N/A");
        }

        return DateFormats.dateFormat.format(d);
    }

    /**
     * Hides the soft keyboard.
     * 
     * @param activity
     *            The activity for which the keyboard should be hidden
     */
    public static void hideKeyboard(Activity activity)
    {
        // Without a focused view there is no window token, so nothing is hidden.
        if (activity.getCurrentFocus() != null)
        {
            try
            {
                ((InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(
                                activity.getCurrentFocus().getWindowToken(), 0);
            }
            catch (Throwable t)
            {
                // Ignore exceptions.
            }
        }
    }

    public static <T> Spinner createSpinner(Context context, List<T> list)
    {
		Spinner spin = (Spinner)LayoutInflater.from(context).inflate(
				R.layout.drop_down_spinner, null);
		
		populateSpinner(context, list, spin);
		
    	return spin;
    }
    
    public static <T> void populateSpinner(Context context, List<T> list, Spinner spinner)
    {
        // Provide the list and adapter to display it for the spinner control.
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(context,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Injects views on an object based on a custom "BindId" annotation.
     * @param toInject
     * @param view
     */
    public static void injectViews(Object toInject, View view)
    {
    	// Only the object's class and its direct superclass are scanned, so fields declared higher
    	// up are not injected. An ID that is not found sets the field to null. Any exception, such
    	// as a type mismatch, is logged and skips the remaining fields.
    	try
    	{
	    	//Get a list of all the fields including any 
	    	// from the superclass
	    	List<Field> allFields = new ArrayList<Field>();
	    	allFields.addAll(
	    			Arrays.asList(toInject.getClass().getDeclaredFields()));
	    	if (toInject.getClass().getSuperclass() != null)
	    	{
	    		allFields.addAll(
	        			Arrays.asList(toInject.getClass().getSuperclass().getDeclaredFields()));
	    	}
	    	
			for (Field field : allFields)
			{
				// If we have an annotation for this field,
				// set the value appropriately based on the ID
				if (field.isAnnotationPresent(BindId.class))
				{
					int resId = field.getAnnotation(BindId.class).value();
					View aView = (View)view.findViewById(resId);
					field.setAccessible(true);
					
					field.set(toInject, aView);
				}
			}
		}
    	catch (Exception e)
		{
			Log.e("UIHelper", "Exception in injectViews", e);
		}
    }
    
    /**
     * Translate a text view's text and hint (if applicable)
     * @param views TextViews to translate
     */
    public static void translateTexts(TextView... views)
    {
    	CharSequence val;
    	CharSequence hint;
    	for (TextView atv : views)
    	{
	    	val = atv.getText();
	    	hint = atv.getHint();
	    	// Empty text and empty hints are left unchanged. The current text is the lookup key,
	    	// so a second call looks up the already translated string.
	    	if (!TextUtils.isEmpty(val))
	    	{		
	    		atv.setText(Localizer.lookup(val.toString()));
	    	}
	    	
	    	if (!TextUtils.isEmpty(hint))
	    	{
	    		atv.setHint(Localizer.lookup(hint.toString()));
	    	}
    	}
    }
    
    /**
     * The activity parameter is a root view to search. Ids that are not found or are not TextViews
     * are logged and skipped.
     */
    public static void translateViewsById(View activity, int... ids)
    {
    	String err;
    	for (int id : ids)
    	{
	    	View v = activity.findViewById(id);
	    	if (v == null)
	    	{
	    		err = "Cannot find view - " + id;
	    	}
	    	else
	    	{
	    		if (v instanceof TextView)
	    		{
	    			UiHelper.translateTexts((TextView)v);
	    			err = null;
	    		}
	    		else
	    		{
	    			err = "Unsupported view type - " + v.getClass().getName();
	    		}
	    	}
	    	
	    	if (err != null)
	    	{
	    		Log.e("UIHelper", err);
	    	}
    	}
    }
    
    /**
     * Sets a listener on each view that calls the activity's public method
     * "<resource entry name>_onClick(View)".
     */
    public static void bindClickHandlers(final Activity activity, int... ids)
    {
    	for (int id : ids)
    	{
	    	View v = activity.findViewById(id);
	    	if (v == null)
	    	{
	    		Log.e("UIHelper", "Cannot find view - " + id);
	    		continue;
	    	}
	    	final String name = activity.getResources().getResourceEntryName(id) + "_onClick";
	    	final Method handler;
	    	try
	    	{
	    		handler = activity.getClass().getMethod(name, View.class);
	    	}
	    	catch (NoSuchMethodException e)
	    	{
	    		Log.e("UIHelper", "No click handler - " + name);
	    		continue;
	    	}
	    	v.setOnClickListener(new View.OnClickListener()
	    	{
	    		public void onClick(View view)
	    		{
	    			// As with android:onClick, a failing handler is not swallowed.
	    			try
	    			{
	    				handler.invoke(activity, view);
	    			}
	    			catch (Exception e)
	    			{
	    				throw new IllegalStateException("Could not execute " + name, e);
	    			}
	    		}
	    	});
    	}
    }

    /**
     * A titled message with an OK button; with finishOnOk the owner activity is finished on OK.
     */
    public static void showMessage(final Activity owner, Context context, String title, String message,
            final boolean finishOnOk)
    {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(Localizer.lookup("OK"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (finishOnOk)
                        {
                            owner.finish();
                        }
                    }
                }).show();
    }

    /**
     * Check that we're logged in or go to the Main page.
     * @param activity activity to check login for.
     */
    public static void redirectIfNotLoggedIn(Activity activity)
    {
    	// Ignore if Main activity
    	if (!(activity instanceof Main))
    	{
    		// If not logged in, finish and move on to the login page.
    		if (!AppContext.getInstance().isInitialized())
    		{
    			activity.finish();
    			// The activity is always finished. Main is started only from Login or TabMain.
    			if(activity instanceof Login || activity instanceof TabMain)
    			{
    				activity.startActivity(new Intent(AppContext.getInstance(),
                        Main.class));
    			}
    		}
    	}
    }
	
	/**
	 * Helper function to set a decimal text field with appropriate color.
	 * @param atv TextView to use
	 * @param dec value
	 * @param posColorRef positive color
	 * @param negColorRef negative color
	 */
	public static void setColoredDecimal(TextView atv, BigDecimal dec,
			Integer posColorRef, Integer negColorRef)
	{
		// A null color argument falls back to the app's default positive or negative color.
		if(posColorRef == null)
		{
			posColorRef = AppContext.getInstance().getResources().getColor(R.color.positiveCurrencyColor);
		}
		
		if(negColorRef == null)
		{
			negColorRef = AppContext.getInstance().getResources().getColor(R.color.negativeCurrencyColor);
		}
		
		Integer labelColor = AppContext.getInstance().getResources().getColor(R.color.labelColor);
		// A null value shows a localized "N/A" in the label color.
		if (dec == null)
		{
				atv.setText(Localizer.lookup("N/A"));
				atv.setTextColor(labelColor);
		}
		else
		{
			atv.setText(DisplayFormat.formatAmount(dec));
			// BigDecimal.compareTo returns exactly -1, 0 or 1. Only negative values get the
			// negative color, and zero counts as positive.
			atv.setTextColor(dec.compareTo(BigDecimal.ZERO) == -1 ? negColorRef
					: posColorRef);
		}		
	}
}
