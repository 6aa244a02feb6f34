/*
 * Main tabbed screen with five tabs (quote, chart, news, position, account), each hosting its
 * group activity through an intent. Every tab button gets a custom click handler that sets the
 * screen orientation and clears the group's stack when the current tab is tapped again. The
 * activity is registered as a quote listener on the session between onResume and onPause. Most
 * trade callbacks are empty; onSymbolsReceived asks the session for a status code and shows an
 * error dialog when the code is not negative. onCreate does nothing if AppContext has not finished
 * restart.
 */
package com.zalrilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.account.AccountGroup;
import com.zalrilio.chart.ChartGroup;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.listener.ExtendedTradeListener;
import com.zalrilio.news.CheckAndShowAnnouncementTask;
import com.zalrilio.news.NewsGroup;
import com.zalrilio.position.PositionGroup;
import com.zalrilio.quote.QuoteGroup;
import com.zalrilio.ui.util.BaseTabActivity;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.TradeStatusMessages;

import java.util.ArrayList;
import java.util.Date;

public class TabMain extends BaseTabActivity implements ExtendedTradeListener
{
  private AppContext app;
  private Context context;
  private TradeFacade session;
  public boolean suppressErrors = false;
  
  /**
   * Builds a custom indicator for the tab and then replaces the tab button's click handling with a
   * listener that sets orientation and handles repeated taps.
   */
  private void addTab(String tagId, int iconId, final Class<?> activity, String title)
  {
    final TabHost tabHost = getTabHost();
    

    Intent intent = new Intent(this, activity);
    

    TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + tagId);
    



    LayoutInflater inflater = LayoutInflater.from(this);
    View indicator = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
    TextView tabTitle = (TextView)indicator.findViewById(R.id.tabTitle);
    // On the primary partner with the Japanese language setting, the tab title is shrunk to 10sp.
    if ((AppContext.isPrimaryPartner()) && (AppContext.getPreferences().getString("sLangCode", "").equals("ja"))) {
      tabTitle.setTextSize(10.0F);
    }
    tabTitle.setText(title);
    tabTitle.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
    
    tabSpec.setIndicator(indicator);
    
    tabSpec.setContent(intent);
    

    tabHost.addTab(tabSpec);
    


