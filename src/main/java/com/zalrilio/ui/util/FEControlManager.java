/*
 * Keeps the client-side state a trading UI reads: products, open orders, positions, limits,
 * pending and settlement orders, trades, order history and per-account balances. An InitTask run
 * off the UI thread loads branch settings and products through reloadData and setConnected. Unless
 * a full reload is asked for, it then loads the order lists through loadAllData, loadOrders and
 * loadHistory; either way it builds a fresh PlCalculator and registers a DataListener with the
 * ClientSession, whose callbacks later replace single lists through the setters and wake the
 * OrderListeners. Order data sits behind one read/write lock, product tables behind a second, and
 * balances behind summaryLock. Pending and settlement updates are matched against ticket maps so
 * that orders reaching a final status raise a popup or a status-bar notification, and branch and
 * account settings are copied into the shared ServerConfig.
 */
package com.zalrilio.ui.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalrilio.AppContext;
import com.zalrilio.Main;
import com.zalrilio.NotificationActivity;
import com.zalrilio.TabMain;
import com.zalrilio.client.ClientRequests;
import com.zalrilio.client.ClientSession;
import com.zalrilio.client.OrderCalculator;
import com.zalrilio.client.QuoteSession;
import com.zalrilio.client.StatusCallback;
import com.zalrilio.client.TradeQueries;
import com.zalrilio.core.GrowableList;
import com.zalrilio.core.ListenerList;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.localization.Localizer;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.quote.DateRangeListener;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.listener.ExtendedTradeListener;
import com.zalrilio.trade.AgentSettings;
import com.zalrilio.trade.Currency;
import com.zalrilio.trade.BaseRecord;
import com.zalrilio.trade.BranchInfo;
import com.zalrilio.trade.ClientAccount;
import com.zalrilio.trade.CurrencyTable;
import com.zalrilio.trade.DailyBalance;
import com.zalrilio.trade.ExecutionRecord;
import com.zalrilio.trade.FxSymbols;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.MatrixPL;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.NamedItem;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.LimitOpenOrder;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.SettlementRecord;
import com.zalrilio.trade.TradeRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Both init tasks pass this object to client.setConnectionStatus as the session's StatusCallback;
 * its setConnected override is what reloadData calls to pull branch settings, products, symbol
 * info and agent settings in one request.
 */
public class FEControlManager implements StatusCallback{
    /**
     * Read once when the class loads and shared by every instance; applyClientSettings and
     * applyAccountFlags write branch and account flags into it, and product checks, polling and
     * notifications read them back.
     */
    private static final ServerConfig settings = AppContext.getServerConfig();
    
    /**
     * Set from the app session's user by the InitTask and OrderInitTask constructors; many methods
     * dereference it without a null check, so one of those tasks has to be created first.
     */
    private ClientSession client;

    /**
     * Agent settings parsed from the fourth part of the setConnected reply, or null when that part
     * parses to null; applyAccountFlags reads it only for agent sessions.
     */
    private AgentSettings config;
    /**
     * Product list from the second part of the setConnected reply, thinned by filterProducts for
     * active sessions and reordered by rebuildProductIndex; writes and copies go through
     * tradeLock.
     */
    private ArrayList<ProductInfo> products;
    /**
     * Four indexes rebuilt from products on every rebuildProductIndex call, each filled with
     * addIfAbsent so a repeated value is kept once; productParams is what findProductParam
     * searches.
     */
    private GrowableList productCodes;
    private GrowableList productSymbols;
    private GrowableList productTypes;
    private GrowableList productParams;
    private ArrayList quoteList;
    /**
     * Profit and loss cache over this manager; InitTask disposes the old one and creates a new one
     * on every run, and readers such as getBalance return null while it is unset.
     */
    private PlCalculator accountCache;
    /**
     * DailyBalance entries from the third part of the setConnected reply, later replaced by
     * onHistoryReceived; findSymbolInfo searches them by client code.
     */
    private ArrayList symbolList;
    /**
     * Five order lists filled from parts 0 to 4 of one loadAllData reply (open orders, positions,
     * limits, pending, settlement) and later replaced one at a time by the DataListener callbacks;
     * each replacement holds the write lock.
     */
    private ArrayList openOrders;
    private ArrayList pendingOrders;
    private ArrayList settleOrders;
    private ArrayList positions;
    private ArrayList limits;

    /**
     * Trades from getAllTrades in loadOrders; stays null until that call returns status 1, and
     * getTradeListCopy and calcMarginRequirement read it.
     */
    private List<TradeRecord> trades;
    /**
     * Sums per client code built by recalcBalances; the whole map is replaced on each
     * recalculation rather than updated in place.
     */
    private HashMap<String,BigDecimal> symbolBalances;
    private InitTask initTask;
    /**
     * Listener registered with the client; InitTask unregisters and drops the previous one before
     * creating and registering a new one.
     */
    private DataListener dataListener;
    /**
     * Checked by the timer thread before each 100 ms sleep; stopTimerThread sets it and the loop
     * then ends.
     */
    private boolean timerStopped;
    /**
     * Clock figures set by onPriceUpdate: latencyMs is the client's time offset, timeOffsetMs adds
     * how old the price timestamp is on the local clock, and serverDate is the price timestamp
     * moved forward by latencyMs; getServerCalendar and getServerTime read them.
     */
    private long timeOffsetMs;
    private long latencyMs;
    private Date serverDate;
    private boolean pollEnabled = false;
    /**
     * Order history for the range in dateRange, replaced as a whole by loadHistory under the write
     * lock; getOpenOrders and getFilteredOrders filter it.
     */
    private List<OrderRecord> history = new ArrayList<OrderRecord>();
    /**
     * Settlement orders keyed by ticket while they sit in status 5 or 4, so buildOrderNotification
     * can tell when a tracked ticket reaches a final status; loadAllData clears it before each
     * full load.
     */
    private HashMap<Long, SettlementRecord> openTradeMap = new HashMap<Long, SettlementRecord>();
    /**
     * Same tracking for pending orders, which are stored while in status 6 or 5.
     */
    private HashMap<Long, OrderDetail> pendingMap = new HashMap<Long, OrderDetail>();
    /**
     * Monitor for recalcBalances; loadAllData calls that method while holding the write lock, so
     * the two are taken in the order lock, then summaryLock.
     */
    private Object summaryLock = new Object();
    private boolean serviceCommission = false;
    private boolean stopLossEnabled = false;
    private boolean readOnly = false;
    /**
     * Static, so the close exchange rates stored by updateCloseRates are shared by every instance
     * of this class.
     */
    private static HashMap<String,ExecutionRecord> cachedSummaries = new HashMap<String,ExecutionRecord>();
    private boolean forexFound = false;
    private boolean quoteTabSupported = false;
    private int pendingCount = 0;
    /**
     * Synchronized list of OrderListener objects; add and remove rely on the list's own locking,
     * while notifyOrderListeners also holds listenerLock during its walk.
     */
    private List orderListeners = Collections.synchronizedList(new ArrayList());
    private Object listenerLock = new Object();
    /**
     * Values of the margin-call alert level keys found in branch settings, appended in the order
     * 1, 2, 3 each time applyClientSettings finds them.
     */
    private List marginAlerts = Collections.synchronizedList(new ArrayList());
    /**
     * productListeners get the reordered product list at the end of each rebuildProductIndex;
     * quoteListeners get the timer thread's ticks, about one per server second.
     */
    private ListenerList<ProductListener> productListeners = new ListenerList<FEControlManager.ProductListener>();
    private ListenerList<DateRangeListener> quoteListeners = new ListenerList<DateRangeListener>();
    /**
     * Start and end of the last history query: the end is the branch trade date and the start is
     * seven days before it.
     */
    private Date[] dateRange = new Date[2];
    /**
     * Overwritten by the timer thread every 100 ms with getServerCalendar and read by the listener
     * visitor it dispatches.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Guards the order lists, trades, history and the two ticket maps. ReentrantReadWriteLock lets
     * a write-lock holder take it again, which buildOrderNotification does when called from
     * loadAllData, and lets a reader take the read lock again, as getOpenTrades does through
     * getTradeList.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    /**
     * Separate lock for products and productParams; setConnected, filterProducts,
     * rebuildProductIndex and onOrderUpdates nest it, which the reentrant write lock allows.
     */
    private ReadWriteLock tradeLock = new ReentrantReadWriteLock();
    private final Lock tradeReadLock = tradeLock.readLock();
    private final Lock tradeWriteLock = tradeLock.writeLock();


    // //////////////////////////////////////////////////////////////////////////////////
    // Order History Methods
    // //////////////////////////////////////////////////////////////////////////////////

	private void loadHistory(){
        // Queries history for the week ending on the branch's current trade date and replaces
        // history only when the query returns status 1; any exception, including a missing branch
        // setting, leaves result null and the old history in place.
        StatusResult result = null;
        try{
            BranchInfo bi = getSessionInfo();
            Calendar cal = Calendar.getInstance();
            Calendar cal1 = Calendar.getInstance();
            SimpleDateFormat dtFormat = bi.dateFormat;
            try{
                Date dt = null;
                // Parses the trade date with the branch's own format so both calendars start at
                // the same instant.
                dt = dtFormat.parse(bi.getCurrentTradeDate());
                cal.setTimeInMillis(dt.getTime());
                cal1.setTimeInMillis(dt.getTime());
            }catch(ParseException e){
                e.printStackTrace();
                Date dt = new Date(dtFormat.toString());
                cal.setTimeInMillis(dt.getTime());
                cal1.setTimeInMillis(dt.getTime());
            }
            // Only cal moves back, so a trade date at instant T gives the range from T minus seven
            // days to T.
            cal.add(Calendar.DAY_OF_MONTH, -7);
            dateRange[0] = cal.getTime();
            dateRange[1] = cal1.getTime();
            // The query goes through the app session rather than through client.
            result = Main.getApp().getSession().getTradesBetween(dateRange[0],dateRange[1]);
        }catch(Exception e){
        }
        // A status other than 1 keeps the previous history; the payload is cast to a list of
        // OrderRecord without a check.
        if (result != null) {
            if (result.getStatus() == 1) {
                writeLock.lock();
				try {
					history = (List<OrderRecord>) result.getPayload();
                } finally {
					writeLock.unlock();
				}
            }
        }
    }

