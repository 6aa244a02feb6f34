package com.zalrilio.ui.util;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts a stack of child activities inside one tab. activityIds holds their ids, with the last
 * entry on top and index 0 as the root. One instance per subclass is registered in instances.
 */
public class TabActivityGroup extends ActivityGroup 
{
	/**
	 * This is set when a group pauses and cleared when that same group resumes, so it names the
	 * group left most recently.
	 */
	private static TabActivityGroup currentGroup;
	
	private static Map<Class<?>, TabActivityGroup> instances = new HashMap<Class<?>, TabActivityGroup>();
	
	public static TabActivityGroup getInstance(Class<?> clazz)
	{
		return instances.get(clazz);
	}
	
	public static void clearCurrentStack()
	{
		if(currentGroup != null) currentGroup.clearStack();
	}
	
	/**
	 * The current activity a top-level screen sets: the tab screen it shows over (the parent of
	 * the group left when that one paused), from whose tab FEControlManager starts order results;
	 * the screen itself when no tab screen is behind it.
	 */
	static Activity currentActivityFor(Activity screen)
	{
		Activity tabs = currentGroup == null ? null : currentGroup.getParent();
		return tabs == null || tabs.isFinishing() || tabs.isDestroyed() ? screen : tabs;
	}
	
	private ArrayList<String> activityIds;
	private String launchClassName;
	private Intent launchIntent;
	
	/**
	 * Restarts the child with its own intent and shows its window.
	 */
	private void showActivityAt(int index)
	{
		LocalActivityManager mgr = getLocalActivityManager();
		String id = activityIds.get(index);
	    Activity a = mgr.getActivity(id);
	    Window w = mgr.startActivity(id, a.getIntent());
	    if (w != null) {
	        setContentView(w.getDecorView());
	    }
	}
	
