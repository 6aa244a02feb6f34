/*
 * Activity that exists only to show one non-cancelable alert, whose title and message come from
 * intent extras. onPrepareDialog copies the current title and message into the dialog each time it
 * is shown. Pressing OK finishes the activity.
 */
package com.zalrilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalrilio.ui.util.BaseActivity;

public class NotificationActivity
  extends BaseActivity
{
  private CharSequence title;
  private CharSequence message;
  private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // -2 is DialogInterface.BUTTON_NEGATIVE, the slot the OK button is placed in, so only OK
      // closes the screen.
      if (which == -2) {
        NotificationActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            NotificationActivity.this.finish();
          }
        });
      }
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // If an extra is absent, the field is null and the dialog shows no title or message.
    this.title = getIntent().getCharSequenceExtra("com.zalrilio.Title");
    this.message = getIntent().getCharSequenceExtra("com.zalrilio.Message");
    
    showDialog(1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 1: 
      // Cancelable is false, so back does not dismiss the dialog and OK is the only exit.
      return new AlertDialog.Builder(this).setTitle(this.title).setMessage(this.message).setNegativeButton(localize("OK"), this.okListener).setCancelable(false).create();
    }
    return super.onCreateDialog(id);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    switch (id)
    {
    case 1: 
      AlertDialog d = (AlertDialog)dialog;
      d.setTitle(this.title);
      d.setMessage(this.message);
      break;
    default: 
      super.onPrepareDialog(id, dialog);
    }
  }
}