    private void notifyOrderListeners() {
        synchronized (listenerLock) {
            // Walks from the last listener to the first; an exception from one listener is logged
            // and the walk continues with the rest, so one broken listener cannot silence the
            // others.
            for (int i = orderListeners.size(); i-- > 0;) {
                try{
                    ((OrderListener) orderListeners.get(i)).onOrderListChange(); 
                }catch(Exception e){
                    Log.e("FEControlManager","refresh OrderListener.onOrderListChange",e);
                }
            }
        }
    }

	// //////////////////////////////////////////////////////////////////////////////////
	// Getters / Setters
	// //////////////////////////////////////////////////////////////////////////////////
    
    private class OrderInitTask extends ProgressTask {
        /**
         * OrderInitTask reloads only order data, history and the P/L cache, not settings or
         * products; activity hosts the progress dialog, the error display and the next intent, and
         * error keeps whatever the background step threw for onPostExecute.
         */
        private Activity activity;
        private Intent intent;
        private boolean exitOnError;
        private Throwable error;

        /**
         * Runs on the caller's thread before execute: it binds the outer client to the app
         * session's user and registers the given manager as the status callback.
         */
        public OrderInitTask(FEControlManager controlManager, Activity activity_, 
        Intent intent_, boolean exitOnErrorIn) {
            activity = activity_;
            intent = intent_;
            exitOnError = exitOnErrorIn;
            client = Main.getApp().getSession().getUser();
            client.setConnectionStatus(controlManager);
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            // loadAllData goes first because it rebuilds the order lists and ticket maps;
            // listeners are told before the P/L refresh. A Throwable at any step skips the
            // remaining steps and is stored for onPostExecute, and the result is always null.
            try {
                loadAllData();
                loadOrders();
                loadHistory();
                notifyOrderListeners();
                accountCache.refresh(null,null);
            } catch (Throwable e) {
                error = e;
            }
            return null;
        }

        /**
         * Dismisses the progress dialog, then reports the error or opens the next activity.
         */
        @Override
        protected void onPostExecute(StatusResult result) {
            dismissProgress();

            // After an error the next intent is not started, and exitOnError also logs the user
            // out.
            if (error != null) {
                Log.e("FEControlManager.OrderInitTask", "Error in FEControlManager.OrderInitTask", error);
                showError(error, activity);
                if (exitOnError) {
                    AppContext.getInstance().logout();
                }
                return;
            }
            // The current activity is finished before the next one starts, so Back does not return
            // to it.
            if (intent != null) {
                activity.finish();
                activity.startActivity(intent);
            }
        }

        /**
         * Shows the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            showProgress(activity, Localizer.lookup("Setting"), null, null);
        }
    }
	/**
	 * Returns the Currency that setConnected stores from the branch currency type;
	 * calcMarginRequirement passes it on.
	 */
	public Currency getAgentInfo() {
		return client.getServerSettings();
	}
    /**
     * Each call builds and starts a new OrderInitTask; errors and navigation are handled in its
     * onPostExecute.
     */
    public void startOrderInit(Activity activity, Intent intent, boolean exitOnError){
        new OrderInitTask(this,activity, intent, exitOnError).execute();
    }
    public BranchInfo getSessionInfo(){
        return client.getBranchSetting();
    }

    /**
     * Linear search of symbolList by client code, returning the first match; null when the list
     * has not been loaded or nothing matches. Entries are cast to DailyBalance without a check.
     */
    public DailyBalance findSymbolInfo(String symbol){
        if(symbolList == null) return null;
        List<DailyBalance> list = symbolList;
        for (DailyBalance s : list){
            if (s.getClientCode().equals(symbol)) {return s;}
        }
        return null;
    }
    public void loadOrders() throws ServiceException, PacketException{
        
        // Status 1 replaces trades as a whole; any other status keeps the previous list, and
        // exceptions pass to the caller.
        StatusResult result = Main.getApp().getSession().getAllTrades();
        if(result.getStatus() == 1){
            writeLock.lock(); 
            trades = (List<TradeRecord>) result.getPayload();
            writeLock.unlock();
        }
    }
    public ArrayList<ClientAccount> getTradingAccounts(){
        return client.getClientList();
    }
    public void loadAllData() throws ServiceException, PacketException, IOException{

        // One request returns five encoded message lists; parts 0 to 4 become openOrders,
        // positions, limits, pendingOrders and settleOrders, all replaced while the write lock is
        // held.
        Record r = TradeQueries.getLatestDataListEx(client,client.getUserId(),
               client.isAgent());
        writeLock.lock(); 
        try{
            openOrders = MessageCodec.parseOrders(MessageCodec.parseMessageList(
                    (byte[]) r.getValueAt(0)));
            // The P/L cache is refreshed as soon as openOrders changes; during InitTask the cache
            // has just been set to null, so this step is skipped there.
            if(accountCache!=null){
               accountCache.refresh(null, null); 
            }
            positions = MessageCodec.parseOrders(MessageCodec.parseMessageList(
                    (byte[]) r.getValueAt(1)));
            limits = MessageCodec.parseOrders(MessageCodec.parseMessageList(
                    (byte[]) r.getValueAt(2)));
            pendingOrders = MessageCodec.parseOrders(MessageCodec.parseMessageList(
                    (byte[]) r.getValueAt(3)));
            settleOrders = MessageCodec.parseOrders(MessageCodec.parseMessageList(
                    (byte[]) r.getValueAt(4)));
            // Clearing both maps means the next call mostly seeds them: a ticket can reach the
            // done or failed branch only if it was seeded earlier in the same pass, so a fresh
            // load normally raises no notification and just records the tickets still in a tracked
            // status.
            pendingMap.clear();
            openTradeMap.clear();
            buildOrderNotification(true,true);
            if(quoteTabSupported){
                updateQuoteTab();
            }
            // Balances are rebuilt last, from the openOrders just decoded.
            recalcBalances();
        }finally{
            writeLock.unlock();
        }
    }

    public ListenerList<ProductListener> getProductListeners() {
        return productListeners;
    }
    
    /**
     * Polls three server lists in turn, each in its own try block so one failure does not stop the
     * next: closing prices, open prices when ServerConfig enables them, and close exchange rates.
     * Each poll asks for changes since a stored timestamp. A reply is applied only when it has no
     * dtMaxUpdate; then its dtLastUpdate entry is removed, saved as the next starting point, and
     * the remaining entries are handed on.
     */
    public void pollAll() {
        try{
            HashMap results = TradeQueries.getLatestClosingList(client,client.getBranchId(),client.getLastPollTime());
            Timestamp maxUpdate = (Timestamp) results.get("dtMaxUpdate");
            if (maxUpdate == null) {
                Timestamp lastUpdate = (Timestamp)results.remove("dtLastUpdate");
                client.setLastPollTime(lastUpdate);
                updateClosePrices(results);
            }
        }catch(Exception e){
            Log.e("FEControlManager","Error polling closing!", e);
        }
        // Open prices are polled only when the today-open-price display setting is on, using the
        // client's last update time as their start.
        if(settings.isTodayOpenPriceDisplay()){
            try{
                 HashMap results = TradeQueries.getOpenPrice(client,client.getBranchId(),client.getLastUpdateTime());
                 Timestamp maxUpdate = (Timestamp) results.get("dtMaxUpdate");
                if (maxUpdate == null) {
                    Timestamp lastUpdate = (Timestamp)results.remove("dtLastUpdate");
                    client.setLastUpdateTime(lastUpdate);
                    updateOpenPrices(results);
                }
            }catch(Exception e){
                Log.e("FEControlManager","Error polling open price!", e);
            }
        }
        try{
            // Close exchange rates use the client's start time as their cursor and end up in the
            // static cachedSummaries map.
            HashMap results = TradeQueries.getLatestCloseExchangeList(client,client.getBranchId(),client.getStartTime());
            Timestamp maxUpdate = (Timestamp) results.get("dtMaxUpdate");
            if (maxUpdate == null) {
                Timestamp lastUpdate = (Timestamp)results.remove("dtLastUpdate");
                client.setStartTime(lastUpdate);
                updateCloseRates(results);
            }
        }catch(Exception e){
            Log.e("FEControlManager","Error polling close exchange rate!", e);
        }
    }
   
    /**
     * P/L for one product position from the PlCalculator; null until InitTask has created it.
     */
    public BigDecimal getBalance(String product){
        if(accountCache == null) return null;
        return accountCache.getPositionPl(product);
    }

    public void loadAll() throws ServiceException, PacketException, IOException{
        reloadData(false);
    }

    /**
     * Adds the realized total and the fee total from the P/L cache to the symbol's
     * getOptShortBinaryPayout value, counting a missing total as zero: a value of 100, realized
     * -20 and no fee total give 80. Returns null when the symbol is unknown or the cache is unset.
     */
    public BigDecimal getNetPosition(String product){
        DailyBalance s = findSymbolInfo(product);
        if (getAccountCache() == null) return null;
        if (s == null) return null;

        BigDecimal realized;
        BigDecimal fees;
            realized = getAccountCache().getRealizedTotal(product);
            if (realized == null) realized = BigDecimal.ZERO;

            fees = getAccountCache().getFeeTotal(product);
            if (fees == null) fees = BigDecimal.ZERO;

        return s.getOptShortBinaryPayout().add(realized).add(fees);
    }

    /**
     * Reloads the client's session state, then pulls settings and products through setConnected.
     */
    public void reloadData(boolean fromLogin) throws ServiceException, PacketException, IOException{
        client.loadSessionState();
        
        setConnected(fromLogin);
    }
    /**
     * Both history views pass history through OrderListUtil.filterTodayOrders and then
     * filterVisible; they differ only in the second argument and in the settle status, which is -1
     * here.
     */
    public ArrayList<OrderRecord> getOpenOrders(){
        return filterVisible(OrderListUtil.filterTodayOrders(history,true,true,false,-1,true));
    }

    /**
     * Returns true only when the listener was registered.
     */
    public boolean removeOrderListener(OrderListener listener) {
        return orderListeners.remove(listener);
    }
    public ArrayList<OrderRecord> getFilteredOrders(int settleStatus){
        return filterVisible(OrderListUtil.filterTodayOrders(history,false,true,false, 
               settleStatus, true));
    }

    public void removeQuoteListener(DateRangeListener l){
        quoteListeners.removeListener(l);
    }
   