    public boolean prepareOptionsMenu(Menu menu)
    {
    	return this.getLocalActivityManager().getCurrentActivity().onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Destroys the child, then removes its records from LocalActivityManager's private fields by
	 * reflection. If a field lookup fails, the exception is only printed and the method still
	 * returns true.
	 */
	public boolean removeActivity(LocalActivityManager mgr, String id)
	{
		if(mgr == null) return false;
		mgr.destroyActivity(id, false);
		// Also drop the destroyed activity's record from the manager's internal collections.
		try {
			Field localField = LocalActivityManager.class.getDeclaredField("mActivities");
			if (localField != null) 
			{
				localField.setAccessible(true);
				Map mActivities = (Map) localField.get(mgr);
				if (mActivities != null)
					mActivities.remove(id);
			}

			localField = LocalActivityManager.class
					.getDeclaredField("mActivityArray");
			if (localField != null) {
				localField.setAccessible(true);
				ArrayList mActivityArray = (ArrayList) localField.get(mgr);
				if (mActivityArray != null) {
					for (Object record : mActivityArray) {
						Field mIdField = record.getClass().getDeclaredField(
								"id");
						if (mIdField != null) {
							mIdField.setAccessible(true);
							String mId = (String) mIdField.get(record);
							if (id.equals(mId)) {
								// The loop breaks right after removing, so the for-each never
								// continues over the modified list.
								mActivityArray.remove(record);
								break;
							}
						}

					}
				}
			}

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return true;
	}
	
	public void clearStack()
	{
		LocalActivityManager mgr = getLocalActivityManager();
		// Stopping at i > 0 keeps the root activity at index 0.
		for(int i=activityIds.size()-1;i>0;i--)
		{
			removeActivity(mgr, activityIds.get(i));
			activityIds.remove(i);
		}
	}
	
	public boolean dispatchOptionsItemSelected(MenuItem item)
	{
		return this.getLocalActivityManager().getCurrentActivity().onOptionsItemSelected(item);	
	}
	
	@Override
    public void finishFromChild(Activity child) 
    {
		LocalActivityManager mgr = getLocalActivityManager();
        int length = activityIds.size();
        // Finishing the root does not pop it. The exit dialog (id 0) is shown instead.
        if (length <= 1) 
        {
        	showDialog(0);
            return;
        }
        String id = activityIds.get(length-1);
        // Get rid of the top activity
        removeActivity(mgr, id);
        activityIds.remove(length-1);
        // Index of the new top activity
        int index = length-2;
        
        // The success flag is read from the intent of the child that is finishing.
        boolean success = child.getIntent().getBooleanExtra("com.zalrilio.isSuccess", false);
        if(success)
        {
        	// Also close the activities below that asked to be left on success.
        	while(index>0)
        	{
        		// This never goes below index 0, so the root stays. It also stops at the first
        		// activity without the flag.
        		id = activityIds.get(index);
        		boolean isBackOnSuccess = mgr.getActivity(id).getIntent().getBooleanExtra("com.zalrilio.isBackOnSuccess", false);
        		if(isBackOnSuccess)
        		{
        			removeActivity(mgr, id);
        			activityIds.remove(index);
        			
        			index--;
        		}
			    else 
			    {
			        break;
				}
        	}
        	
        }
        
        showActivityAt(index);
    }
	
	public void pushActivity(Intent intent)
	{
		launchActivity(intent.getComponent().getClassName(), intent);
	}
	
	/**
	 * Method to actually navigate to a specific view (Activity subclass)
	 * 
	 * @param className the class name, used as the activity id
	 * @param intent the intent that starts the activity
	 */
	public void launchActivity(String className, Intent intent)
	{
		// The first launch is remembered so onResume can start it again if the stack is empty.
		if (activityIds.size() == 0) 
		{
			launchClassName = className;
			launchIntent = intent;
		}
		Window window = getLocalActivityManager().startActivity(className,
				intent);
		// If the first start returns no window, it is retried with FLAG_ACTIVITY_CLEAR_TOP.
		if (window == null) 
		{
			window = getLocalActivityManager().startActivity(className, 
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}

		if (window != null) 
		{
			// The id is pushed only when a window was obtained.
			activityIds.add(className);
			setContentView(window.getDecorView());
		}
	}
	
	@Override
    public void onBackPressed()
    {
    	LocalActivityManager mgr = getLocalActivityManager();
    	int length = activityIds.size();
        if (length >= 1) 
        {
        	Activity a = mgr.getActivity(activityIds.get(length-1));
        	// Finishing a child of an ActivityGroup routes to finishFromChild, which pops the
        	// stack.
        	a.finish();
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                        
        if (activityIds == null) {
            activityIds = new ArrayList<String>();
        }
        // Registered under the runtime subclass, so a later instance of the same subclass replaces
        // an earlier one.
        instances.put(getClass(), this);
    }
	
	@Override
	protected Dialog onCreateDialog(int id) 
    {
		switch(id)
		{
		case 0:
			return UiHelper.createExitDialog(this);
		case -1:
		default:
			return super.onCreateDialog(id);
		}
    }
	
	@Override
    protected void onDestroy() 
    {
        super.onDestroy();
        instances.remove(getClass());
   }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// BACK is consumed on key down and handled on key up, so each press runs onBackPressed
    	// once.
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		onBackPressed();
    		return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * Reached from a child's super.onOptionsItemSelected (Activity forwards to its parent);
	 * TabMain reaches the child through dispatchOptionsItemSelected. Forwarding back down here
	 * would recurse without end.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	return false;
    }
	
	@Override
    public void onPause()
    {
    	super.onPause();
    	currentGroup = this;
    }
	
	/**
	 * Reached from a child's super.onPrepareOptionsMenu (Activity forwards to its parent); TabMain
	 * reaches the child through prepareOptionsMenu. Forwarding back down here would recurse
	 * without end.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return true;
    }
	
	@Override
    public void onResume()
    {
		super.onResume();
		// currentGroup is cleared only if it still names this group.
		if(currentGroup == this) currentGroup = null;

        // If there is no current stack for this group, push an activity on to it
        if (activityIds.size() == 0) 
        {
        	if(launchClassName != null) 
        		launchActivity(launchClassName, launchIntent);
        } 
    	else 
    	{
            // Show the activity that was on top of the stack again.
            showActivityAt(activityIds.size()-1);
        }
    }
}
