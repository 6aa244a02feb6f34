/*
 * Android Application subclass that holds the process-wide state of the trading client. onCreate
 * sets the static instance and the AppConfig, and builds a SessionManager whose callback passes
 * visibility changes and resets to the current TradeFacade. onCreate also creates a notification
 * channel and installs a crash handler that hands the exception to the running ExceptionLogThread
 * before the previous handler runs. restart loads preferences, server config and the translator,
 * then marks the context initialized. setSession attaches listeners that build a
 * MarketControlManager on login and start or stop the heartbeat log thread as the connection
 * changes state; logout tears all of this down.
 */
package com.zalrilio;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.zalrilio.client.TradeFacade;
import com.zalrilio.config.AppConfig;
import com.zalrilio.localization.Localizer;
import com.zalrilio.logging.ExceptionLogThread;
import com.zalrilio.logging.Processor;
import com.zalrilio.packet.Packet;
import com.zalrilio.session.ConnectionState;
import com.zalrilio.session.SessionListener;
import com.zalrilio.trade.LoginInfo;
import com.zalrilio.ui.util.ConnectionMonitor;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.SessionCallback;
import com.zalrilio.ui.util.SessionManager;
import com.zalrilio.ui.util.StatusListener;

public class AppContext
  extends Application
{
  /**
   * Set only by the first onCreate and never reset, so getInstance returns null until the
   * Application has been created.
   */
  private static AppContext instance;
  /**
   * Static and replaced on every onCreate; the static partner checks dereference it, so they need
   * onCreate to have run first.
   */
  private static AppConfig appInfo;
  /**
   * Becomes true only as the last step of restart, so a restart that throws part way leaves it
   * unchanged; TabMain checks it before building its UI.
   */
  private boolean initialized;
  private TradeFacade session;
  /**
   * Created lazily by getState, replaced by restart and set to null by logout.
   */
  private FEControlManager state;
  /**
   * Created by the login listener in setSession and disposed and nulled when the connection stops.
   */
  private MarketControlManager marketControl;
  private SessionManager sessionManager;
  private LoginInfo loginInfo;
  private Localizer translator;
  private Activity currentActivity;
  /**
   * Replaced each time setSession receives a non-null session.
   */
  private StatusListener tradeListener;
  /**
   * The running ExceptionLogThread, or null; the crash handler uses it to flush a fatal exception
   * before the process dies.
   */
  private ExceptionLogThread heartbeat;
  /**
   * Created on the first signalError call and reused after that.
   */
  private ToneGenerator errorTone;
  
  public static AppContext getInstance()
  {
    return instance;
  }
  
  public static Preferences getPreferences()
  {
    return Preferences.getInstance();
  }
  
  public static ServerConfig getServerConfig()
  {
    return ServerConfig.getInstance();
  }
  
  public static boolean isPrimaryPartner()
  {
    // Upper-casing first makes the match case-insensitive, so a platform of "Horizon" counts; the
    // test is exact equality, unlike the prefix test in initTranslator.
    return appInfo.getPlatform().toUpperCase().equals("HORIZON");
  }
  
  public static boolean isSecondaryPartner()
  {
    return appInfo.getPlatform().toUpperCase().equals("TRADESQUARE");
  }
  
  public String translate(String... params)
  {
    // Chooses the Localizer method by argument count and passes the arguments in order; for
    // example, three arguments go to translateWithTwo. Zero arguments, or more than five, fall
    // through and return null.
    switch (params.length)
    {
    case 1: 
      return getTranslator().translate(params[0]);
    case 2: 
      return getTranslator().translateWithOne(params[0], params[1]);
    case 3: 
      return getTranslator().translateWithTwo(params[0], params[1], params[2]);
    case 4: 
      return getTranslator().translateWithThree(params[0], params[1], params[2], params[3]);
    case 5: 
      return getTranslator().translateWithPlaceholders(params[0], params[1], params[2], params[3], params[4]);
    }
    return null;
  }
  
  /**
   * Settings are cleared first so the heartbeat processor, which checks getLoginInfo(), stops
   * sending right away. The session is captured before setSession(null) so the background thread
   * can still log it out. Preferences are reset without waiting for that thread.
   */
  public void logout()
  {
    // Login info is cleared before anything else so the heartbeat Processor returns null from its
    // next call.
    setLoginInfo(null);
    final TradeFacade session = getSession();
    // getState never returns null, so the polling reset and timer stop always run, on the manager
    // that setState(null) is about to discard.
    FEControlManager controlManager = getState();
    controlManager.resetPolling();
    controlManager.stopTimerThread();
    
    setSession(null);
    setState(null);
    
    // The network logout runs off the calling thread. If no session was set, session.logout()
    // throws inside run, and the Throwable catch only logs it.
    Thread logoutThread = new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          session.logout();
        }
        catch (Throwable e)
        {
          Log.e("AppContext", "Logout User", e);
        }
      }
    };
    logoutThread.start();
    getPreferences().reset();
  }
  
  public Activity getCurrentActivity()
  {
    return this.currentActivity;
  }
  
  public SessionManager getSessionManager()
  {
    return this.sessionManager;
  }
  
  public FEControlManager getState()
  {
    // Lazily creates the manager, so callers never receive null; a later call after logout builds
    // a fresh one.
    if (this.state == null) {
      this.state = new FEControlManager();
    }
    return this.state;
  }
  
  public MarketControlManager getMarketControl()
  {
    return this.marketControl;
  }
  
  public AppConfig getAppInfo()
  {
    return appInfo;
  }
  
  public Localizer getTranslator()
  {
    // The first access builds the translator from the current preferences and platform.
    if (this.translator == null) {
      initTranslator();
    }
    return this.translator;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Keeps the first instance if onCreate runs again on the same class.
    if (instance == null) {
      instance = this;
    }
    appInfo = new AppConfig(this);
    
    this.sessionManager = new SessionManager();
    // Session events arrive whether or not a user is logged in, so each handler checks for a
    // session before using it.
    this.sessionManager.getEvents().addCallback(new SessionCallback()
    {
      @Override
      public void onVisibilityChanged(boolean visible)
      {
        TradeFacade s = AppContext.this.getSession();
        if (s == null) {
          return;
        }
        // Automatic refresh follows visibility: on while a screen is shown, off in the background.
        s.setAutoRefresh(visible);
      }
      
      @Override
      public void onSessionReset()
      {
        // Preferences are reset even when no session exists; only the session reset is skipped.
        AppContext.getPreferences().reset();
        TradeFacade s = AppContext.this.getSession();
        if (s == null) {
          return;
        }
        s.resetSession();
      }
    });
    // The channel FEControlManager posts order results to.
    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("OrderProcessingUpdate", getString(com.zalrilio.ProiTrader.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    // The previous default handler is captured so that it still receives every crash after the log
    // thread has had its chance.
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      @Override
      public void uncaughtException(Thread t, Throwable e)
      {
        Log.e("AppContext", "uncaughtException", e);
        // Hand the crash to the log thread and give it time to finish before the default handler runs.
        if (AppContext.this.heartbeat != null)
        {
          // The exception is queued before the stop request so the thread can still process it
          // while shutting down.
          AppContext.this.heartbeat.addException(e);
          AppContext.this.heartbeat.requestStop();
          try
          {
            // Waits at most 5000 ms for the log thread, so a stuck thread cannot hold up the crash
            // indefinitely.
            AppContext.this.heartbeat.join(5000L);
          }
          catch (InterruptedException ex)
          {
            ex.printStackTrace();
          }
        }
        // Always called, even when no heartbeat thread exists.
        defaultHandler.uncaughtException(t, e);
      }
    });
  }
  
  public TradeFacade getSession()
  {
    return this.session;
  }
  
  public LoginInfo getLoginInfo()
  {
    return this.loginInfo;
  }
  
  public void restart()
  {
    // Preferences must load before initTranslator, which reads the language code from them; server
    // config comes from the URL in AppConfig.
    getPreferences().init(this);
    getServerConfig().load(getAppInfo().getServerUrl(), this);
    
    initTranslator();
    // A fresh control manager replaces any previous one on every restart.
    this.state = new FEControlManager();
    this.initialized = true;
  }
  
  public void initTranslator()
  {
    // The language code comes from the "sLangCode" preference and falls back to "en".
    String languageCode = getPreferences().getString("sLangCode", "en");
    String platform = getAppInfo().getPlatform().toUpperCase();
    this.translator = new Localizer(languageCode);
    // Prefixes are tested in this order and only the first match sets a flag; a platform that
    // matches none sets no mode. Because this is a prefix test, "HORIZON2" gets the default
    // variant here even though isPrimaryPartner returns false for it.
    if (platform.startsWith("HORIZON")) {
      this.translator.setDefaultVariant(true);
    } else if (platform.startsWith("IMARKETSTRADER")) {
      this.translator.setIgnored(true);
    } else if (platform.startsWith("COCUS")) {
      this.translator.setCompactMode(true);
    } else if (platform.startsWith("WINNER")) {
      this.translator.setCondensedMode(true);
    } else if (platform.startsWith("TRADESQUARE")) {
      this.translator.setFullMode(true);
    } else if (platform.startsWith("AYERS")) {
      this.translator.setLegacyMode(true);
    } else if (platform.startsWith("AA")) {
      this.translator.setLightMode(true);
    } else if (platform.startsWith("HPI")) {
      this.translator.setPlainMode(true);
    }
    // The language is applied after the platform mode is chosen.
    this.translator.setLanguage(languageCode);
  }
  
  /**
   * True while the app is in the background (no screen visible).
   */
  public boolean isBackgroundMode()
  {
    return this.sessionManager.isBackgroundMode();
  }
  
  /**
   * A short error tone before an error message.
   */
  public void signalError()
  {
    if (this.errorTone == null) {
      this.errorTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
    }
    // Creating the generator at volume 100 on the notification stream makes the tone maximum
    // loudness for that stream; each call plays for 200 ms.
    this.errorTone.startTone(ToneGenerator.TONE_PROP_NACK, 200);
  }
  
  public boolean isInitialized()
  {
    return this.initialized;
  }
  
  public void setCurrentActivity(Activity currentActivity)
  {
    this.currentActivity = currentActivity;
  }
  
  public void setState(FEControlManager state)
  {
    this.state = state;
  }
  
  /**
   * A null argument only clears the field, and listeners stay attached to the previous session
   * object. A non-null session gets four listeners in this order: status, connection monitor,
   * market control and heartbeat.
   */
  public void setSession(TradeFacade session)
  {
    this.session = session;
    if (session != null)
    {
      this.tradeListener = new StatusListener();
      session.addStatusListener(this.tradeListener);
      session.addConnectionListener(new ConnectionMonitor(this));
      
      session.addConnectionListener(new SessionListener()
      {
        @Override
        public void onLoggedIn()
        {
          // An existing manager is only logged; it is then overwritten without being disposed
          // here.
          if (AppContext.this.marketControl != null) {
            Log.e("AppContext", "onLoggedIn - marketControlManager should be null.");
          }
          ServerConfig config = AppContext.getServerConfig();
          // The selected channel indexes the same position in the parallel host, from-port and
          // to-port arrays.
          int channel = config.getSelectedChannel();
          
          AppContext.this.marketControl = new MarketControlManager(AppContext.this.getTranslator());
          // The client type is passed as 2 when the login's active (agent) flag is set, otherwise 1.
          AppContext.this.marketControl.configure(config.getMsHosts()[channel], config.getMsFromPorts()[channel], config.getMsToPorts()[channel], 60000, config.getDefaultLangCode(), config.getNewsLangCodes(), AppContext.this.getSession().getUser().getUserId(), AppContext.this.getSession().getUser().getBranchId(), AppContext.this.getSession().getUser().getAuthContext().getActive().booleanValue() ? 2 : 1, AppContext.this.getSession().getUser().getAuthContext().getCode());
        }
        
        @Override
        public void onResumed(boolean newSession)
        {
          // Relies on onLoggedIn having created marketControl before any resume.
          AppContext.this.marketControl.onActiveChanged(newSession);
        }
        
        @Override
        public void onSuspended()
        {
          AppContext.this.marketControl.stop();
        }
        
        @Override
        public void onStopped(ConnectionState prevState, Exception cause)
        {
          // The null check makes a repeated stop harmless, and nulling lets the next login build a
          // new manager.
          if (AppContext.this.marketControl != null)
          {
            AppContext.this.marketControl.dispose();
            AppContext.this.marketControl = null;
          }
        }
      });
      session.addConnectionListener(new SessionListener()
      {
        private void startHeartbeat()
        {
          // Stopping first ensures at most one heartbeat thread is referenced at a time.
          stopHeartbeat();
          
          // The thread is given the platform and the user's auth code, and its Processor sends
          // each packet through the current session's user.
          AppContext.this.heartbeat = new ExceptionLogThread(3000L, AppContext.appInfo.getPlatform(), AppContext.this.getSession().getUser().getAuthContext().getCode(), new Processor()
          {
            @Override
            public Packet process(Packet msg)
            {
              // Returns null while there is no session or no login info, which is the case right
              // after logout.
              if ((AppContext.this.getSession() == null) || (AppContext.this.getLoginInfo() == null)) {
                return null;
              }
              try
              {
                // A send failure is printed and turns into a null reply instead of propagating to
                // the thread.
                return AppContext.this.getSession().getUser().sendMessage(msg);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              return null;
            }
          });
          AppContext.this.heartbeat.start();
        }
        
        private void stopHeartbeat()
        {
          if (AppContext.this.heartbeat != null)
          {
            AppContext.this.heartbeat.requestStop();
            
            // The reference is dropped without joining, so the old thread finishes on its own and
            // the crash handler will not wait for it.
            AppContext.this.heartbeat = null;
          }
        }
        
        @Override
        public void onLoggedIn()
        {
          startHeartbeat();
        }
        
        @Override
        public void onResumed(boolean newSession)
        {
          // Only a resume of the same session restarts the heartbeat; for a new session this
          // listener leaves it stopped.
          if (!newSession) {
            startHeartbeat();
          }
        }
        
        @Override
        public void onSuspended()
        {
          stopHeartbeat();
        }
        
        @Override
        public void onStopped(ConnectionState prevState, Exception cause)
        {
          stopHeartbeat();
        }
      });
    }
  }
  
  public void setLoginInfo(LoginInfo loginInfo)
  {
    this.loginInfo = loginInfo;
  }
}