    public void addQuoteListener(DateRangeListener l){
        quoteListeners.addListener(l);
    }
    public ExecutionRecord getAccountSetting(int currencyType){
        return client.getCloseExRate(currencyType);
    }
   /**
    * Replaces the list without taking a lock; onHistoryReceived calls it.
    */
   public void setSymbolList(ArrayList list){
        this.symbolList = list;
   }
    /**
     * Works in two modes. With combined SL/TP orders it works on a snapshot and drops each swap
     * trade whose size equals the outstanding size of the pending trade with the same id: a swap
     * of 5 against an outstanding 5 is dropped, against 3 it is kept. Otherwise it walks trades
     * directly and returns every trade.
     */
    public List<TradeRecord> getTradeList(){
        List<TradeRecord> trades_ = new ArrayList<TradeRecord>();
        if(settings.isCombinedSLTPOrder()){
            trades_ = new ArrayList<TradeRecord>();
            List<TradeRecord> tradeListCopy = getTradeListCopy();
            for(TradeRecord t: tradeListCopy){
                if(t.isSwap()){
                    // check for total outstanding size
                    boolean isEqualWithSplitOutstandingSize = false;
                    TradeRecord parentOrOneCancelTrade = findOpenTrade(t.getId());
                    if(parentOrOneCancelTrade != null){
                        isEqualWithSplitOutstandingSize = t.getSize().equals(parentOrOneCancelTrade.getOutstandingSize());
                    }
                    
                    if(isEqualWithSplitOutstandingSize){
                        continue;
                    }
                }
                trades_.add(t);

            }

        }else{
            // This branch sets order type 1 on each pending FXO trade, changing the shared
            // TradeRecord objects rather than copies, so every later reader of trades sees the
            // change.
            for(TradeRecord t : trades){
                if(t.isFxo() && t.isPending()){
                    t.setOrderType(1);
                }
                trades_.add(t);
            }
        }
        return trades_;
    }

    /**
     * @param products the products to set
     */
    public void setProducts(ArrayList products) {
        // onOrderUpdates calls this while holding tradeWriteLock; rebuildProductIndex takes that
        // lock again, reorders products and notifies productListeners.
        this.products = products;
        refreshProducts();
    }

    public ClientSession getClient() {
        return client;
    }
    
    /**
     * Replaces the static cache with the reply's entries; pollAll removes dtLastUpdate before
     * calling.
     */
    public void updateCloseRates(HashMap results) {
        cachedSummaries.clear();
        cachedSummaries.putAll((HashMap)results.clone());
    }

    /**
     * Undoes the latencyMs shift that onPriceUpdate added, so it returns the last price timestamp:
     * a timestamp T with a 200 ms latency stores serverDate T+200, and this returns T.
     */
    public Date getServerTime(){
       Calendar cal = Calendar.getInstance();
       cal.setTime(serverDate);
       
       cal.add(Calendar.MILLISECOND,(int)latencyMs * -1);
       return cal.getTime();
    }
    /**
     * @param pendingOrders the pendingOrders to set
     */
    public void setPendingOrders(ArrayList pendingOrders) {
        // Replaces the pending list under the write lock, then releases it and runs
        // buildOrderNotification for pending orders only, which compares the new statuses with
        // pendingMap and may notify the user.
        writeLock.lock();
        try{
            this.pendingOrders = pendingOrders;
        }finally{
            writeLock.unlock();
        }
        buildOrderNotification(true,false);
    }
	public void startInitTask(Activity activity, Intent intent, boolean exitOnError, boolean full) {
		initTask = new InitTask(this,activity, intent, exitOnError,full);
		initTask.execute();
	}

    /**
     * Current local time moved back by timeOffsetMs, or plain local time before the first price
     * update. With a price stamped T, a 200 ms client offset and the price seen locally at T+500,
     * timeOffsetMs is 700 and the result lies 700 ms behind the local clock.
     */
    public Calendar getServerCalendar(){
        Calendar cal = Calendar.getInstance();
        if(serverDate == null){
             return cal;
        }
        
        cal.add(Calendar.MILLISECOND,(int)timeOffsetMs * -1);
        return cal;
    }

    /**
     * @param settleOrders the settleOrders to set
     */
    public void setSettleOrders(ArrayList settleOrders) {
        // Same flow as setPendingOrders, for settlement orders checked against openTradeMap.
        writeLock.lock();
        try{
            this.settleOrders = settleOrders;
        }finally{
            writeLock.unlock();
        }
        buildOrderNotification(false,true);
    }

    public NamedItem findProductParam(int id) {
        // The params are copied under the read lock so the search runs without holding it; the
        // search goes from last to first and returns the first id match.
        List<NamedItem> paramsCopy = null;
        tradeReadLock.lock();
        try{
            if(productParams != null){
                paramsCopy= new ArrayList<NamedItem>(productParams);
            }
        }finally{
            tradeReadLock.unlock();
        }
        
        if(paramsCopy == null) return null;
        for (int i = paramsCopy.size(); i-- > 0;) {
            NamedItem p2 = paramsCopy.get(i);
            if (p2.getId().equals(id)) {
                return p2;
            }
        }
        // Fallback when productParams has no entry for the id, for example before products are
        // loaded: ids 7 to 13 and 15 to 26 map to FxSymbols constants, while 14 and any other id
        // give null.
        if (id == 7) {
            return FxSymbols.eurUsd;
        } else if (id == 8) {
            return FxSymbols.usdJpy;
        } else if (id == 9) {
            return FxSymbols.gbpUsd;
        } else if (id == 10) {
            return FxSymbols.usdChf;
        } else if (id == 11) {
            return FxSymbols.audUsd;
        } else if (id == 12) {
            return FxSymbols.usdCad;
        } else if (id == 13) {
            return FxSymbols.nzdUsd;
        } else if (id == 15) {
            return FxSymbols.eurJpy;
        } else if (id == 16) {
            return FxSymbols.gbpJpy;
        } else if (id == 17) {
            return FxSymbols.chfJpy;
        } else if (id == 18) {
            return FxSymbols.audJpy;
        } else if (id == 19) {
            return FxSymbols.cadJpy;
        } else if (id == 20) {
            return FxSymbols.eurGbp;
        } else if (id == 21) {
            return FxSymbols.eurChf;
        } else if (id == 22) {
            return FxSymbols.gbpChf;
        } else if (id == 23) {
            return FxSymbols.eurCad;
        } else if (id == 24) {
            return FxSymbols.eurAud;
        } else if (id == 25) {
            return FxSymbols.audCad;
        } else if (id == 26) {
            return FxSymbols.nzdJpy;
        }
        return null;
    }

    /**
     * @param positions the positions to set
     */
    public void setPositions(ArrayList positions) {
        // Replaces positions only; unlike setOpenOrders it neither recalculates balances nor
        // refreshes the P/L cache.
        writeLock.lock();
        try{
        this.positions = positions;
        }finally{
            writeLock.unlock();
        }
    }

    public OrderDetail findOrder(long ticket){
        // Searches the filtered result of getOpenOrdersCopy from last to first, so an order that
        // filterMixedOrders leaves out is never found and null comes back.
        List<OrderDetail> orders = getOpenOrdersCopy();

        for (int i = orders.size(); i-- > 0;){
            OrderDetail o = (OrderDetail) orders.get(i);
            if (o.getId().equals(ticket)){
                return o;
            }
        }
        return null;
    }
    /**
     * @param limits the limits to set
     */
    public void setLimits(ArrayList limits) {
        writeLock.lock();
        try{
            this.limits = limits;
            
        }finally{
            writeLock.unlock();
        }
    }

  
    public PlCalculator getAccountCache() {
        return accountCache;
    }

    public void updateOpenPrices(HashMap results) {
        HashMap cache = (HashMap) results.clone();
    }

    /**
     * Returns the stored list itself while positions is set, or a new empty list; the read lock
     * covers only that choice.
     */
    public ArrayList<LimitOpenOrder> getPositionDetails() {
        readLock.lock();
        try{
            if (this.positions != null) {
                return this.positions;
            } else {
                return new ArrayList<LimitOpenOrder>();
            }
        }finally{
            readLock.unlock();
        }
	}
	/**
     * @param openOrders the openOrders to set
     */
    public void setOpenOrders(ArrayList openOrders) {
        // After the write lock is released, balances are recalculated from the new list and the
        // P/L cache, when present, is refreshed.
        writeLock.lock();
        try{
            this.openOrders = openOrders;
        }finally{
            writeLock.unlock();
        }
        recalcBalances();
        if(accountCache!=null){
            accountCache.refresh(null, null);
        }
    }
    /**
     * Same pattern as getPositionDetails, for limits.
     */
    public ArrayList<LimitSettleOrder> getLimits() {
        readLock.lock();
        try{
            if (this.limits != null) {
                return this.limits;
            } else {
                return new ArrayList<LimitSettleOrder>();
            }
        }finally{
            readLock.unlock();
        }
    }
    
	public void updateClosePrices(HashMap results) {
        HashMap cache = (HashMap) results.clone();
	}
    public BigDecimal getOpenTradeTotal(Long ticket){
        // Copies the values of openTradeMap into a list, then sums the sizes of entries whose id
        // equals ticket. An empty map gives -1, which callers can tell apart from 0: entries of
        // sizes 2 and 3 for ticket 42 total 5, and entries with none for the ticket total 0.
        List<SettlementRecord> openTradeMapCopy = new ArrayList<SettlementRecord>();
        HashMap<Long, SettlementRecord> openTradeCopy = getOpenTradeMap();
        for (SettlementRecord s : openTradeCopy.values()) {
            openTradeMapCopy.add(s);
        }
        if(openTradeMapCopy.size() == 0){
            return new BigDecimal("-1");
        }
        BigDecimal total = new BigDecimal("0");
        for(SettlementRecord s: openTradeMapCopy){
            if(s.getId().equals(ticket)){
                total = total.add(s.getSize());
            }
        }
        return total;
    }
	/**
	 * Subscribes the current dataListener to client callbacks; InitTask calls it once a new
	 * listener exists.
	 */
	public void registerListener() {
        client.addListener(dataListener);
	}

	public MatrixPL getPriceHistory(int n, int o, int p) {
        return client.getExchangeRate(n, o, p);
	}

	public void enablePolling(){
        pollEnabled = true;
    }