    // Computed after addTab, so it is this tab's position; calling order in addTabs therefore
    // decides each index, with Chart at 1.
    final int index = tabHost.getTabWidget().getChildCount() - 1;
    tabHost.getTabWidget().getChildAt(index).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The chart tab may rotate freely; all other tabs stay in portrait.
        if (index == 1) {
          ((Activity)TabMain.this.context).setRequestedOrientation(-1);
        } else {
          ((Activity)TabMain.this.context).setRequestedOrientation(1);
        }
        TabActivityGroup group = TabActivityGroup.getInstance(activity);
        int currentTab = tabHost.getCurrentTab();
        // Tapping the already-selected tab pauses its group, clears the shared activity stack and
        // resumes it; tapping another tab just switches.
        if (currentTab == index)
        {
          if (group != null)
          {
            group.onPause();
            TabActivityGroup.clearCurrentStack();
            group.onResume();
          }
        }
        else {
          tabHost.setCurrentTab(index);
        }
      }
    });
  }
  
  private void addTabs()
  {
    // The fourth tab keeps the "Position" tag and icon, but on the primary partner its label is
    // the localized "View".
    String key = AppContext.isPrimaryPartner() ? "View" : "Position";
    addTab("Quote", R.drawable.tab_quote, QuoteGroup.class, getLocalizedText("Quote"));
    addTab("Chart", R.drawable.tab_chart, ChartGroup.class, getLocalizedText("Chart"));
    addTab("News", R.drawable.tab_news, NewsGroup.class, getLocalizedText("News"));
    addTab("Position", R.drawable.tab_position, PositionGroup.class, getLocalizedText(key));
    addTab("Account", R.drawable.tab_account, AccountGroup.class, getLocalizedText("Account"));
  }
  
  @Override
  public void onAccountsUpdated(ArrayList list) {}
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // On the chart tab the tab bar is hidden in landscape.
    if (getTabHost().getCurrentTab() == 1) {
      // orientation 1 is portrait and 2 is landscape; visibility 0 is VISIBLE and 8 is GONE.
      switch (newConfig.orientation)
      {
      case 1: 
        getTabHost().getTabWidget().setVisibility(0);
        break;
      case 2: 
        getTabHost().getTabWidget().setVisibility(8);
        break;
      }
    }
  }
  
  @Override
  public void onConnect() {}
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Returns before setContentView, so no tabs exist and session is left unset when restart has
    // not completed.
    if (!getAppContext().isInitialized()) {
      return;
    }
    setContentView(R.layout.tabmain);
    
    this.context = this;
    
    // Starts in portrait to match the quote tab, which is shown first.
    setRequestedOrientation(1);
    addTabs();
    
    getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener()
    {
      @Override
      public void onTabChanged(String tabId)
      {
        // Any tab switch clears the shared activity stack of the group being left.
        TabActivityGroup.clearCurrentStack();
      }
    });
    this.app = ((AppContext)getApplicationContext());
    this.session = this.app.getSession();
    // The announcement check runs only when the first host in the first announcement group is
    // non-empty.
    if (ServerConfig.getInstance().getAnnouncementHosts()[0][0].length() > 0) {
      try
      {
        new CheckAndShowAnnouncementTask(this, this.app).execute(new Boolean[] { Boolean.valueOf(true) });
      }
      catch (Throwable e)
      {
        Log.e("TabMain", "Error in CheckAndShowAnnouncementTask start.", e);
        // Failure to start the task is reported with a localized error dialog instead of crashing
        // onCreate.
        new AlertDialog.Builder(this.context).setMessage(Localizer.lookup("Retrieve Announcement Fail")).setTitle(Localizer.lookup("Error")).setNeutralButton(Localizer.lookup("OK"), null).show();
      }
    }
  }
  
  @Override
  public void onDisconnect() {}
  
  @Override
  public void onHeartbeat() {}
  
  @Override
  public void onHistoryReceived(ArrayList list) {}
  
  @Override
  public void onLogout() {}
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // Going home clicks tab 0's button so the custom listener runs and resets orientation as a
      // user tap would.
      getTabHost().getTabWidget().getChildAt(0).performClick();
      return true;
    }
    // Menu handling is delegated to the group activity inside the current tab, which is assumed to
    // be a TabActivityGroup.
    return ((TabActivityGroup)getLocalActivityManager().getCurrentActivity()).dispatchOptionsItemSelected(item);
  }
  
  @Override
  public void onOrderUpdates(ArrayList list) {}
  
  @Override
  public void onOrdersUpdated(ArrayList list) {}
  
  @Override
  public void onPause()
  {
    // Removed here and added again in onResume, so updates arrive only while the screen is in the
    // foreground.
    this.session.removeQuoteListener(this);
    super.onPause();
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return ((TabActivityGroup)getLocalActivityManager().getCurrentActivity()).prepareOptionsMenu(menu);
  }
  
  @Override
  public void onPriceUpdate(Date date, long time) {}
  
  @Override
  public void onPositionsUpdated(ArrayList list) {}
  
  @Override
  public void onQuotesUpdated(ArrayList list) {}

  @Override
  public void onReconnect() {}
  
  @Override
  public void onResume()
  {
    super.onResume();
    this.session.addQuoteListener(this);
  }
  
  @Override
  public void onStatusChanged(int status) {}
  
  @Override
  public void onSymbolsReceived(String[] newValues)
  {
    // While suppressErrors is true, received symbols are ignored entirely.
    if (!this.suppressErrors)
    {
      String currentValues = "";
      // Joins with semicolons and adds a trailing one: ["A","B"] becomes ";A;B;"; an empty array
      // leaves "".
      for (int i = 0; i < newValues.length; i++) {
        if (i == newValues.length - 1) {
          currentValues = currentValues + ";" + newValues[i] + ";";
        } else {
          currentValues = currentValues + ";" + newValues[i];
        }
      }
      try
      {
        // The joined string is sent to the session for a status code; a negative code shows
        // nothing.
        final int code = this.app.getSession().getStatusCode(currentValues);
        if (code >= 0)
        {
          // Strips the outer separators, so ";A;B;" becomes "A;B" for the message.
          if (currentValues.endsWith(";")) {
            currentValues = currentValues.substring(0, currentValues.length() - 1);
          }
          final String message = currentValues.startsWith(";") ? currentValues.substring(1, currentValues.length()) : currentValues;
          // The dialog is built on the UI thread whatever thread delivered the callback.
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              Localizer localizer = TabMain.this.app.getTranslator();
              new AlertDialog.Builder(TabMain.this.context).setMessage(message + TradeStatusMessages.overrideMessage(localizer, code)).setTitle(Localizer.lookup("Error")).setNeutralButton(Localizer.lookup("OK"), null).show();
            }
          });
        }
      }
      catch (Exception e)
      {
        // A failure while getting the status code is only printed, and no dialog appears.
        System.out.println(e);
      }
    }
  }
  
  @Override
  public void onTradeUpdates(ArrayList list) {}
  
  @Override
  public void onFeedStarted() {}
  
  @Override
  public void onFeedStopped() {}
}
