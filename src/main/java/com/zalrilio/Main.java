/*
 * Launcher activity that prepares the application before the login screen is shown. Each onResume
 * stores the AppContext and runs AppContext.restart on a background AsyncTask. On success, the
 * app's version is compared with the server's version name: if the app is up to date, Login
 * starts; otherwise a blocking update dialog is shown. A failed restart shows a connection-failure
 * dialog whose Retry button runs the same sequence again.
 */
package com.zalrilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.account.Login;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.ServerConfig;

import java.util.Scanner;

public class Main extends BaseActivity
{
  /**
   * Assigned on every onResume and read by the dialog handler and isUpToDate, so both rely on
   * onResume having run.
   */
  private static AppContext app;
  
  public static AppContext getApp()
  {
    return app;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    Intent intent = getIntent();
    Uri data = intent.getData();
    if (data != null)
    {
      String scheme = data.getScheme();
      String host = data.getHost();
      String path = data.getPath();
      String query = data.getQuery();
      
      String queryType = data.getQueryParameter("type");
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    AlertDialog.Builder builder = null;
    switch (id)
    {
    case 0: 
      // Retry reruns initApp; Cancel, or dismissing with back, closes the activity.
      builder = new AlertDialog.Builder(this).setMessage(localize("Connection Failure")).setTitle(localize("Error")).setPositiveButton(localize("Retry"), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Main.this.initApp();
        }
      }).setNegativeButton(localize("Cancel"), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Main.this.finish();
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Main.this.finish();
        }
      });
      break;
    case 1: 
      // Not cancelable, so the only way out is OK, which opens the server's APK URL when it is
      // non-empty or else the store page for this package.
      builder = new AlertDialog.Builder(this).setMessage(localize("New_version_available")).setCancelable(false).setNeutralButton(localize("OK"), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse(ServerConfig.getInstance().getApkUrl().length() > 0 ? ServerConfig.getInstance().getApkUrl() : new StringBuilder().append("market://details?id=").append(Main.app.getPackageName()).toString()));
          try
          {
            Main.this.startActivity(intent);
          }
          catch (ActivityNotFoundException e) {}
          Main.this.finish();
        }
      });
      break;
    default: 
      return super.onCreateDialog(id);
    }
    return builder.create();
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Returning false keeps the options menu from being shown on this screen.
    return false;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    app = (AppContext)getApplicationContext();
    // Running on every resume means returning to this screen reloads config and rechecks the
    // version.
    initApp();
  }
  
  private void initApp()
  {
    new AsyncTask<Void, Void, Boolean>()
    {
      @Override
      protected Boolean doInBackground(Void... v)
      {
        try
        {
          // Any Throwable, including errors, becomes a false result and leads to dialog 0.
          Main.getApp().restart();
          return Boolean.valueOf(true);
        }
        catch (Throwable e)
        {
          Log.e("Main", "Init Error", e);
        }
        return Boolean.valueOf(false);
      }
      
      @Override
      protected void onPostExecute(Boolean success)
      {
        if (success.booleanValue())
        {
          if (Main.this.isUpToDate())
          {
            Intent intent = new Intent(Main.this, Login.class);
            
            // Finishing before starting Login keeps this screen off the back stack.
            Main.this.finish();
            Main.this.startActivity(intent);
          }
          else
          {
            Main.this.showDialog(1);
          }
        }
        else {
          Main.this.showDialog(0);
        }
      }
    }.execute(new Void[0]);
  }
  
  private boolean isUpToDate()
  {
    String currentVersion = app.getAppInfo().getVersion();
    String updateVersion = ServerConfig.getInstance().getVersionName();
    
    // Equal versions count as up to date; only an older current version triggers the update
    // dialog.
    return compareVersions(currentVersion, updateVersion) >= 0;
  }
  
  // Compares dot-separated numeric versions; returns -1, 0 or 1.
  private int compareVersions(String currentVersion, String updateVersion)
  {
    Scanner currentScanner = new Scanner(currentVersion);
    Scanner updateScanner = new Scanner(updateVersion);
    currentScanner.useDelimiter("\\.");
    updateScanner.useDelimiter("\\.");
    // Compares numeric parts pairwise. For example, "1.2.10" against "1.2.9" returns 1 at the
    // third part, because 10 is greater than 9.
    while ((currentScanner.hasNextInt()) && (updateScanner.hasNextInt()))
    {
      int first = currentScanner.nextInt();
      int second = updateScanner.nextInt();
      if (first < second) {
        return -1;
      }
      if (first > second) {
        return 1;
      }
    }
    // When all shared parts are equal, the longer version is newer: "1.2" against "1.2.1" returns
    // -1.
    if (currentScanner.hasNextInt()) {
      return 1;
    }
    if (updateScanner.hasNextInt()) {
      return -1;
    }
    return 0;
  }
}