	/**
     * Returns a copy of the trade list.
     */
    public List<TradeRecord> getTradeListCopy() {
        // Snapshot of trades taken under the read lock; later replacements of trades do not change
        // it, but it holds the same TradeRecord objects.
        List<TradeRecord> tradeListCopy;
        readLock.lock();
        try{
            tradeListCopy = new ArrayList<TradeRecord>(trades);
        }finally{
            readLock.unlock();
        }
        return tradeListCopy;
    }
	public void unregisterListener() {
        client.removeListener(dataListener);
	}

	public List<TradeRecord> getOpenTrades() {

        // Keeps the trades from getTradeList that are not closed; the read lock taken here is
        // taken again when getTradeList makes a snapshot, which the reentrant lock allows.
        List<TradeRecord> openTrades;
        readLock.lock();
        try{
            openTrades = new ArrayList<TradeRecord>();
            Iterator<TradeRecord> tradesIter = getTradeList().iterator();
            while (tradesIter.hasNext()) {
                TradeRecord t = tradesIter.next();
                if (!t.isClosed()) {
                    openTrades.add(t);
                }
            }
        }finally{
            readLock.unlock();
        }
        return openTrades;

	}
	public void resetPolling() {
        if(isPollEnabled()){
            disablePolling();
        }
	}

	/**
	 * Keeps closed trades from getTradeList: with nType -1 every closed trade whose option type is
	 * not 11, otherwise only those whose option type equals nType, so nType 3 returns closed
	 * trades of option type 3.
	 */
	public List<TradeRecord> getTradesByType(int nType) {

        readLock.lock();
        List<TradeRecord> typedClosedTrades;
        try{
            typedClosedTrades = new ArrayList<TradeRecord>();
            Iterator<TradeRecord> tradesIter = getTradeList().iterator();
            while (tradesIter.hasNext()) {
                TradeRecord t = tradesIter.next();
                if (t.isClosed()) {
                    if (nType == -1) {
                        if (!t.getOptionType2().equals(11)) {
                            typedClosedTrades.add(t);
                        }
                    } else {
                        if (t.getOptionType2().equals(nType)) {
                            typedClosedTrades.add(t);
                        }
                    }
                }
            }
        }finally{
            readLock.unlock();
        }
        return typedClosedTrades;

	}

	public void disablePolling() {
		pollEnabled = false;
	}

	/**
     * Returns a filtered copy of the open orders.
     */
    public List<OrderDetail> getOpenOrdersCopy() {
        // Result of OrderListUtil.filterMixedOrders over openOrders, built under the read lock;
        // findOrder searches it.
        readLock.lock();
        try{
            return OrderListUtil.filterMixedOrders(openOrders,true,false,false,-1);
        }finally{
            readLock.unlock();
        }
    }

	public void stopTimerThread() {
		timerStopped = true;
	}
    /**
     * Profit for one ticket from the P/L cache; null until the cache exists.
     */
    public BigDecimal getBalanceFor(long ticketno){
        if(accountCache == null) return null;
        return accountCache.getOrderProfit(ticketno);
    }
    
	// //////////////////////////////////////////////////////////////////////////////////
	// Business Logic
	// //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void setConnected(boolean fromLogin) throws ServiceException, PacketException, IOException{
        // One request returns four parts: branch settings at 0, products at 1, symbol information
        // at 2 and agent settings at 3. The branch setting is stored and applied first, products
        // are parsed and filtered under tradeWriteLock and then indexed, and applyAccountFlags
        // runs only after config is parsed because agent sessions read it.
        Record r = ClientRequests.getLatestSettingList(client,client.getUserId(),
                client.getAuthContext().getActive(),client.getBranchId());     
        // readOnly is cleared before applyClientSettings and applyAccountFlags, either of which
        // can set it again from branch or account settings.
        readOnly = false;
        BranchInfo mi = new BranchInfo(MessageCodec.parseMessage((byte[]) r.getValueAt(0)));
        client.setBranchSetting(mi);
        applyClientSettings();
        tradeWriteLock.lock();
        try{
            products = MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) r.getValueAt(1)));
            filterProducts();
        }finally{
            tradeWriteLock.unlock();
        }
        // rebuildProductIndex sits outside the block above and takes tradeWriteLock by itself.
        rebuildProductIndex(fromLogin);
        symbolList = MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) r.getValueAt(2)));
        Record msg1 = MessageCodec.parseMessage((byte[]) r.getValueAt(3));
        config = msg1 != null ? new AgentSettings(msg1) : null;
        applyAccountFlags();
        // The role string sent is Agent or Client, depending on the session.
        TradeQueries.refreshSecuritySetting(client,client.getBranchId(),client.isAgent() ? "Agent" : "Client");
        // The Currency for the branch's currency type becomes the client's server settings and the
        // DisplayFormat configuration; getAgentInfo later returns it.
        client.setServerSettings(CurrencyTable.fromId(client.getBranchSetting().getCurrencyType()));
        DisplayFormat.setConfig(client.getServerSettings());
        if((!this.getAccountMode().getType().equals(1) || this.getSessionInfo().isMultiAgent()) &&
            (!this.getAccountMode().getType().equals(0) || !this.getSessionInfo().isMultiAgent()) &&
               this.getAccountMode().getType().equals(0) && !this.getSessionInfo().isMultiAgent()){
            int pending = pendingCount;
        }
    }

    /**
     * Returns the synchronized list itself, not a copy.
     */
    public List getOrderListeners() {
		return this.orderListeners;
	}

	public TradeRecord findOpenTrade(long ticket) {
        // Searches a snapshot for the first trade with the ticket id that is pending; getTradeList
        // uses it to compare swap sizes.
        List<TradeRecord> activeTrades = getTradeListCopy();
        for (TradeRecord t: activeTrades){
            if (t.getId().equals(ticket)) {
                if (t.isPending() || (t.isFxo() && t.isPending())) {
                    return t;
                }
            }
        }
        return null;
	}

    /**
     * Looks up the sum recalcBalances stored for a client code; null for a null or unknown code.
     */
    public BigDecimal getSymbolBalance(String symbol){
        if (symbol != null) {
            if(symbolBalances.containsKey(symbol)){
                return (BigDecimal) symbolBalances.get(symbol);
            }
        }
        return null;
    }
    public HashMap<Long, SettlementRecord> getOpenTradeMap(){
        readLock.lock();
        try{
            return openTradeMap;
        }finally{
            readLock.unlock();
        }
    }
    /**
     * Previous closing price for the product from client, or null when no client is bound.
     */
    public BigDecimal getRate(int product){
        if(client == null) return null;
        
        return client.getPrevClosingPrice(product);
    }
    public ProductInfo findProduct(String clientFacingProductCode, Integer marketCode) {
        // Products are copied under the read lock and the search runs on the copy; null comes back
        // when products or the auth context are missing.
        List<ProductInfo> productsCopy = null;
        tradeReadLock.lock();
        try{
            if(products == null){
                return null;
            }else{
                productsCopy = new ArrayList<ProductInfo>(products);
            }
        }finally{
            tradeReadLock.unlock();
        }
        if(client.getAuthContext() == null){
            return null;
        }
        

        ProductInfo chosen = null;
        // Scans from last to first over products of the given market, or of any market when
        // marketCode is null; sessions that are not agents skip products with an empty client
        // code. An exact client-code match wins at once; otherwise the last product visited, the
        // first candidate in list order, is returned. With A, B, C on one market and code B, the
        // scan visits C and stops at B; with an unknown code it ends on A.
        for (int i = productsCopy.size(); i-- > 0;) {
            ProductInfo p = (ProductInfo) productsCopy.get(i);
            if (marketCode == null || p.getMarketCode().equals(marketCode)) {
                if (client.isAgent() || !p.getClientCode().equals("")) {
                    if (p.getClientCode().equals(clientFacingProductCode)) {
                        chosen = p;
                        break;
                    }
                    chosen = p;
                }
            }
        }
        if (chosen == null) {
            return null;
        }
        return chosen;
	}
	/**
	 * Returns the live list, or null before setConnected has loaded products.
	 */
	public List<ProductInfo> getProducts() {
        if(products == null) return null;
		return products;
	}

	/**
	 * Margin total from OrderCalculator over all products and trades, using the branch Currency,
	 * the session info and the quote subscription's rows.
	 */
	public BigDecimal calcMarginRequirement(String product) {
        return OrderCalculator.calcTotalMargin(product, products, trades, getAgentInfo(),true,client,this.getSessionInfo(),getTradingSettings().getQuoteRows());
    }
    public QuoteSession getTradingSettings(){
        return client.getQuoteSubscription();
    }
    public BaseRecord getAccountMode() {
        return client.getClientProfile();
	}

    public SimpleDateFormat getTimeFormat(){
        return DateFormats.usDateFormat;
    }
    
    public SimpleDateFormat getDisplayDateFormat(){
        return DateFormats.usDateFormatAlt;
    }

	public BigDecimal getRateDisplay(int product) {
        return client == null ? null : client.getTodayClosingPrice(product);
    }

    public boolean isProductTradable(ProductInfo p){
        // True only in FX trading mode (sTradingMode, applyClientSettings) and a master type other than 3.
        if (settings.isShowStrictMargin() && p.getMasterType().intValue() != 3) {
            return true;
        }
        return false;
    }
   /**
    * Option type 11 is gated by ShowHiddenOrders and any other type by ShowProjectedMargin; after
    * that, the product's comma-separated option list must contain the type. For a list 1,3,11 and
    * type 3 with projected margin shown the result is true. A null list gives false, and an entry
    * that is not a plain integer makes Integer.parseInt throw NumberFormatException.
    */
   public boolean isProductAvailable(ProductInfo p,int optType){
        if((settings.isShowProjectedMargin() && optType != 11)||
                (settings.isShowHiddenOrders() && optType == 11)){
            if(p.getOptionList() != null){
                String[] params = p.getOptionList().split(",");
                for(String ot: params){
                    if(Integer.parseInt(ot) == optType) return true;
                }
            }else {
                return false;
            }
        }
        return false;
    }

    public boolean isPollEnabled() {
        return pollEnabled;
    }
    public boolean isStopLossEnabled() {
        return stopLossEnabled;
    }

    /**
     * Refuses a listener that is already present, so each listener is notified once per change.
     */
    public boolean addOrderListener(OrderListener listener) {
        if (orderListeners.contains(listener)) {
            return false;
        }
        return orderListeners.add(listener);
    }

    /**
     * Drops history orders without a reference unless they have status 4 and the setting allows them.
     */
    public ArrayList<OrderRecord> filterVisible(List<OrderRecord> orders) {
        // Builds a new list and leaves the input unchanged; an order with a reference is always
        // kept.
        ArrayList<OrderRecord> visible = new ArrayList<OrderRecord>(orders.size());
        for (OrderRecord o : orders) {
            if (o.getReference() == null && (o.getOrderStatusType().intValue() != 4 || !AppContext.getServerConfig().isShowAllOrderStatus())) {
                continue;
            }
            visible.add(o);
        }
        return visible;
    }

    /**
     * Sums the amounts of open orders of type 8 per account.
     */
    public void recalcBalances() {
        synchronized (summaryLock) {
            // Each code from client.getProductCodes starts at zero, so it reports 0 rather than
            // null; codes not in that list start from the first matching order's premium. Two
            // type-8 orders with premiums 10 and 5 for the same code give 15.
            ArrayList accounts = client.getProductCodes();
            symbolBalances = new HashMap<String, BigDecimal>(accounts.size());
            for (int i = 0; i < accounts.size(); i++) {
                ((HashMap) symbolBalances).put(accounts.get(i), BigDecimal.ZERO);
            }
            for (int i = 0; i < openOrders.size(); i++) {
                if (((OrderDetail) openOrders.get(i)).getOrderType().getCode() == 8) {
                    OrderDetail order = (OrderDetail) openOrders.get(i);
                    BigDecimal balance = symbolBalances.get(order.getClientCode());
                    if (balance == null) {
                        symbolBalances.put(order.getClientCode(), order.getPremium());
                    } else {
                        symbolBalances.put(order.getClientCode(), balance.add(order.getPremium()));
                    }
                }
            }
        }
    }

    
  
   // //////////////////////////////////////////////////////////////////////////////////
    // Nested Types
    // //////////////////////////////////////////////////////////////////////////////////
    private class InitTask extends ProgressTask {
        /**
         * InitTask does the full start-up: it sets time zones, starts the clock thread, replaces
         * the data listener and the P/L cache, and loads settings and products. With fullReload
         * true it skips the order, trade and history loads and the P/L refresh, leaving a new
         * cache that has not been refreshed.
         */
        private Activity activity;
        private Intent intent;
        private boolean exitOnError;
        private Throwable error;
        private FEControlManager uiEngine;
        private boolean fullReload;

        /**
         * The constructor binds client and the status callback on the caller's thread, before the
         * background work starts.
         */
        public InitTask(FEControlManager controlManager,
				Activity activity_, Intent intent_, boolean exitOnErrorIn,boolean fullReloadIn) {
            activity = activity_;
            intent = intent_;
            exitOnError = exitOnErrorIn;
			uiEngine = controlManager;
            fullReload = fullReloadIn;
            client = Main.getApp().getSession().getUser();
            client.setConnectionStatus(controlManager);
            
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            try {
                // The login label is used as a time-zone id for two shared date formats, so every
                // user of DateFormats sees the change; an id Java does not recognise yields GMT.
                TimeZone timeZone = TimeZone.getTimeZone(Main.getApp().getLoginInfo().getLabel());
                DateFormats.usDateFormatAlt.setTimeZone(timeZone);
                DateFormats.usDateFormatAlt2.setTimeZone(timeZone);
                // Clock thread: every 100 ms it recomputes the server calendar and, when the
                // calendar's millisecond field is below 100, dispatches the server time and local
                // now to quoteListeners, about once per server second. Server times ending in .042
                // and .142 dispatch only on the first.
                new Thread(){
                    @Override
                    public void run(){
                        while(!timerStopped){
                            calendar = getServerCalendar();
                            if(calendar.get(Calendar.MILLISECOND) < 100){
                                final Date now = new Date();
                                quoteListeners.dispatch(new ListenerList.Visitor<DateRangeListener>() {

                                    @Override
                                    public void visit(DateRangeListener listener) {
                                        listener.onDateRangeChanged(calendar.getTime(), now);
                                    }

                                });
                                
                            }
                            try{
                                Thread.sleep(100L);
                            } catch (InterruptedException e){}
                        }
                        Log.d("FEControlManager.InitTask","out of timer thread loop!");
                    }
                }.start();
                // The old listener is unsubscribed and the old cache disposed before loading, so
                // callbacks and P/L work from the previous session stop before the data is
                // replaced.
                if (dataListener != null) {
                    unregisterListener();
                    dataListener = null;
                }
                if(accountCache!=null){
                    accountCache.dispose();
                    accountCache = null;
                }
                // loadAll reloads session state, settings and products; the order data follows
                // only when fullReload is false.
                loadAll();
                if (!fullReload) {
                    loadAllData();
                    loadOrders();
                    loadHistory();
                    notifyOrderListeners();
                    accountCache = new PlCalculator(uiEngine);
                    accountCache.refresh(null,null);
                }else{
                    accountCache = new PlCalculator(uiEngine);
                }
                // The new listener is registered last, so its callbacks start only after the data
                // above is in place.
                dataListener = new DataListener();
                registerListener();
            } catch (Throwable e) {
                error = e;
            }
            return null;
        }

        /**
         * Dismisses the progress dialog, then reports the error or opens the next activity.
         */
        @Override
        protected void onPostExecute(StatusResult result) {
            dismissProgress();

            if (error != null) {
                Log.e("FEControlManager.InitTask", "Error in FEControlManager.InitTask", error);
                showError(error, activity);
                if (exitOnError) {
                    AppContext.getInstance().logout();
                }
                return;
            }
            if (intent != null) {
                activity.finish();
                activity.startActivity(intent);
            }
        }

        /**
         * Shows the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            showProgress(activity, Localizer.lookup("Setting"), null, null);
        }

    }


    public void onStatusChanged(int status) {
       
    }
    /**
     * Base class with an empty callback; rebuildProductIndex calls onProductsChanged with the live
     * product list while tradeWriteLock is held.
     */
    public static class ProductListener {

        public void onProductsChanged(List<ProductInfo> products) {}
    }

    /**
     * Tracks pending and settlement orders by ticket and notifies the user about
     * orders that completed or failed since the last update.
     */
    private void buildOrderNotification(boolean pending, boolean settlement) {
        // Compares each pending or settlement order's status with the ticket maps under the write
        // lock, collecting a header and rows for tickets that reached a final status; the user is
        // told only after the lock is released.
        Localizer localizer = Main.getApp().getTranslator();
        ArrayList data = null;
        boolean failedHeaderBuilt = false;
        boolean doneHeaderBuilt = false;
        writeLock.lock();
        try {
            if (pending) {
                for (int i = 0; i < pendingOrders.size(); i++) {
                    try {
                        OrderDetail order = (OrderDetail) pendingOrders.get(i);
                        // A null ticket number becomes 0, so all unnumbered orders share one key;
                        // the int value is widened to a Long key.
                        Long ticket = order.getTicketNumber() == null ? 0L : (long) order.getTicketNumber().intValue();
                        int status = order.getStatus().getCode();
                        boolean failed;
                        // Status 6 or 5 starts tracking a ticket. Status 8 or 10 for a tracked
                        // ticket ends tracking and marks it failed, and status 1 for a tracked
                        // ticket ends tracking and marks it done; any other status ends tracking
                        // without a row. Untracked tickets never produce a row: ticket 42 seen in
                        // status 5 and later in status 1 yields a done row.
                        if (status == 6 || status == 5) {
                            if (!pendingMap.containsKey(ticket)) {
                                pendingMap.put(ticket, order);
                            }
                            continue;
                        } else if (status == 8 || status == 10) {
                            if (!pendingMap.containsKey(ticket)) {
                                continue;
                            }
                            pendingMap.remove(ticket);
                            failed = true;
                        } else if (status != 1) {
                            if (pendingMap.containsKey(ticket)) {
                                pendingMap.remove(ticket);
                            }
                            continue;
                        } else {
                            if (!pendingMap.containsKey(ticket)) {
                                continue;
                            }
                            pendingMap.remove(ticket);
                            // A done order whose size still equals its outstanding size yields no
                            // row: size 10 with 10 outstanding is skipped, while size 10 with 0
                            // outstanding is reported.
                            if (order.getSize().compareTo(order.getOutstandingSize()) == 0) {
                                continue;
                            }
                            failed = false;
                        }
                        if (failed) {
                            if (!failedHeaderBuilt) {
                                failedHeaderBuilt = true;
                                // Building a header starts data afresh, with that header as
                                // element 0.
                                data = new ArrayList(2);
                                ArrayList header = new ArrayList();
                                header.add(localizer.translate("Account No."));
                                header.add(localizer.translate("Open/Settle"));
                                header.add(localizer.translate("Curr."));
                                header.add(localizer.translate("B/S"));
                                header.add(localizer.translate("Ticket No."));
                                header.add(localizer.translate("Price"));
                                header.add(localizer.translate("Size"));
                                header.add(localizer.translate("To Settle"));
                                header.add(localizer.translate("Status"));
                                data.add(header);
                            }
                            // The product item scales the price and also fills the currency cell
                            // at index 2, which the status-bar ticker shows.
                            NamedItem product = findProductParam(order.getMarketCode());
                            ArrayList row = new ArrayList();
                            row.add(order.getClientCode());
                            row.add(localizer.translate("Open"));
                            row.add(findProductParam(order.getMarketCode().intValue()));
                            row.add(order.getSide().equals(1) ? localizer.translate("Sell") : localizer.translate("Buy"));
                            row.add(ticket.toString());
                            row.add(DisplayFormat.scaleToCurrency(order.getPrice(), product));
                            row.add(String.valueOf(order.getSize()));
                            row.add(localizer.translate("N/A"));
                            // Failed rows keep the status cell last, at index 8: status 8 reads
                            // Price Expired - Failed and status 10 reads Timeout.
                            row.add(localizer.translate(status == 8 ? "Price Expired - Failed" : "Timeout"));
                            data.add(row);
                        } else {
                            if (!doneHeaderBuilt) {
                                doneHeaderBuilt = true;
                                data = new ArrayList(2);
                                ArrayList header = new ArrayList();
                                header.add(localizer.translate("Account No."));
                                header.add(localizer.translate("Open/Settle"));
                                header.add(localizer.translate("Curr."));
                                header.add(localizer.translate("B/S"));
                                header.add(localizer.translate("Status"));
                                header.add(localizer.translate("Ticket No."));
                                header.add(localizer.translate("Price"));
                                header.add(localizer.translate("Size"));
                                header.add(localizer.translate("To Settle"));
                                data.add(header);
                            }
                            NamedItem product = findProductParam(order.getMarketCode());
                            ArrayList row = new ArrayList();
                            row.add(order.getClientCode());
                            row.add(localizer.translate("Open"));
                            row.add(findProductParam(order.getMarketCode().intValue()));
                            row.add(order.getSide().equals(1) ? localizer.translate("Sell") : localizer.translate("Buy"));
                            row.add(localizer.translate("Done"));
                            row.add(ticket.toString());
                            row.add(DisplayFormat.scaleToCurrency(order.getPrice(), product));
                            row.add(String.valueOf(order.getSize()));
                            row.add(localizer.translate("N/A"));
                            data.add(row);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (settlement) {
                for (int i = 0; i < settleOrders.size(); i++) {
                    try {
                        SettlementRecord settle = (SettlementRecord) settleOrders.get(i);
                        Long ticket = settle.getTicket() == null ? 0L : (long) settle.getTicket().intValue();
                        int status = settle.getOrderSettleStatus().getCode();
                        boolean failed;
                        // Settlement orders follow the same scheme with other codes: 5 or 4 track,
                        // 7 or 9 fail, 2 completes. Unlike pending orders, a tracked ticket in
                        // status 2 whose original size equals its current size yields no row and
                        // stays in openTradeMap.
                        if (status == 5 || status == 4) {
                            if (!openTradeMap.containsKey(ticket)) {
                                openTradeMap.put(ticket, settle);
                            }
                            continue;
                        } else if (status == 7 || status == 9) {
                            if (!openTradeMap.containsKey(ticket)) {
                                continue;
                            }
                            openTradeMap.remove(ticket);
                            failed = true;
                        } else if (status != 2) {
                            if (openTradeMap.containsKey(ticket)) {
                                openTradeMap.remove(ticket);
                            }
                            continue;
                        } else {
                            if (!openTradeMap.containsKey(ticket)
                                    || settle.getOrgOrderSize().compareTo(settle.getSize()) == 0) {
                                continue;
                            }
                            openTradeMap.remove(ticket);
                            failed = false;
                        }
                        if (failed) {
                            if (!failedHeaderBuilt) {
                                failedHeaderBuilt = true;
                                data = new ArrayList(2);
                                ArrayList header = new ArrayList();
                                header.add(localizer.translate("Account No."));
                                header.add(localizer.translate("Open/Settle"));
                                header.add(localizer.translate("Curr."));
                                header.add(localizer.translate("B/S"));
                                header.add(localizer.translate("Ticket No."));
                                header.add(localizer.translate("Price"));
                                header.add(localizer.translate("Size"));
                                header.add(localizer.translate("To Settle"));
                                header.add(localizer.translate("Status"));
                                data.add(header);
                            }
                            NamedItem product = findProductParam(settle.getMarketCode());
                            ArrayList row = new ArrayList();
                            row.add(settle.getClientCode());
                            row.add(localizer.translate("Settle"));
                            row.add(findProductParam(settle.getMarketCode().intValue()));
                            row.add(settle.getSettleSide().equals(Integer.valueOf(1)) ? localizer.translate("Sell") : localizer.translate("Buy"));
                            row.add(ticket.toString());
                            row.add(DisplayFormat.scaleToCurrency(settle.getSettlePrice(), product));
                            row.add(String.valueOf(settle.getSize()));
                            // The to-settle cell combines the open trade time, the open order
                            // number after #, and the open price scaled for the product.
                            row.add((settle.getOpenTradeTime() != null ? DisplayFormat.formatDate(settle.getOpenTradeTime()) : "") + " #"
                                    + settle.getOpenOrder() + " " + DisplayFormat.scaleToCurrency(settle.getOpenPrice(), product));
                            row.add(localizer.translate(status == 7 ? "Price Expired - Failed" : "Timeout"));
                            data.add(row);
                        } else {
                            if (!doneHeaderBuilt) {
                                doneHeaderBuilt = true;
                                data = new ArrayList(2);
                                ArrayList header = new ArrayList();
                                header.add(localizer.translate("Account No."));
                                header.add(localizer.translate("Open/Settle"));
                                header.add(localizer.translate("Curr."));
                                header.add(localizer.translate("B/S"));
                                header.add(localizer.translate("Status"));
                                header.add(localizer.translate("Ticket No."));
                                header.add(localizer.translate("Price"));
                                header.add(localizer.translate("Size"));
                                header.add(localizer.translate("To Settle"));
                                data.add(header);
                            }
                            NamedItem product = findProductParam(settle.getMarketCode());
                            ArrayList row = new ArrayList();
                            row.add(settle.getClientCode());
                            row.add(localizer.translate("Settle"));
                            row.add(findProductParam(settle.getMarketCode().intValue()));
                            row.add(settle.getSettleSide().equals(1) ? localizer.translate("Sell") : localizer.translate("Buy"));
                            row.add(localizer.translate("Done"));
                            row.add(ticket.toString());
                            row.add(DisplayFormat.scaleToCurrency(settle.getSettlePrice(), product));
                            row.add(String.valueOf(settle.getSize()));
                            row.add((settle.getOpenTradeTime() != null ? DisplayFormat.formatDate(settle.getOpenTradeTime()) : "") + " #"
                                    + settle.getOpenOrder() + " " + DisplayFormat.scaleToCurrency(settle.getOpenPrice(), product));
                            data.add(row);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
        // data stays null when no tracked ticket reached a final status, and then nothing is
        // shown.
        if (data != null) {
            StringBuilder sb = new StringBuilder();
            List headerRow = (List) data.get(0);
            List dataRow = (List) data.get(1);
            // The message pairs each header cell with the cell at the same index of the first row
            // in data, one line per pair, showing a null cell as the translated N/A.
            for (int i = 0; i < headerRow.size(); i++) {
                String k = (String) headerRow.get(i);
                Object v = dataRow.get(i);
                sb.append(k).append(": ");
                sb.append(v == null ? localizer.translate("N/A") : v.toString());
                sb.append('\n');
            }
            // Drops the trailing newline after the last pair.
            sb.deleteCharAt(sb.length() -1);

            AppContext app = AppContext.getInstance();
            Context mainActivity = ((TabMain)app.getCurrentActivity()).getCurrentActivity();
            String jobStatus;

            // With the reject popup setting on, NotificationActivity is started at once with a
            // translated title; otherwise a status-bar notification opens it when tapped.
            if(settings.isPendingOrderRejectPopUp()){
                String title = "Pending Orders";

                title = Localizer.lookup(title);
                Intent notificationIntent = new Intent(mainActivity, 
                        NotificationActivity.class);
                notificationIntent.putExtra("com.zalrilio.Title", title);
                notificationIntent.putExtra("com.zalrilio.Message", (CharSequence) sb);
                mainActivity.startActivity(notificationIntent);
            }else{
                String title = app.getResources().getString(com.zalrilio.ProiTrader.R.string.app_name);

                Intent notificationIntent = new Intent(mainActivity, 
                    NotificationActivity.class);
                notificationIntent.putExtra("com.zalrilio.Title", title);
                notificationIntent.putExtra("com.zalrilio.Message", (CharSequence) sb);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // and FLAG_IMMUTABLE is required for PendingIntents on newer Android releases.
                PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Cell 4 holds the translated Done in a done row but the ticket number in a failed
                // row, so a failed row is labelled Rejected here and its ticket number becomes the
                // content text.
                if (!localizer.translate("Done").equalsIgnoreCase((String)dataRow.get(4))) {
                    jobStatus = localizer.translate("Rejected");
                } else {
                    jobStatus = localizer.translate("Done");
                }
                StringBuilder sb1 = new StringBuilder().append(title).append('\n').append(
                        localizer.translate("Market Order")).append(' ').append(jobStatus).append('\n').append(
                        dataRow.get(2));

                // Posted on the OrderProcessingUpdate channel with the fixed id 1, so each new
                // notification replaces the previous one; FLAG_AUTO_CANCEL removes it when tapped.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app, "OrderProcessingUpdate");
                mBuilder.setSmallIcon(com.zalrilio.ProiTrader.R.drawable.icon);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText((CharSequence) dataRow.get(4));
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setTicker(sb1);
                Notification notification = mBuilder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, notification);
            }
        }
    }

    private void filterProducts() {
        // Runs only for sessions whose auth context is active. It keeps every product with an
        // empty client code and the first product for each market code; a later product of a known
        // market is kept only if isDuplicateProduct matches it with a product already kept. For a
        // market with P1 then P2, P1 stays and P2 stays only on such a match. An empty result
        // leaves products unchanged; otherwise products is refilled in place.
        tradeWriteLock.lock();
        try {
            ArrayList filteredProducts;
            if(client.getAuthContext().getActive()){//retail client
              filteredProducts = new ArrayList();
              ArrayList mkType = new ArrayList();
              
              for(int i=0;i<products.size();i++){
                  ProductInfo p = products.get(i);
                  
                  if(p.getClientCode().equals("")){
                      filteredProducts.add(p);
                  }else if(!mkType.contains(p.getMarketCode())){
                      filteredProducts.add(p);
                      mkType.add(p.getMarketCode());
                  }else{
                      for (int j = 0; j < filteredProducts.size(); j++) {
                          boolean continueLook = true;
                          ProductInfo fullP = (ProductInfo)filteredProducts.get(j);
                            if(isDuplicateProduct(p,fullP)){
                                filteredProducts.add(p);
                                continueLook = false;
                            }else{
                                continueLook = true;
                            }
                            if(!continueLook){
                                break;
                            }
                      }
                  }
              }
              if(filteredProducts.size() != 0){
                  products.clear();
                  products.addAll(filteredProducts);
              }
              
            }
        } finally {
            tradeWriteLock.unlock();
        }
    }
   
    /**
     * Callback bridge from the client: onQuotesUpdated replaces open orders, onPositionsUpdated
     * positions, onAccountsUpdated limits, onTradeUpdates pending orders, onOrdersUpdated
     * settlement orders, onOrderUpdates products and onHistoryReceived the symbol list. Each of
     * these then notifies the OrderListeners.
     */
    public class DataListener implements ExtendedTradeListener {

        @Override
        public void onReconnect() {
            FEControlManager.this.onStatusChanged(-1);
        }

        @Override
        public void onDisconnect() {
            // Reloads trades and history and notifies listeners; a failure is logged and the old
            // data stays.
            try{
                loadOrders();
                loadHistory();
                notifyOrderListeners();
            }catch(Exception e){
                Log.e("FEControlManager","Error polling order!", e);
            }
        }

        @Override
        public void onFeedStarted() {}
        
        @Override
        public void onFeedStopped() {}

        @Override
        public void onConnect() {
            // Reapplies branch settings to ServerConfig on connect; readOnly is not cleared first
            // here, so a true value from before stays.
            applyClientSettings();
            notifyOrderListeners();
        }
        
        @Override
        public void onLogout() {}
        
        @Override
        public void onSymbolsReceived(String[] symbolArray) {}

        @Override
        public void onPriceUpdate(Date priceTimestamp, long latency) {
            // Stores the client's offset as latencyMs, adds the age of the price timestamp on the
            // local clock to get timeOffsetMs, and stores the timestamp moved forward by latencyMs
            // as serverDate. With stamp T, a 200 ms offset and local time T+500, timeOffsetMs is
            // 700 and serverDate is T+200.
            latencyMs = client.getTimeOffset();
            Calendar c = Calendar.getInstance();
            c.setTime(priceTimestamp);
            timeOffsetMs = latencyMs + ((Calendar.getInstance().getTimeInMillis() - c.getTimeInMillis()));
            c.add(Calendar.MILLISECOND,(int)latencyMs);
            serverDate = c.getTime();
        }

        @Override
        public void onQuotesUpdated(ArrayList t) {
			setOpenOrders(t);
            notifyOrderListeners();
        }
        @Override
        public void onPositionsUpdated(ArrayList t){
            setPositions(t);
            notifyOrderListeners();
        }
        @Override
        public void onAccountsUpdated(ArrayList t){
            setLimits(t);
            notifyOrderListeners();
        }
        @Override
        public void onTradeUpdates(ArrayList p) {
			setPendingOrders(p);
            notifyOrderListeners();
        }
        @Override
        public void onOrdersUpdated(ArrayList s){
			setSettleOrders(s);
            notifyOrderListeners();
        }

        @Override
		public void onOrderUpdates(ArrayList p) {
            // tradeWriteLock is held across setProducts, so the reorder and the listener dispatch
            // in rebuildProductIndex happen as one step for other users of the lock.
            tradeWriteLock.lock();
            try {
				setProducts(p);
            } finally {
				tradeWriteLock.unlock();
            }
            notifyOrderListeners();
        }
        @Override
		  public void onHeartbeat() {

            // Each heartbeat polls closing prices, open prices and exchange rates, asks the client
            // to poll closing prices, then notifies listeners.
            pollAll();
            client.pollClosingPrices();
            notifyOrderListeners();
        }

        @Override
        public void onHistoryReceived(ArrayList h){
            setSymbolList(h);
            notifyOrderListeners();
        }

        @Override
        public void onStatusChanged(int status) { 
            FEControlManager.this.onStatusChanged(status);
        }
    }

    private boolean isDuplicateProduct(ProductInfo p, ProductInfo fullP) {
        // Applies only when both products share a market code and p has a client code; then any
        // one of the listed field comparisons, some testing equality and some difference, returns
        // true. An exception such as a null field is logged and gives false.
        try{
            if(p.getMarketCode().intValue() == fullP.getMarketCode().intValue() &&
                    !p.getClientCode().equals("") )
            {
                if (p.getContractSize().equals(fullP.getContractSize())) {
                        return true;
                }
                if (!p.getDayCommission().equals(fullP.getDayCommission())) {
                        return true;
                }
                if (!p.getDayMargin().equals(fullP.getDayMargin())) {
                        return true;
                }
                if (!p.getDayHedgeMargin().equals(fullP.getDayHedgeMargin())) {
                        return true; 
                }
                if (p.getMarginType().equals(fullP.getMarginType())) {
                        return true;
                }
                if (p.getCommissionType().equals(fullP.getCommissionType())) {
                        return true;
                }
                if (!p.getDiscountCommission().equals(fullP.getDiscountCommission())) {
                        return true;
                }
                if(p.getTradability().equals(fullP.getTradability())){
                        return true;
                }
                if(p.getVisibility().equals(fullP.getVisibility())){
                        return true;
                }
            }
        }catch(Throwable t){
            Log.e("FEControlManager","build clientProductParamLight Error",t);
        }
        return false;
    }

    private void applyAccountFlags() {   
        // Clients read the change map of their first account and stop when it is null; agents read
        // the settings map in config and stop when config is null. nReadOnly equal to 1 sets
        // readOnly here and in ServerConfig, and a missing password complexity resets it to 0.
        if(!client.isAgent()){ 
            // Expects at least one client account; an empty list makes get(0) throw.
            HashMap map = client.getClientList().get(0).getChanges();
            if(map == null) return;
            if(map.containsKey("nReadOnly") && 
                    map.get("nReadOnly").equals("1")){
                readOnly = true;
                settings.setReadOnly(true);
            }
            // These margin site values replace those applyClientSettings copied from branch
            // settings, since setConnected calls this method afterwards.
            if(map.containsKey("sMarginInSite")){
                String value = map.get("sMarginInSite").toString();
                settings.setMarginInSite(value);
            }
            if(map.containsKey("sMarginOutSite")){
                String value = map.get("sMarginOutSite").toString();
                settings.setMarginOutSite(value);
            }
            if(map.containsKey("nPasswordComplexityType")){
                int type =  Integer.parseInt(map.get("nPasswordComplexityType").toString());
                settings.setPasswordComplexity(type);
            }else{
                settings.setPasswordComplexity(0);
            }
        }else{
            AgentSettings mi = config;
            if(mi == null) return;      
            HashMap m = mi.getSettings();
            if(m.containsKey("nReadOnly") && 
                    m.get("nReadOnly").equals("1")){
                readOnly = true;
                settings.setReadOnly(true);
            }
            if(m.containsKey("nPasswordComplexityType")){
                int type =  Integer.parseInt(m.get("nPasswordComplexityType").toString());
                settings.setPasswordComplexity(type);
            }else{
                settings.setPasswordComplexity(0);
            }
        }

    }

    private void applyClientSettings() {
        // Copies branch settings into ServerConfig; a setting counts as on when its value's text
        // is 1. Returns early when there is no branch info or no settings map.
        BranchInfo branchInfo = getSessionInfo();
        if(branchInfo == null)return;

        try{
           getTimeFormat().parse(branchInfo.getCurrentTradeDate()).getTime();
           getDisplayDateFormat().parse(branchInfo.getCurrentTradeDate()).getTime();
        }catch(Exception e){

        }
        branchInfo.getCurrentTradeDate();
        HashMap map = branchInfo.getSettings();
        if(map == null) return;
        // Without the key, serviceCommission keeps its previous value, which is still copied to
        // ServerConfig.
        if(map.containsKey("nServiceCommission")){
            serviceCommission = map.get("nServiceCommission").toString().equals("1") ? true : false;
        }
        ServerConfig appSettings = settings;
        appSettings.setServiceCommission(serviceCommission);

         // The branch read-only key can only set readOnly, never clear it; setConnected clears it
         // before this runs.
         if(map.containsKey("nReadOnlyBranch") && 
                        map.get("nReadOnlyBranch").toString().equals("1")){
                    readOnly = true;
         }
         appSettings.setReadOnly(readOnly);
         // A value of "0" sets stopLossEnabled, and any other value clears it.
         if(map.containsKey("nStopLossTakeProfitDisabled")){
            stopLossEnabled = map.get("nStopLossTakeProfitDisabled").toString().equals("0");
         }
         if(map.containsKey("sSettleType")){
             String s = map.get("sSettleType").toString();
             if(s.equalsIgnoreCase("F")) {
             }else if(s.equalsIgnoreCase("L")){
             }
         }
         if(map.containsKey("nDemoBranch")){
            map.get("nDemoBranch").toString().equals("1");
         }
         appSettings.setSwiftWithdrawalShow(map.containsKey("nSWIFTWithdrawalShow")
                 ? map.get("nSWIFTWithdrawalShow").toString().equals("1") : false);
         
         boolean disableNewsDetails = false;
         if(map.containsKey("nDisableNewsDetails")){
            disableNewsDetails = map.get("nDisableNewsDetails").toString().equals("1") ? true : false;
         }
         appSettings.setDisableNewsDetails(disableNewsDetails);
         
         if(map.containsKey("nFEMarginCallAlertLevel1")){
            marginAlerts.add(map.get("nFEMarginCallAlertLevel1"));
         }
         if(map.containsKey("nFEMarginCallAlertLevel2")){
             marginAlerts.add(map.get("nFEMarginCallAlertLevel2"));
         }
         if(map.containsKey("nFEMarginCallAlertLevel3")){
             marginAlerts.add(map.get("nFEMarginCallAlertLevel3"));
         }
         // A missing nDemo turns demo mode on, while several other missing on/off keys turn their
         // setting off; keys such as tradableOrderList, the time-order values and the credit
         // values leave ServerConfig unchanged when absent.
         if(map.containsKey("nDemo")){
            appSettings.setDemo((map.get("nDemo")).toString().equals("1"));
         }else{
            appSettings.setDemo(true);
         }
         
         if(map.containsKey("nDetailedCommissionShow")){
             appSettings.setDetailedCommissionShow
                     ((map.get("nDetailedCommissionShow")).toString().equals("1"));
         }else{
             appSettings.setDetailedCommissionShow(false);
         }

         if(map.containsKey("nCFDInterestWording")){
             appSettings.setCfdInterestWording((map.get("nCFDInterestWording")).toString().equals("1"));
         }else{
             appSettings.setCfdInterestWording(false);
         }

         if(map.containsKey("bRolloverCharge")){
             appSettings.setRolloverCharge((map.get("bRolloverCharge")).toString().equals("1"));
         }else{
             appSettings.setRolloverCharge(false);
         }

         if(map.containsKey("tradableOrderList")){
             appSettings.setTradableOrderList(map.get("tradableOrderList").toString());
         }
         if(map.containsKey("nTimeOrderEnabled")){
            appSettings.setTimeOrderEnabled(map.get("nTimeOrderEnabled").toString().equals("1"));
         }
         
         if(map.containsKey("nTimeOrderBarrierRangePercent")){
            // Numeric settings go through Integer.parseInt or new BigDecimal, so a value that is
            // not a number throws out of this method and out of setConnected.
            appSettings.setTimeOrderBarrierRangePercent(Integer.parseInt(map.get("nTimeOrderBarrierRangePercent").toString()));
         }

         if(map.containsKey("nTimeOrderMinInterval")){
            appSettings.setTimeOrderMinInterval(Integer.parseInt(map.get("nTimeOrderMinInterval").toString()));
         }

         if(map.containsKey("nTimeOrderWeekRange")){
            appSettings.setTimeOrderWeekRange(Integer.parseInt(map.get("nTimeOrderWeekRange").toString()));
         }

         if(map.containsKey("nTimeOrderMinBeforeDayend")){
            appSettings.setTimeOrderMinBeforeDayend(Integer.parseInt(map.get("nTimeOrderMinBeforeDayend").toString()));

         }

         if(map.containsKey("nTimeOrderMinAfterDayend")){
            appSettings.setTimeOrderMinAfterDayend(Integer.parseInt(map.get("nTimeOrderMinAfterDayend").toString()));
         }

         if(map.containsKey("nTimeOrderProtection")){
            appSettings.setTimeOrderProtection(Integer.parseInt(map.get("nTimeOrderProtection").toString()));
         }
        if(map.containsKey("nHideCommission")){
            appSettings.setHideCommission((map.get("nHideCommission")).toString().equals("1"));
        }else{
            appSettings.setHideCommission(false);
        }
        if(map.containsKey("sMarginInSite")){
            appSettings.setMarginInSite(map.get("sMarginInSite").toString());
        }
        if(map.containsKey("sMarginOutSite")){
            appSettings.setMarginOutSite(map.get("sMarginOutSite").toString());
        }
        if(map.containsKey("nMarginOutMultiply")){
            appSettings.setMarginOutMultiply(Integer.parseInt(map.get("nMarginOutMultiply").toString()));
        }else{
            appSettings.setMarginOutMultiply(0);
        }
        if(map.containsKey("nInternalTransferOnly")){
            appSettings.setInternalTransferOnly(map.get("nInternalTransferOnly").toString().equals("1") ? true: false);
        }else{
            appSettings.setInternalTransferOnly(false);
        }
        if(map.containsKey("nPaymentEnable")){
            appSettings.setPaymentEnable(map.get("nPaymentEnable").toString().equals("1") ? true: false);
        }else{
            appSettings.setPaymentEnable(false);
        }
        if(map.containsKey("numCreditPerLot")){
            appSettings.setCreditPerLot(new BigDecimal(map.get("numCreditPerLot").toString()));
        }
        if(map.containsKey("numCreditStrikePoint")){
            appSettings.setCreditStrikePoint(new BigDecimal(map.get("numCreditStrikePoint").toString()));
            appSettings.setCreditStrikeEnabled(true);
        }
        // PRI and GenOption are reset before sTradingMode is read, so only tokens present in this
        // call turn them on.
        appSettings.setPriEnabled(false);
        appSettings.setGenOptionEnabled(false);
        // sTradingMode turns option trading on when it contains Option and strict margin on when
        // it contains FX, and its semicolon-separated tokens PRI and GenOption enable those
        // features. FX;PRI gives strict margin and PRI, with option trading and GenOption off.
        // Without the key, strict margin is on and option trading off.
        if(map.containsKey("sTradingMode")){
            appSettings.setOptionTrading(((String)map.get("sTradingMode")).contains("Option"));
            appSettings.setShowStrictMargin(((String)map.get("sTradingMode")).contains("FX"));
            
            //check GenOption and PRI
            String[] optionTradingarray = ((String)map.get("sTradingMode")).split(";");
            for(int x = 0; x < optionTradingarray.length; x++){
                if(optionTradingarray[x].trim().equals("PRI")){
                    settings.setPriEnabled(true);
                }
                if(optionTradingarray[x].trim().equals("GenOption")){
                    settings.setGenOptionEnabled(true);
                }
            }
        }else{
            appSettings.setShowStrictMargin(true);
            appSettings.setOptionTrading(false);
        }
        // nMaxDeviationShow is applied only when orders are restricted; otherwise the setting
        // keeps its value.
        if(appSettings.isOrdersRestricted()){
            if(map.containsKey("nMaxDeviationShow")){
                appSettings.setMaxDeviationShow(map.get("nMaxDeviationShow").toString().equals("1"));
            }else{
                appSettings.setMaxDeviationShow(false);
            }
        }
        if(map.containsKey("sDelayMaxDeviationProduct")){
            appSettings.setDelayMaxDeviationProduct(map.get("sDelayMaxDeviationProduct").toString());
        }
        if(map.containsKey("sDelayMaxDeviationFromTo")){
            appSettings.setDelayMaxDeviationFromTo(map.get("sDelayMaxDeviationFromTo").toString());
        }
        if(map.containsKey("nForexBranchHide")){
            appSettings.setForexBranchHidden(map.get("nForexBranchHide").toString().equals("1"));
        }else{
            appSettings.setForexBranchHidden(false);
        }
        if(map.containsKey("bSTBShowFullTenor")){
            appSettings.setShowFullTenor(map.get("bSTBShowFullTenor").toString().equals("1"));
        }else{
            appSettings.setShowFullTenor(false);
        }

        if(map.containsKey("nPasswordComplexityType")){
            int type =  Integer.parseInt(map.get("nPasswordComplexityType").toString());
            appSettings.setBranchPasswordComplexity(type);
        }else{
            appSettings.setBranchPasswordComplexity(0);
        }        
    }

    private void refreshProducts() {
        rebuildProductIndex(false);
    }

    private void rebuildProductIndex(boolean fromLogin){
        // Runs entirely under tradeWriteLock: it reorders products by the tradableOrderList
        // prefixes, rebuilds the four indexes and notifies productListeners.
        tradeWriteLock.lock();
        try {
            productCodes = new GrowableList();
            productSymbols = new GrowableList();
            productTypes = new GrowableList();
            productParams = new GrowableList();
            ProductInfo p;
            quoteList = new ArrayList();
            // Quote-tab support is read from ServerConfig on each call; a failure in
            // onProductAdded turns it off for the rest of the rebuild.
            quoteTabSupported = Boolean.parseBoolean(AppContext.getServerConfig().getProperty("isSupportQuoteTab", "false"));
            String orderList = settings.getProperty("tradableOrderList","");
            // Each product joins the group of the first prefix its QS description starts with;
            // groups follow prefix order, and unmatched products go last in their original order.
            // With prefixes USD,EUR the list EURJPY, USDJPY, GBPUSD becomes USDJPY, EURJPY,
            // GBPUSD. An empty property splits into one empty prefix that every description starts
            // with, so the order stays as it was.
            String[] parsedStr = orderList.split(",");
            if(parsedStr.length > 0){
                ArrayList<ProductInfo> sortedProductInfo = new ArrayList<ProductInfo>();
                ArrayList<ProductInfo> unmatchedProductInfo = new ArrayList<ProductInfo>();
                HashMap<String,ArrayList<ProductInfo>> matchProduct = new HashMap<String,ArrayList<ProductInfo>>();
                for(int i=0;i<products.size();i++){
                    String value = products.get(i).getQsDescription();
                    ProductInfo pInfo = products.get(i);
                    boolean found = false;
                    for(int x=0;x<parsedStr.length;x++){
                        if(value.startsWith(parsedStr[x])){
                            ArrayList<ProductInfo> productFromGroup = matchProduct.get(parsedStr[x]);
                            if(productFromGroup == null){
                                productFromGroup = new ArrayList<ProductInfo>();
                                matchProduct.put(parsedStr[x],productFromGroup);
                            }
                            productFromGroup.add(pInfo);
                            found = true;
                            break;
                        }
                    }
                    if(!found) unmatchedProductInfo.add(pInfo);
                }
                //rebuild
                for(int x=0;x<parsedStr.length;x++){
                    ArrayList<ProductInfo> productFromGroup = matchProduct.get(parsedStr[x]);
                    if(productFromGroup != null && productFromGroup.size() > 0){
                        sortedProductInfo.addAll(productFromGroup);
                    }
                }
                // products becomes a new list, so references handed out before, such as from
                // getProducts, keep the old order.
                products = new ArrayList<ProductInfo>();
                products.addAll(sortedProductInfo);
                products.addAll(unmatchedProductInfo);
            }
            for (int i = 0; i < products.size(); i++) {
                p = (ProductInfo) products.get(i);
                
                // addIfAbsent keeps the first entry for a repeated value; a null market code maps
                // to 0 in productTypes.
                productParams.addIfAbsent(new NamedItem(p.getMarketCode().intValue(), 
                            p.getDescription(),p.getMarketType().intValue(),
                            p.getBidSide().intValue(), p.getAskSide().intValue(), 
                            p.getDecimal().intValue(),p.getPipette().intValue(),
                            p.getQsDescription()));
                productCodes.addIfAbsent(p.getDescription());
                productSymbols.addIfAbsent(p.getQsDescription());
                productTypes.addIfAbsent(p.getMarketCode() == null ? 0 : p.getMarketCode().intValue());
                if(quoteTabSupported){
                    try{
                        onProductAdded(p);
                    }catch(Throwable t){
                        quoteTabSupported = false;
                         Log.e("FEControlManager","sQuoteTypeName and nType not found, Not Supporting quote tab",t);
                    }
                }
                
                // forexFound turns true once any product with a category other than Forex appears,
                // and it is never cleared here.
                if(!p.getCategory().equals("Forex") && !forexFound){
                    forexFound = true;
                }
            }
            if(quoteTabSupported){
                quoteList.size();
            }else{
                quoteTabSupported = false;
            }
            
            // Listeners receive the new products list while tradeWriteLock is still held.
            productListeners.dispatch(new ListenerList.Visitor<FEControlManager.ProductListener>() {
                @Override
                public void visit(ProductListener listener) {
                    listener.onProductsChanged(products);
                }
            });
        } finally {
            tradeWriteLock.unlock();
        }
    }

    private void onProductAdded(ProductInfo p) {
        
    }
    private void updateQuoteTab() {
        
    }
}
