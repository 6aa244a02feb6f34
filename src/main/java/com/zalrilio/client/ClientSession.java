/*
 * Keeps one trading client's session with an application server, and caches the data the server
 * sends: client accounts, instrument lists, outstanding orders, daily settlements, closing prices,
 * exchange rates and the allocation list. Requests go from sendCommand to sendRequest to
 * sendRequestCore, which moves the SessionController through its states, decodes status replies
 * and passes failures to handleException. handleException either returns to waiting, forces a
 * re-login, or closes the link and starts a Timer-driven reconnect with a growing delay. A
 * ClientUpdateThread polls while the state is WaitingForRequest, stores what changed and fans it
 * out to the registered TradeListeners. Price maps are replaced whole under a read/write lock.
 * authContext must be set before connect, authenticateUser or any poll, since all of them
 * dereference it.
 */
package com.zalrilio.client;

import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.CharsetResolver;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.i.tagged.Tag;
import com.zalrilio.session.ConnectionState;
import com.zalrilio.session.SessionController;
import com.zalrilio.session.net.Connection;
import com.zalrilio.trade.listener.AppLogger;
import com.zalrilio.trade.listener.ExtendedTradeListener;
import com.zalrilio.trade.listener.SessionListener;
import com.zalrilio.trade.listener.TradeListener;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.trade.BranchInfo;
import com.zalrilio.trade.ClientAccount;
import com.zalrilio.trade.DailyBalance;
import com.zalrilio.trade.BaseRecord;
import com.zalrilio.trade.Currency;
import com.zalrilio.trade.CurrencyTable;
import com.zalrilio.trade.ExecutionRecord;
import com.zalrilio.trade.ForexProductInfo;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.MatrixPL;
import com.zalrilio.trade.MatrixPLKey;
import com.zalrilio.trade.MatrixRebase;
import com.zalrilio.trade.MatrixRebaseKey;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.LoginInfo;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.LimitOpenOrder;
import com.zalrilio.trade.RequestBuilder;
import com.zalrilio.trade.LoginSession;
import com.zalrilio.trade.SettlementRecord;
import com.zalrilio.trade.PammAllocation;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClientSession {
    /**
     * Month/day/year pattern, used by loadProductData to format the auth context's trade date. The
     * instance is static, so every session shares it.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

    protected LoginInfo authContext;
    protected LoginSession sessionInfo;
    protected int branchId;
    protected Currency serverSettings;
    protected BranchInfo branchSetting;
    protected BaseRecord clientProfile;
    private String clientCode;
    private String clientName;
    protected String accountName;
    /**
     * Static, so every ClientSession in the process shares one Connection; closeConnection or
     * openConnection on any instance replaces it for all of them.
     */
    protected static Connection connection;
    /**
     * Rebuilt by startUpdateThread whenever the previous thread is missing, dead or finished.
     */
    protected ClientUpdateThread updateThread = null;
    /**
     * Set through setConnectionStatus. The update thread calls it without a null check whenever a
     * poll returns a client list, so it must be set before such a poll arrives.
     */
    private StatusCallback updateListener;
    /**
     * Milliseconds the update thread waits between polls, unless wakeUpUpdateThread cuts the wait
     * short.
     */
    protected long updateInterval = 3000;
    /**
     * Minimum milliseconds between two notifyQuoteUpdates calls made by the update thread. Because
     * lastRefreshTime starts at 0, the first poll fires it at once.
     */
    protected long refreshInterval = 60000;
    /**
     * Minimum milliseconds between two notifyListenersPoll calls. Because lastProductRefreshTime
     * starts at 0, the first poll fires it at once.
     */
    protected long productRefreshInterval = 30000;
    protected long lastRefreshTime = 0;
    protected long lastProductRefreshTime = 0;
    protected Timestamp startTime = null;
    protected Timestamp lastPollTime = null;
    protected Timestamp lastUpdateTime = null;
    protected boolean autoReconnect = true;
    protected String userId = "";
    /**
     * Set by refreshAepammList when its last attempt threw. getAepammList and getAepammMap retry
     * once while it is set, and return null if it stays set.
     */
    private boolean refreshFailed = false;
    /**
     * Writers (pollClosingPrices, loadSessionState) swap in whole new maps under the write lock.
     * getExchangeRate reads under the read lock; the other price getters read the current map
     * reference without it.
     */
    private final ReadWriteLock dataLock = new ReentrantReadWriteLock();
    /**
     * Keyed by product description; loadInstruments keeps the first info seen for each
     * description.
     */
    protected HashMap<String, ForexProductInfo> instrumentMap = new HashMap<String, ForexProductInfo>();
    /**
     * Keyed by partner group; each load replaces that group's whole list.
     */
    protected HashMap<String, ArrayList<ForexProductInfo>> instrumentLists = new HashMap<String, ArrayList<ForexProductInfo>>();
    /**
     * Keyed by the strings in productCodes, which updateClientList fills with client codes, or by
     * the marketCode passed to loadProductData.
     */
    protected HashMap<String, ArrayList<OrderDetail>> outstandingOrders = new HashMap<String, ArrayList<OrderDetail>>();

    /**
     * Product id as a decimal string mapped to the record built from the server's string array.
     */
    private HashMap<String, ExecutionRecord> closeExRates = new HashMap<String, ExecutionRecord>();
    /**
     * Last-update stamp taken from the previous close-exchange poll and sent with the next one.
     */
    private Timestamp closeExRateTime = null;

    /**
     * Filled only by loadSessionState and read by getExchangeRate under the read lock.
     */
    private HashMap<MatrixPLKey, MatrixPL> exchangeRates = new HashMap<MatrixPLKey, MatrixPL>();
    /**
     * Filled only by loadSessionState and read by getClosingRate without the lock.
     */
    private HashMap<MatrixRebaseKey, MatrixRebase> rateTable = new HashMap<MatrixRebaseKey, MatrixRebase>();
    /**
     * Stamp sent with the next latest-closing query; pollClosingPrices replaces it with the
     * server's dtLastUpdate.
     */
    private Timestamp closingPriceTime = null;
    /**
     * Stamp sent with the open-price query that fills todayClosingPrices, not with an
     * exchange-rate query.
     */
    private Timestamp exchangeRateTime = null;
    protected HashMap<String, ArrayList<SettlementRecord>> dailySettlements = new HashMap<String, ArrayList<SettlementRecord>>();
    protected ArrayList<ClientAccount> clientList = new ArrayList<ClientAccount>();
    /**
     * Despite its name, updateClientList fills this with client codes. storeOutstandingOrders and
     * storeDailySettlements iterate it to choose their map keys.
     */
    protected ArrayList<String> productCodes = new ArrayList<String>();
    protected ArrayList<TradeListener> listeners = new ArrayList<TradeListener>();
    protected QuoteSession quoteSubscription;
    protected SessionController connectionState = new SessionController();
    /**
     * A java.util.Timer starts its own non-daemon thread, which runs the reconnect tasks queued by
     * scheduleReconnect.
     */
    protected Timer timer = new Timer();
    protected TimerTask reconnectTask;
    /**
     * Values are String arrays; getPrevClosingPrice reads the price at index 1.
     */
    private HashMap<String, Object> prevClosingPrices = new HashMap<String, Object>();
    /**
     * Values are plain decimal strings that getTodayClosingPrice parses.
     */
    private HashMap<String, Object> todayClosingPrices = new HashMap<String, Object>();

    /**
     * These four parallel arrays go to each new Connection built by openConnection; the same index
     * in each describes one server.
     */
    protected String[] serverAddresses;
    protected int[] serverPorts;
    protected int[] serverIds;
    protected boolean[] secureFlags;
    protected AppLogger logger;

    /**
     * Client code mapped to ClientInfo, filled by registerClientInfo.
     */
    private HashMap clientInfos;
    private ArrayList pendingList;
    /**
     * Code mapped to ClientConfig, filled by registerSettings.
     */
    private HashMap settingsMap;
    /**
     * Allocations with both status and active flags set, ordered by refreshAepammList or replaced
     * by updateAepammList.
     */
    private ArrayList aepammList;
    /**
     * Every allocation received, keyed by client code.
     */
    private HashMap aepammMap;
    /**
     * The nMMMode value from the last refresh; 0 when the auth context is inactive or the server
     * sent no row.
     */
    private int mmMode;

    /**
     * Set by notifyServerTime from the default time zone and the auth context timestamp.
     */
    private long timeOffset;

    /**
     * Returns a new list holding, in their original order, the records whose client code equals
     * clientCode; empty input gives an empty list. A record with a null client code makes this
     * throw a NullPointerException.
     */
    protected ArrayList<SettlementRecord> filterDailySettlements(String clientCode, ArrayList<SettlementRecord> allList) {
        ArrayList<SettlementRecord> list = new ArrayList<SettlementRecord>();

        for (int i = 0; i < allList.size(); i++) {
            SettlementRecord item = allList.get(i);
            if (item.getClientCode().equals(clientCode)) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Stores the server arrays by reference and creates empty allocation and settings containers;
     * no connection is opened here.
     */
    public ClientSession(String[] serverAddresses, int[] serverPorts,
            int[] serverIds, boolean[] secureFlags) {
        this.serverAddresses = serverAddresses;
        this.serverPorts = serverPorts;
        this.serverIds = serverIds;
        this.secureFlags = secureFlags;
        this.clientInfos = new HashMap();
        this.pendingList = new ArrayList();
        this.settingsMap = new HashMap();
        this.aepammList = new ArrayList();
        this.aepammMap = new HashMap();
        this.mmMode = 0;
    }

    /**
     * Runs only for an active auth context. First it asks GET_MMMODE_TYPE for the mode; only a
     * positive mode leads to a GET_MMMODE fetch of the allocations. Any exception marks the
     * refresh as failed so the getters retry, and a normal finish, including the inactive case,
     * clears that mark.
     */
    public void refreshAepammList() {
        try {
            LoginInfo auth = getAuthContext();
            if (auth.getActive()) {
                // Reset before the query, so a reply with no row leaves the mode at 0 and skips
                // the allocation fetch.
                this.mmMode = 0;
                RequestBuilder request = new RequestBuilder("GET_MMMODE_TYPE", (byte)2);
                request.addString(this.userId);
                request.addInt(this.branchId);
                request.addString(auth.getName());
                request.addInt(0);

                Packet response1 = this.sendCommand(request);
                Table header = MessageCodec.readMessageList(response1);

                // Only the first row is read; a null table or one with no rows leaves the mode at
                // 0.
                if( header != null &&  header.next() )
                    this.mmMode =  header.getCurrent().getInteger("nMMMode");

                if(mmMode > 0){
                    request = new RequestBuilder("GET_MMMODE", (byte)2);
                    request.addString(this.userId);
                    request.addInt(0);

                    response1 = this.sendCommand(request);
                    Table table = MessageCodec.readMessageList(response1);
                    // Only the list is cleared. aepammMap keeps entries from earlier refreshes for
                    // client codes this reply no longer contains.
                    this.aepammList.clear();
                    while( table != null &&  table.next() ){
                        Record record = table.getCurrent();
                        // A record whose nClientActive equals 1 counts as active. A missing
                        // nParam, nStatus or nClientActive field throws here, which marks the
                        // refresh as failed.
                        PammAllocation item = new PammAllocation(record.getString("sClientCode"),record.getInteger("nParam").intValue(),record.getBoolean("nStatus").booleanValue(),record.getInteger("nClientActive").intValue()==1);
                        this.aepammMap.put(record.getString("sClientCode"), item);
                        // Both the status flag and the active flag must hold for an allocation to
                        // enter the ordered list, while the map takes every allocation.
                        if(item.isStatus() && item.isActive()){
                            this.aepammList.add(item);
                        }
                    }
                }

                // sort it
                int last = this.aepammList.size() - 1;
                // Exchange sort in place, highest param first, with ties broken by ascending
                // client code. It runs even when the mode is 0, on whatever the list already held.
                // For example, params [1,3,2] become [3,1,2] after comparing positions 0 and 1,
                // then [3,2,1] after comparing positions 1 and 2.
                for (int i = 0; i < last;) {
                    int k = i + 1;
                    for (int  j = k; j <= last; j++) {
                        int ipriority = ((PammAllocation)this.aepammList.get(i)).getParam();
                        String iclientCode = ((PammAllocation)this.aepammList.get(i)).getClientCode();
                        int jpriority = ((PammAllocation)this.aepammList.get(j)).getParam();
                        String jclientCode = ((PammAllocation)this.aepammList.get(j)).getClientCode();
                        if (ipriority < jpriority || (ipriority == jpriority  && iclientCode.compareTo(jclientCode)>0 )){
                            // Removing index i shifts every later element down by one, so the
                            // element that was at j is now at j-1.
                            Object temp = (PammAllocation)this.aepammList.remove(i);
                            // Takes the former j element from its shifted position and puts it at
                            // i, which moves the rest back up by one.
                            this.aepammList.add(i,this.aepammList.remove(j-1));
                            // Puts the former i element at j, completing a plain swap of positions
                            // i and j.
                            this.aepammList.add(j,temp);
                        }
                    }
                    // i moves on only after it has been compared with every later position.
                    i = k;
                }

            }
        } catch (Exception e) {
            // The return skips the reset below, so the flag stays set until a later refresh
            // succeeds.
            this.refreshFailed = true;
            this.logger.logTrace("Error in refreshAEPAMMList");
            return;
        }
        this.refreshFailed = false;
    }

    public String getClientName(){
        return this.clientName;
    }

    /**
     * Runs three independent queries, each sent with the stamp from its previous reply. Each query
     * has its own try, so one failure leaves only its own map null and its cache untouched. The
     * three results are then swapped in under a single write-lock hold.
     */
    public void pollClosingPrices() {
        HashMap prevClosingPricesMap = null;
        HashMap todayClosingPricesMap = null;
        HashMap closeExRateMap = null;

        try {
            //get latest closing price list
            prevClosingPricesMap = TradeQueries.getLatestClosingList(this, this.branchId, this.closingPriceTime);
        } catch (Exception e) {
            logError(0, "Error polling closing!", e);
        }
        
        try {
            todayClosingPricesMap = TradeQueries.getOpenPrice(this, this.branchId, this.exchangeRateTime);
        } catch (Exception e) {
            logError(0, "Error polling close exchange rate!", e);
        }

        try {
            // check for latest close exchange rate
            closeExRateMap = TradeQueries.getLatestCloseExchangeList(this, this.branchId, this.closeExRateTime);
        } catch (Exception e) {
            logError(0, "Error polling close exchange rate!", e);
        }

        // The network calls above run outside the lock, so price readers are blocked only while
        // the maps are swapped.
        this.dataLock.writeLock().lock();
        try {

            // A reply holding dtMaxUpdate leaves both the cache and its stamp as they were.
            // Otherwise dtLastUpdate becomes the new stamp (null when absent) and is removed, so
            // only price entries are copied.
            if(prevClosingPricesMap != null && !prevClosingPricesMap.containsKey("dtMaxUpdate")) {
                Timestamp timestamp = null;
                if(prevClosingPricesMap.containsKey("dtLastUpdate")) {
                    timestamp = (Timestamp)prevClosingPricesMap.get("dtLastUpdate");
                    prevClosingPricesMap.remove("dtLastUpdate");
                }
                // For example, {"12": prices, "dtLastUpdate": ts} sets the stamp to ts and caches
                // only {"12": prices}.
                this.closingPriceTime = timestamp;
                this.prevClosingPrices =  new HashMap<String, Object>(prevClosingPricesMap);
            }

            if (todayClosingPricesMap != null && !todayClosingPricesMap.containsKey("dtMaxUpdate")) {
                Timestamp timestamp = null;
                if(todayClosingPricesMap.containsKey("dtLastUpdate")) {
                    timestamp = (Timestamp)todayClosingPricesMap.get("dtLastUpdate");
                    todayClosingPricesMap.remove("dtLastUpdate");
                }
                this.exchangeRateTime = timestamp;
                this.todayClosingPrices =  new HashMap<String, Object>(todayClosingPricesMap);
            }

            // Same stamp handling as above; each remaining value is a String array that is wrapped
            // in an ExecutionRecord under the same key.
            if (closeExRateMap != null && !closeExRateMap.containsKey("dtMaxUpdate")) {
                Timestamp timestamp = null;
                if(closeExRateMap.containsKey("dtLastUpdate")) {
                    timestamp = (Timestamp)closeExRateMap.get("dtLastUpdate");
                    closeExRateMap.remove("dtLastUpdate");
                }
                this.closeExRateTime = timestamp;

                // A fresh map is built, so readers holding the old reference never see a
                // half-filled map.
                HashMap<String, ExecutionRecord> newCloseExRates = new HashMap<String, ExecutionRecord>();
                Iterator iter = closeExRateMap.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    ExecutionRecord obj = new ExecutionRecord((String[])closeExRateMap.get(key));
                    newCloseExRates.put((String)key, obj);

                }
                this.closeExRates = newCloseExRates;
            }

        }
        finally {
            this.dataLock.writeLock().unlock();
        }
    }
    
    public String getClientCode() {
        return this.clientCode;
    }

    /**
     * Fetches one record whose first four fields carry encoded maps, in this order: exchange
     * rates, previous closings, today's closings and the rebase table. Decoding happens before the
     * lock. Fields past the record's size leave their cache unchanged, and any exception
     * propagates before anything is swapped.
     */
    public void loadSessionState() throws ServiceException, PacketException, IOException {
        HashMap newExRates = null;
        HashMap newPrevClosings = null;
        HashMap newTodayClosings = null;
        HashMap rebaseTable = null;

        Record header = TradeQueries.getProductSettingList(this, this.userId, this.authContext.getActive(), this.branchId);
        // Each index check lets a shorter record update only the leading maps.
        if (header.size()>0) {
            newExRates = MessageCodec.decodeCodeMap((byte[])header.getValueAt(0));
        }
        if (header.size()>1) {
            newPrevClosings = MessageCodec.decodeStringMap((byte[])header.getValueAt(1));
        }
        if (header.size()>2) {
            newTodayClosings = MessageCodec.decodeStringMap((byte[])header.getValueAt(2));
        }
        if (header.size()>3) {
            rebaseTable = MessageCodec.decodeNameMap((byte[])header.getValueAt(3));
        }

        this.dataLock.writeLock().lock();
        try
        {
            // A null decode result keeps the existing map; otherwise the map is replaced by a
            // copy.
            if (newExRates != null)
                this.exchangeRates = new HashMap<MatrixPLKey, MatrixPL>(newExRates);

            if (newPrevClosings != null)
                this.prevClosingPrices = new HashMap<String, Object>(newPrevClosings);

            if (newTodayClosings != null)
                this.todayClosingPrices = new HashMap<String, Object>(newTodayClosings);

            if (rebaseTable != null)
                this.rateTable = new HashMap<MatrixRebaseKey, MatrixRebase>(rebaseTable);

        }
        finally
        {
            this.dataLock.writeLock().unlock();
        }
    }

    public Timestamp getStartTime() {
        return this.startTime;
    }

    /**
     * Removes the settlement list stored under that key, if there is one.
     */
    public void removeDailySettlements(String marketCode) {
        if (this.dailySettlements.containsKey(marketCode))
            this.dailySettlements.remove(marketCode);
    }

    public Timestamp getLastPollTime() {
        return this.lastPollTime;
    }

    /**
     * Removes the order list stored under that key, if there is one.
     */
    public void removeOutstandingOrders(String marketCode) {
        if (this.outstandingOrders.containsKey(marketCode))
            this.outstandingOrders.remove(marketCode);
    }

    public Timestamp getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * Removes only the first listener equal to l; a listener that is not registered is ignored.
     */
    public void removeListener(TradeListener l) {
        int index = this.listeners.indexOf(l);
        if (index >= 0)
            this.listeners.remove(index);
    }

    /**
     * Returns a copy in the subscription's iteration order, so callers can change it freely. It
     * needs a quote subscription, which resubscribeQuotes creates.
     */
    public HashMap<String, QuoteRecord> getQuoteMap() {
        return new LinkedHashMap<String, QuoteRecord>(this.quoteSubscription.getQuoteMap());
    }

    /**
     * Reports the auth context's active flag, which also decides whether allocation calls and the
     * missing-client check in updateClientList run.
     */
    public Boolean isAgent() {
        return this.authContext.getActive();
    }

    public void removeInstrumentList(String code) {
        this.instrumentLists.remove(code);
    }

    public void removeQuoteListener(SessionListener l) {
        this.quoteSubscription.removeListener(l);
    }

    public boolean isSimulated() {
        return false;
    }
    
    /**
     * Replaces the quote subscription. For each symbol index i it builds the inclusive integer
     * range from symbolStartCodes[i] to symbolEndCodes[i]; for example, 100 and 102 give [100,
     * 101, 102], and a start above its end gives an empty range. Both code arrays must be at least
     * as long as quoteSymbols.
     */
    public void resubscribeQuotes(int[] symbolStartCodes, int[] symbolEndCodes, String[] quoteSymbols) {        
        ArrayList q = null;
        // The old subscription's listeners are saved before reset, so they carry over to the new
        // subscription.
        if (this.quoteSubscription != null) {
            q = this.quoteSubscription.getListeners();
            this.quoteSubscription.reset();
            this.quoteSubscription = null;
        }
        
        ArrayList[] productCodes = new ArrayList[quoteSymbols.length];
        for (int i = 0; i < quoteSymbols.length; i++) {
            ArrayList list = new ArrayList();
            int start = symbolStartCodes[i];
            int stop = symbolEndCodes[i];

            for (int j = start; j <= stop; j++) {
                list.add(Integer.valueOf(j));
            }

            productCodes[i] = list;
        }        
        
        this.quoteSubscription = new QuoteSession(this, productCodes, quoteSymbols);
        this.quoteSubscription.startQuoteStream();

        // Saved listeners are added only after the new stream has started.
        if (q != null) {
            for (int k = 0; k < q.size(); k++) {
                SessionListener s = (SessionListener)q.get(k);
                this.quoteSubscription.addListener(s);
            }
        }
        
    }

    public String getAccountName() {
        return this.accountName;
    }

    /**
     * Delay in milliseconds is attempt × 1000, plus 3000 for any attempt other than 0, capped at
     * 20000. So attempt 0 runs at once, attempt 1 after 4000, attempt 5 after 8000, and attempt 17
     * or more after 20000.
     */
    protected synchronized void scheduleReconnect(final int attempt) {
        
        // Only one reconnect task is ever pending; a new schedule replaces the old one.
        this.cancelReconnect();
        long interval = (long)attempt * 1000;
        if (attempt != 0)
            interval += 3000;
        if (interval > 20000)
            interval = 20000;

        this.logMessage(3, "Application Server Connection Lost - wait for " + interval + " msec before trying to reconnect...");
        
        this.reconnectTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The field is cleared first, so the cancelReconnect at the start of reconnect
                // finds nothing to cancel. reconnect is synchronized, so the timer thread waits
                // for the session monitor.
                reconnectTask = null;
                reconnect(attempt);
            }
        };
        
        this.timer.schedule(this.reconnectTask, interval);

    }

    public LoginSession getSessionInfo() {
        return this.sessionInfo;
    }

    /**
     * Encodes the request and sends it without the retry flag; an encoding failure becomes a
     * ServiceException that wraps the PacketException.
     */
    public synchronized Packet sendCommand(RequestBuilder request) throws ServiceException {
        try {
            return this.sendRequest(request.build(), false);
        } catch (PacketException e) {
            throw new ServiceException("Error encoding command", false, e);
        }
    }

    /**
     * Looks up a rate by the (fromBranchId, toBranchId, productId) key under the read lock; null
     * when the key is absent.
     */
    public MatrixPL getExchangeRate(int fromBranchId, int toBranchId, int productId) {
        MatrixPLKey key = new MatrixPLKey(fromBranchId, toBranchId, productId);
        this.dataLock.readLock().lock();
        try {
            MatrixPL price = null;
            if (this.exchangeRates.containsKey(key))
                price = (MatrixPL)this.exchangeRates.get(key);
            return price;
        } finally {
            this.dataLock.readLock().unlock();
        }
    }

    public synchronized Packet sendMessage(Packet message) {
        return this.sendRequest(message, false);
    }

    /**
     * Looks up the rebase table by its three-id key; an empty table returns null at once.
     */
    public MatrixRebase getClosingRate(int fromBranchId, int toBranchId, int rebaseBranchId) {
        MatrixRebaseKey key = new MatrixRebaseKey(fromBranchId, toBranchId, rebaseBranchId);
        if (this.rateTable.size()==0)
            return null;
        return (MatrixRebase)this.rateTable.get(key);
    }

    /**
     * The fatalError argument is passed on as sendRequestCore's requestRetry flag, with
     * reconnecting set to false.
     */
    public synchronized Packet sendRequest(Packet message, boolean fatalError)
    {
        return this.sendRequestCore(message, fatalError, false);
    }

    /**
     * Returns the orders whose client code equals clientCode, in input order; an order with a null
     * client code throws a NullPointerException.
     */
    protected ArrayList<OrderDetail> filterOutstandingOrders(String clientCode, ArrayList<OrderDetail> allList) {
        ArrayList<OrderDetail> list = new ArrayList<OrderDetail>();

        for (int i = 0; i < allList.size(); i++) {
            OrderDetail item = (OrderDetail)allList.get(i);
            if (item.getClientCode().equals(clientCode))
                list.add(item);
        }

        return list;
    }

    /**
     * When the connection was lost and requestRetry is false, it first reconnects on the calling
     * thread. It then marks a request in flight and sends the message. A message id of 5 carries a
     * status string that decides between success, user error and service error. Every failure is
     * reported through handleException before being thrown.
     */
    public synchronized Packet sendRequestCore(Packet msg, boolean requestRetry, boolean reconnecting) {
        try {
            ConnectionState connectState = this.connectionState.getState();
            if (connectState == ConnectionState.ConnectionLost) {
                // With requestRetry set, a lost connection fails at once as retryable, with no
                // reconnect attempt here.
                if (requestRetry) 
                    throw new RetryableException("Connection Lost", true);
            
                // A synchronous reconnect that counts as attempt 1; it must leave the controller
                // in WaitingForRequest, or the request fails.
                this.reconnect(1);                    
                if (this.connectionState.getState() != ConnectionState.WaitingForRequest) {
                    throw new RetryableException("Connection Failed", true);
                }
            }
            
            // reset states to waiting
            if (this.connectionState.getState() != ConnectionState.NotStarted)
                this.connectionState.sendRequest(reconnecting);
            
            // Stays empty unless a status reply arrives, so ordinary replies fall through to the
            // final return.
            String s1 = "";
            Packet response;
            
            try {
                // Read once into a local, so a concurrent closeConnection cannot null the field
                // between the check and the send.
                Connection con = this.connection;
                if (con == null) {
                    RetryableException ex = new RetryableException("Connection was null, might be shutdown in progress!", false);
                    this.handleException(ex, reconnecting);
                    throw ex;
                }
                response = con.sendAndReceive(msg);

                // A reply with message id 5 holds one unnamed tag whose value is the status
                // string.
                if (response.getMsgId() == 5) {
                    final Tag t1 = Tag.readUnnamed(response);
                    s1 = (String)t1.getValue();
                }
            } 
            catch (NullPointerException ex2) {
                final String msg2 = "Connection was null (" + (this.connection==null) + "), might be shutdown in progress!";
                this.logError(3, msg2, ex2);   
                
                // resetConnection closes the link and sends onFeedStarted to every listener before
                // the failure is reported.
                this.resetConnection();
                
                RetryableException ex = new RetryableException(msg2, false, ex2);
                this.handleException(ex, reconnecting);
                throw ex;
                
            }
            catch (PacketException ex3) {
                // Encoding or decoding failures are wrapped as retryable with the flag true, after
                // the connection is reset.
                this.logError(3, "Message Exception", ex3);
                
                this.resetConnection();
                
                RetryableException ex = new RetryableException("Message Exception", true, ex3);
                this.handleException(ex, reconnecting);
                throw ex;
            } catch (IOException ex4) {
                // Network failures get the same treatment as packet failures.
                this.logError(3, "Network IO Exception", ex4);
                
                this.resetConnection();
                
                RetryableException ex = new RetryableException("Network IO Exception", true, ex4);
                this.handleException(ex, reconnecting);
                throw ex;
            }

            // A Done status completes the request and returns null instead of a packet, so callers
            // must allow a null result.
            if (s1.equals("Done!")) {
                this.onRequestDone(reconnecting);
                return null;
            }
            // Reported as a UserException; handleException decides, from the exception's
            // user-visible flag, whether this leads to the auth-error path.
            if (s1.equals("Not Yet Authenticated!")) {
                
                this.logMessage(2, s1);
                UserException ex = new UserException(s1, true);
                this.handleException(ex, reconnecting);
                throw ex;
            }
            // Reported as a ServiceException, which handleException answers by returning the
            // controller to waiting without dropping the connection.
            if (s1.equals("Error!")) {
                
                this.logMessage(2, s1);
                ServiceException ex = new ServiceException(s1, true);
                this.handleException(ex, reconnecting);
                throw ex;
            }
            // Any other reply, including a status string not matched above, completes the request
            // and is returned as is.
            this.onRequestDone(reconnecting);
            return response;
        } catch (Throwable t) {
            // Rethrows every throwable unchanged, including checked ones that this method does not
            // declare.
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the compiler does not check the exception type and the
        // original throwable propagates. The method never returns; its return type only lets
        // callers write throw.
        throw (T) thrown;
    }

    /**
     * The cached value for the product is a String array whose element 1 is the previous price.
     * For example, {"7": ["a", "1.2345"]} gives 1.2345 for product 7. A missing entry, an array
     * shorter than two or a null element gives null. Parse errors are logged as warnings and also
     * give null.
     */
    public BigDecimal getPrevClosingPrice(int productId) { 
        try {
            if(this.prevClosingPrices == null)
                return null;

            String key = String.valueOf(productId);
            String [] price = (String [])this.prevClosingPrices.get(key);
            
            if (price != null && price.length > 1) {
                String prevPrice = price[1];
                return (prevPrice != null) ? new BigDecimal(prevPrice) : null;
            }
      
        } catch (Throwable e) {  
            logError(0, "Error in getPrevClosingPrice", e);    
        }

        return null;
    }

    public void notifyServerTime(Date serverTime, long offset) {
        // Uses the default time zone's offset at 15 ms after the epoch, minus the auth context
        // timestamp. serverTime and offset are only forwarded to extended listeners.
        this.timeOffset = TimeZone.getDefault().getOffset(15L) - this.authContext.getTimestamp();
        // Only ExtendedTradeListener instances receive onPriceUpdate; plain listeners are skipped.
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener)
                ((ExtendedTradeListener)listener).onPriceUpdate(serverTime, offset);
        }
    }

    public ForexProductInfo getInstrument(String marketCode) {
        // The map is keyed by product description, so the argument must match the description
        // under which loadInstruments stored the info.
        return (ForexProductInfo)this.instrumentMap.get(marketCode);
    }

    /**
     * Runs only for an active auth context; an inactive one returns 0 without a request. Returns
     * the server's code, or -1 when anything throws.
     */
    public int updateAepammList(ArrayList settings, ArrayList activeList) {
        try {
            LoginInfo auth = getAuthContext();
            if (auth.getActive()) {
                int errorCode = 0;
                String clientCodeList = "";
                String paramList = "";
                String statusList = "";
                // Builds three semicolon-terminated lists in activeList order. For example, A with
                // param 2 active and B with param 1 inactive give "A;B;", "2;1;" and "1;0;". The
                // third list comes from the active flag, not the status flag.
                for(int i =0; i<activeList.size(); i++){
                    PammAllocation setting = (PammAllocation)activeList.get(i);
                    clientCodeList += setting.getClientCode() + ";";
                    paramList += setting.getParam() + ";";
                    statusList += ((setting.isActive())?1:0) + ";";
                }

                RequestBuilder request = new RequestBuilder("SET_MMMODE", (byte)2);
                request.addString(this.userId);
                request.addString(clientCodeList);
                request.addString(paramList);
                request.addString(statusList);

                Packet response1 = this.sendCommand(request);
                Table table = MessageCodec.readMessageList(response1);

                // The first field of the first row is parsed as the result code; no row leaves it
                // at 0, and a non-numeric value throws and returns -1.
                if( table != null &&  table.next() )
                    errorCode =  Integer.parseInt(table.getCurrent().getFieldAt(0).getValue().toString());

                // Only a non-negative code replaces the local copies. The list gets a shallow
                // clone of settings, not of activeList, and the map is rebuilt from settings.
                if(errorCode >= 0){
                    this.aepammList.clear();
                    this.aepammList.addAll(((ArrayList)settings.clone()));
                    this.aepammMap.clear();
                    for(int i =0; i<settings.size(); i++){
                        PammAllocation item = (PammAllocation)settings.get(i);
                        this.aepammMap.put(item.getClientCode(), item);
                    }
                }
                return errorCode;
            }
        } catch (Exception e) {
            this.logger.logSevere("Error in setAEPAMMList", e);
            return -1;
        }

        return 0;
    }

    public QuoteSession getQuoteSubscription() {
        return this.quoteSubscription;
    }
        
    /**
     * Takes effect at the next openConnection, because each Connection is built from these arrays
     * there.
     */
    void applyServerConfig(String[] serverAddresses, int[] serverPorts, int[] serverIds, boolean[] secureFlags)
    {
        this.serverAddresses = serverAddresses;
        this.serverPorts = serverPorts;
        this.serverIds = serverIds;
        this.secureFlags = secureFlags;
    }

    public BaseRecord getClientProfile() {
        return this.clientProfile;
    }
    
    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public HashMap getSettingsMap() { return this.settingsMap; }

    public void setServerSettings(Currency code) {
        this.serverSettings = code;
    }

    public long getTimeOffset(){
        return this.timeOffset;
    }

    /**
     * Looks the name up through CurrencyTable.fromCode and stores the result.
     */
    public void setServerSettingsByName(String name) {        
        setServerSettings(CurrencyTable.fromCode(name));
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Listeners get onConnect after every change, including the updates pushed by the update
     * thread.
     */
    public void setBranchSetting(BranchInfo branchSetting) {
        this.branchSetting = branchSetting;
        notifyDataChanged();
    }    

    protected void closeConnection()
    {        
        // The local copy makes the check and the close act on the same object, even if another
        // thread changes the static field.
        Connection c = this.connection;
        if (c != null) {
            c.close();
            this.connection = null;
        }
    }

    /**
     * Parses the cached string for the product; a missing entry gives null. A non-string value or
     * a malformed number is logged at level 3 and also gives null.
     */
    public BigDecimal getTodayClosingPrice(int productId) { 
        try {
            String key = String.valueOf(productId);
            BigDecimal price = null;

            Object obj = this.todayClosingPrices.get(key);
            if(obj != null){
                if (obj != null) {
                    price = new BigDecimal((String)obj);
                }
            }
            return price;
        } catch (Exception e) {  
            logError(3, "Error in getTodayClosingPrice", e); 
        }

        return null;
    }
    
    public void storeDailySettlements(ArrayList<SettlementRecord> list) {
        // Keys come only from productCodes. Settlements for codes not in that list are dropped,
        // and entries under other keys stay as they were.
        for (int i = 0; i < this.productCodes.size(); i++) {
            String marketCode = (String)this.productCodes.get(i);
            this.dailySettlements.put(marketCode, filterDailySettlements(marketCode, list));
        }
    }

    public LoginInfo getAuthContext() {
        return this.authContext;
    }

    public void updateClientList(ArrayList<ClientAccount> list) {
        // Takes a copy of the previous codes before both lists are cleared and refilled in the
        // input order.
        ArrayList existingList = new ArrayList(this.productCodes);
        this.clientList.clear();
        this.productCodes.clear();
        for (int i = 0; i < list.size(); i++) {
            this.clientList.add((ClientAccount)list.get(i));
            this.productCodes.add(((ClientAccount)list.get(i)).getClientCode());
        }

        // Only for an active auth context, codes present before but absent now are collected in
        // their previous order. For example, old [A, B, C] and new [B] give [A, C], which every
        // listener receives through onSymbolsReceived.
        if (this.authContext.getActive()) {
            ArrayList missing = new ArrayList();
            for (int i = 0; i < existingList.size(); i++) {
                ClientAccount info = findClientInfo(existingList.get(i).toString());
                if (info == null) {
                    missing.add(existingList.get(i).toString());
                }
            }

            if (missing.size() > 0) {
                String[] values = new String[missing.size()];
                values = (String[])missing.toArray(values);
                for (int i = 0; i < this.listeners.size(); i++)
                    this.listeners.get(i).onSymbolsReceived(values);
            }
        }
    }

    public int getMmMode(){
        return this.mmMode;
    }

    public void storeOutstandingOrders(ArrayList<OrderDetail> list) {
        // Each code in productCodes gets a freshly filtered list, so codes with no matching order
        // get an empty list.
        for (int i = 0; i < this.productCodes.size(); i++) {
            String marketCode = (String)this.productCodes.get(i);
            this.outstandingOrders.put(marketCode, filterOutstandingOrders(marketCode, list));
        }
    }

    /**
     * Retries the refresh once if the previous attempt failed, then returns the live list, or null
     * if the retry also failed.
     */
    public ArrayList getAepammList(){
        if(this.refreshFailed)
            this.refreshAepammList();
        
        return this.refreshFailed?null:this.aepammList;
    }
    /**
     * Stores the unfiltered server lists under marketCode, both requested for the auth context
     * trade date formatted as MM/dd/yyyy.
     */
    public void loadProductData(String marketCode) throws ServiceException, PacketException {
        // The second request runs only if the first succeeds, so a failure there leaves
        // outstandingOrders updated while dailySettlements keeps its old list.
        ArrayList list = ClientRequests.getAccountOutstandingOrder(this, marketCode, this.branchId, DATE_FORMAT.format(this.authContext.getExpiryDate()));
        this.outstandingOrders.put(marketCode, list);

        list = ClientRequests.getAccountStatementSettleOrder(this, marketCode, this.branchId, DATE_FORMAT.format(this.authContext.getExpiryDate()));
        this.dailySettlements.put(marketCode, list);
    }

    /**
     * Same retry rule as getAepammList, returning the live map or null.
     */
    public HashMap getAepammMap(){
        if(this.refreshFailed)
            this.refreshAepammList();

        return this.refreshFailed?null:this.aepammMap;
    }

    public void setClientName(String fullName) {
        this.clientName = fullName;
    }

    /**
     * Sends onLogout to extended listeners only. The ClientUpdateThread constructor calls this
     * each time a new update thread is built.
     */
    public void notifyListenersRefresh() {
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener)
                ((ExtendedTradeListener)listener).onLogout();
        }
    }

    public void setClientCode(String code) {
        this.clientCode = code;
    }

    public void registerClientInfo(String clientCode, ClientInfo info) {
        this.clientInfos.put(clientCode, info);
    }

    /**
     * False when no logger is set; otherwise follows the logger's debug setting.
     */
    public boolean isLoggingEnabled() {
        if (this.logger == null)
            return false;
        return this.logger.isDebugEnabled();
    }

    public void setStartTime(Timestamp value) {
        this.startTime = value;
    }

    /**
     * A listener equal to one already registered is not added again.
     */
    public void addListener(TradeListener l) {
        if (!this.listeners.contains(l))
            this.listeners.add(l);
    }

    /**
     * Passes the limit-settle list to every listener through onAccountsUpdated.
     */
    public void notifyLimitSettleList(ArrayList<LimitSettleOrder> list) {
        for (int i = 0; i < this.listeners.size(); i++)
            this.listeners.get(i).onAccountsUpdated(list);
    }

    public void setLastPollTime(Timestamp value) {
        this.lastPollTime = value;
    }

    public void addQuoteListener(SessionListener l) {
        this.quoteSubscription.addListener(l);
    }

    /**
     * Passes the limit-open list to every listener through onPositionsUpdated.
     */
    public void notifyLimitOpenList(ArrayList<LimitOpenOrder> list) {
        for (int i = 0; i < this.listeners.size(); i++)
            this.listeners.get(i).onPositionsUpdated(list);
    }

    public void setLastUpdateTime(Timestamp value) {
        this.lastUpdateTime = value;
    }

    public void registerSettings(String code, ClientConfig settings) {
        this.settingsMap.put(code, settings);
    }

    /**
     * A logout with override status -1, the same value the update thread uses when the server
     * gives none.
     */
    public void resetLogin() {
        logout(-1);
    }

    /**
     * Also passes the logger to the controller's listeners. Until a logger is set, logMessage and
     * logError drop everything.
     */
    public void setLogger(AppLogger l) {
        this.logger = l;
        this.connectionState.getListeners().setLogger(l);
    }     

    /**
     * Sends AUTH_USER_EX directly on the current connection, outside sendRequestCore, so no
     * controller state changes here. Failures are wrapped as RetryableException, and the caller
     * decides what follows. A table reply either carries an error row or the account list that
     * replaces the client list.
     */
    public synchronized void authenticateUser(boolean newConnection) throws RetryableException, ServiceException, UserException {
        if (this.connection == null) {
            throw new RetryableException("Connection was null, might be shutdown in progress!", false);
        }
                                     
        RequestBuilder request = new RequestBuilder("AUTH_USER_EX", (byte)2);
        request.addString(this.userId);
        request.addBoolean(this.authContext.getActive());
        request.addString(this.authContext.getCode());

        try {
            // No null check on the connection after the one above; a NullPointerException here
            // lands in the handler below.
            final Packet response = this.connection.sendAndReceive(request.build());           
            
            // Message id 2 is a table reply; any other id is read as a status string, the same way
            // sendRequestCore reads one.
            if (response.getMsgId() == 2) {
                Table header = Table.read(response, new CharsetResolver());
                
                if (header.next()) {
                    Record rec = header.getCurrent();
                    
                    // A first row with both sReturn and nLoginOverrideStatus is an error reply and
                    // leaves the client list unchanged.
                    if (rec.hasField("sReturn") && rec.hasField("nLoginOverrideStatus"))
                    {                        
                        String err = (String)rec.getValueByName("sReturn");
                        // "Invalid Session!" forces a logout only on an existing connection; when
                        // newConnection is true it is only returned from.
                        if (err.equals("Invalid Session!") && !newConnection)
                            resetLogin();
                        return;
                    }
                    // The remaining rows are parsed as client accounts, which triggers the
                    // missing-client check in updateClientList.
                    ArrayList<ClientAccount> clientList = MessageCodec.parseItems(header);
                    updateClientList(clientList);
                }
            }
            else {
                final Tag t1 = Tag.readUnnamed(response);
                String s1 = (String)t1.getValue();
                
                // Done, or a status not matched below, returns normally.
                if (s1.equals("Done!")) {
                    return;
                }
                else if (s1.equals("Not Yet Authenticated!")) {
                    
                    this.logMessage(2, s1);
                    throw new UserException(s1, true);
                }
                else if (s1.equals("Error!")) {
                    
                    this.logMessage(2, s1);
                    throw new ServiceException(s1, true);
                }
            }                                   
        }
        catch (NullPointerException ex2) {
            final String msg2 = "Connection was null (" + (this.connection==null) + "), might be shutdown in progress!";
            this.logError(3, msg2, ex2);

            throw new RetryableException(msg2, false, ex2);

        }
        catch (PacketException ex3) {
            // Packet and IO failures are retryable with the flag true; the null case uses false.
            this.logError(3, "Message Exception", ex3);

            throw new RetryableException("Message Exception", true, ex3);
        } catch (IOException ex4) {
            this.logError(3, "Network IO Exception", ex4);

            throw new RetryableException("Network IO Exception", true, ex4);

        }
    }
    
    /**
     * Clears the user id, tears down quotes, thread, timer and connection, then marks the
     * controller overridden and stopped. Afterwards every listener hears about it: extended ones
     * through onStatusChanged with the status, others through onReconnect.
     */
    public void logout(int overrideStatus) {
        this.userId = "";        
        disconnect();
        // A null exception means the controller is stopped without an error attached.
        handleAuthError(null);        
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener)
                ((ExtendedTradeListener)listener).onStatusChanged(overrideStatus);
            else if (listener instanceof TradeListener)
                ((TradeListener)listener).onReconnect();
        }
    }

    public void setConnectionStatus(StatusCallback listener) {
        this.updateListener = listener;
    }

    /**
     * Needs a quote subscription, which resubscribeQuotes creates.
     */
    public boolean isQuoteSubscribed() {
        return this.quoteSubscription.isConnected();
    }

    /**
     * Sends onFeedStarted to every listener; resetConnection calls this right after the connection
     * is closed.
     */
    public void notifyListenersInit() {
        for (int i = 0; i < this.listeners.size(); i++)
            this.listeners.get(i).onFeedStarted();
    }

    public void setServerPorts(int[] serverPorts)
    {
        this.serverPorts = serverPorts;
    }

    /**
     * Sends onConnect to extended listeners only; setBranchSetting triggers it.
     */
    public void notifyDataChanged() {
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener)
                ((ExtendedTradeListener)listener).onConnect();
        }
    }

    /**
     * Sends onFeedStopped to every listener; openConnection calls this after a successful
     * connectNext.
     */
    public void notifyListenersConnected() {
        for (int i = 0; i < this.listeners.size(); i++)
            this.listeners.get(i).onFeedStopped();
    }

    public void setServerAddresses(String[] serverAddresses)
    {
        this.serverAddresses = serverAddresses;
    }

    /**
     * Cancelling stops a pending run; a task already running is not interrupted.
     */
    protected synchronized void cancelReconnect()
    {
        if (this.reconnectTask != null) {
            this.reconnectTask.cancel();
            this.reconnectTask = null;
        }
    }
    
    /**
     * Notifies on the thread object's own monitor, which run() waits on, so the current
     * updateInterval wait ends early. A notify sent while the thread is not waiting has no effect.
     */
    public void wakeUpUpdateThread()
    {
        if (this.updateThread != null) {
            synchronized(this.updateThread) {
                if (this.isLoggingEnabled())
                    logMessage(0, "Trigger to wake up ClientUpdateThread");                
                this.updateThread.notify();
            }
        }
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Passes the daily balances to every listener through onHistoryReceived.
     */
    public void notifyAccountUpdates(ArrayList<DailyBalance> list) {
        for (int i = 0; i < this.listeners.size(); i++)
            this.listeners.get(i).onHistoryReceived(list);
    }

    /**
     * Cancels any pending task, reports the failed attempt, then schedules the next attempt
     * number. For example, handleException passes 0, which schedules attempt 1 after 4000 ms.
     */
    protected synchronized void handleConnectionLost(int attempt)
    {
        this.cancelReconnect();
        this.connectionState.reportConnectionLost(attempt);
        if (this.autoReconnect)
            this.scheduleReconnect(attempt + 1);
        else
            logMessage(3, "Connection to Application Server was lost and auto reconnect was disabled");
    }      

    public void setSessionInfo(LoginSession sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }

    /**
     * Sends the product-parameter list to extended listeners through onOrderUpdates.
     */
    public void notifyProductParams(ArrayList list) {
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener)
                ((ExtendedTradeListener)listener).onOrderUpdates(list);
        }
    }

    /**
     * Moves the controller through login, authenticate and wait-for-request, in that order, then
     * makes sure an update thread runs. No connection is opened here; openConnection is reached
     * through reconnect or restart.
     */
    public synchronized void connect()
    {
        this.connectionState.login(); 
        this.connectionState.authenticate(this.authContext);
        this.connectionState.waitForRequest(false);
        this.startUpdateThread();        
    }

    /**
     * instrumentMap keeps the first info seen for a product name across all groups, while each
     * group's list is replaced on every load.
     */
    public void loadInstruments(String marketType, String partnerGroup) throws ServiceException,
            PacketException {
        Table table = ClientRequests
                .getForexProductList(this, marketType, getUserId(), partnerGroup, this.getBranchId());
        // Sized to the row count, so filling it never grows the backing array.
        ArrayList<ForexProductInfo> list = new ArrayList<ForexProductInfo>(
                table.size());

        while (table.next()) {
            ForexProductInfo info = new ForexProductInfo(table.getCurrent());
            list.add(info);

            // A description already present keeps its earlier info, even though this group's list
            // holds the new object.
            if (!this.instrumentMap.containsKey(info.getForexProductDescription()))
                this.instrumentMap.put(info.getForexProductDescription(), info);
        }
        // Replaces the group's list only after every row has been read; rows read before a failure
        // may already be in instrumentMap.
        this.instrumentLists.put(partnerGroup, list);
    }

    /**
     * The order is quotes, update thread, pending reconnect, then connection. The controller's
     * state is not changed here; stopSession and setConnectionErrorState do that afterwards.
     */
    public void disconnect() {
        
        if (this.quoteSubscription != null)
            this.quoteSubscription.reset();
        this.stopUpdateThread();
        this.cancelReconnect();
        this.closeConnection();
    }
    
    /**
     * Logs the controller out, then disconnects and stops it with no error attached.
     */
    public synchronized void shutdown()
    {       
        this.connectionState.logout();
        setConnectionErrorState(null);
    }

    public void setClientProfile(BaseRecord clientProfile) {
        this.clientProfile = clientProfile;
    }
    
    /**
     * Marks the controller overridden, then disconnects and stops it, recording the exception
     * (which may be null).
     */
    protected synchronized void handleAuthError(UserException ex)
    {
        this.connectionState.markOverridden();
        setConnectionErrorState(ex);
    }
  
    public void setUserId(String userId) {
                
        this.userId = userId;
    }

    /**
     * Stores the per-client split first, then passes the unfiltered list to every listener through
     * onOrdersUpdated.
     */
    public void updateDailySettlements(ArrayList<SettlementRecord> list) {
        storeDailySettlements(list);
        for (int i = 0; i < this.listeners.size(); i++)
            this.listeners.get(i).onOrdersUpdated(list);
    }

    /**
     * Ignored before the session has started. Otherwise the failure is recorded, then the
     * exception type picks the next step: service errors return to waiting, hidden user errors go
     * to the auth path, and anything else closes the connection and starts reconnecting from
     * attempt 0.
     */
    protected synchronized void handleException(Exception e, boolean requestRetry)
    {
        ConnectionState connectState = this.connectionState.getState();
        if (connectState == ConnectionState.NotStarted)
            return;
        this.connectionState.failRequest(e, requestRetry);        
        
        // The server did answer, so the connection stays open and the controller waits for the
        // next request.
        if (e instanceof ServiceException)
            this.connectionState.waitForRequest(requestRetry);        
        else if (e instanceof UserException && !((UserException)e).getUserVisible())
            this.handleAuthError((UserException)e);        
        else
        {
            // Reached for retryable errors and for user errors with the visible flag set.
            this.closeConnection();
            this.handleConnectionLost(0);
        }
    }

    public void setSecureFlags(boolean[] secureFlags)
    {
        this.secureFlags = secureFlags;
    }

    /**
     * An existing connection is closed and the thread sleeps 3000 ms before reopening, holding the
     * session monitor the whole time. An interrupt during the sleep is ignored.
     */
    public synchronized void restart() throws RetryableException {
        if (this.connection != null) {
            this.closeConnection();
            try {                    
                Thread.sleep(3000);
            } catch (Exception e) {

            }
        }

        this.openConnection(); 
    }

    /**
     * Ignored before the session has started. Otherwise the request is marked complete, the
     * controller returns to waiting, and the update thread is woken to poll at once.
     */
    protected synchronized void onRequestDone(boolean requestRetry) {
        ConnectionState connectState = this.connectionState.getState();
        if (connectState == ConnectionState.NotStarted)
            return;        
        this.connectionState.completeRequest(requestRetry);        
        this.connectionState.waitForRequest(requestRetry);  
        wakeUpUpdateThread();
    }

    public void setServerIds(int[] serverIds)
    {
        this.serverIds = serverIds;
    }

    /**
     * Sends the daily order list to extended listeners through onTradeUpdates.
     */
    public void notifyDailyOrders(ArrayList list) {
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener)
                ((ExtendedTradeListener)listener).onTradeUpdates(list);
        }
    }

    /**
     * Ignored before the session has started. true resumes and then stops the controller. false
     * resumes it, reconnects on this thread as attempt 1, and restarts the update thread unless
     * the controller went back to NotStarted.
     */
    public synchronized void setConnected(boolean value) {
        ConnectionState connectState = this.connectionState.getState();
        if (connectState == ConnectionState.NotStarted)
            return;
        
        this.connectionState.resume(value);
        if (value)        
            this.connectionState.stop(null);        
        else
        {
            this.reconnect(1);
            connectState = this.connectionState.getState();
            if (connectState == ConnectionState.NotStarted)
                return;
            this.startUpdateThread(); 
        }
    }

    /**
     * Must be called before connect, authentication or polling, all of which read the context
     * without a null check.
     */
    public void setAuthContext(LoginInfo authContext) {
        this.authContext = authContext;
    }

    public SessionController getConnectionState() {
        return this.connectionState;
    }

    /**
     * Opens a fresh connection and re-authenticates on it. Only if the controller is still
     * RetryingToConnect is it moved to authenticated and waiting. Any throwable closes the
     * connection and schedules attempt + 1; for example, a failed attempt 1 schedules attempt 2
     * after 5000 ms.
     */
    protected synchronized void reconnect(int attempt)
    {
        this.cancelReconnect();
        this.connectionState.retryConnect(attempt);
        try
        {
            this.openConnection();            
            // false marks this as an existing session, so an "Invalid Session!" reply forces a
            // logout.
            this.authenticateUser(false);
            if (this.connectionState.getState() == ConnectionState.RetryingToConnect) {
                this.connectionState.authenticate(this.authContext);            
                this.connectionState.waitForRequest(false);
            }
        }
        catch (Throwable ex)
        {
            this.closeConnection();
            this.handleConnectionLost(attempt);
        }
    }

    public void startUpdateThread() {
        // A thread that was asked to stop but has not exited yet is still alive and unfinished, so
        // no second thread is started.
        if(this.updateThread == null || !this.updateThread.isAlive() || this.updateThread.isFinished()){
            this.updateThread = new ClientUpdateThread(this);
            this.updateThread.start();
        }
    }

    public ArrayList getPendingList() {
        return this.pendingList;
    }

    /**
     * Ignored before the session has started; otherwise disconnects and then suspends the
     * controller.
     */
    public synchronized void stopSession() {
        ConnectionState connectState = this.connectionState.getState();
        if (connectState == ConnectionState.NotStarted)
            return;
        
        this.disconnect();
        this.connectionState.suspend();
    }

    public void stopUpdateThread() {
        // Only a running, unfinished thread is signalled; the signal does not wait for the thread
        // to exit.
        if(this.updateThread != null && this.updateThread.isAlive() && !this.updateThread.isFinished()) {
            this.updateThread.requestStop();
        }        
    }

    /**
     * Returns the live list that updateClientList rewrites.
     */
    public ArrayList<String> getProductCodes() {
        return this.productCodes;
    }

    /**
     * Disconnects before stopping, so no poll or reconnect task outlives the stopped state.
     */
    public synchronized void setConnectionErrorState(Exception ex) {
        this.disconnect();  
        this.connectionState.stop(ex);
    }

    public int getBranchId() { return this.branchId; }

    /**
     * Levels 0 to 4 map to info, debug, notice, trace and verbose; any other level, or a missing
     * logger, drops the message.
     */
    public void logMessage(int category, String message) {
        if (this.logger == null)
            return;

        switch (category) {
            case 0:
                this.logger.logInfo(message);
                break;
            case 1:
                this.logger.logDebug(message);
                break;
            case 2:
                this.logger.logNotice(message);
                break;
            case 3:
                this.logger.logTrace(message);
                break;
            case 4:
                this.logger.logVerbose(message);
        }
    }

    public Currency getServerSettings() {
        return this.serverSettings;
    }

    /**
     * Levels 0 to 4 map to warning, error, exception, severe and critical; any other level, or a
     * missing logger, drops the message.
     */
    public void logError(int category, String message, Throwable ex) {
        if (this.logger == null)
            return;

        switch (category) {
            case 0:
                this.logger.logWarning(message, ex);
                break;
            case 1:
                this.logger.logError(message, ex);
                break;
            case 2:
                this.logger.logException(message, ex);
                break;
            case 3:
                this.logger.logSevere(message, ex);
                break;
            case 4:
                this.logger.logCritical(message, ex);
        }
    }

    public BranchInfo getBranchSetting() {
        return this.branchSetting;
    }
    
    /**
     * Closes the link and then tells every listener through onFeedStarted.
     */
    protected void resetConnection()
    {
        this.closeConnection();
        this.notifyListenersInit();
    }

    /**
     * Linear scan returning the first account whose code matches; clientCode must not be null.
     */
    protected ClientAccount findClientInfo(String clientCode) {
        for (int i = 0; i < this.clientList.size(); i++) {
            ClientAccount info = this.clientList.get(i);
            if (clientCode.equals(info.getClientCode()))
                return info;
        }

        return null;
    }

    /**
     * Stores the per-client split, then passes the unfiltered list to every listener through
     * onQuotesUpdated.
     */
    public void updateOutstandingOrders(ArrayList<OrderDetail> list) {
        storeOutstandingOrders(list);
        for (int i = 0; i < this.listeners.size(); i++)
            this.listeners.get(i).onQuotesUpdated(list);
    }

    public HashMap getClientInfos(){
        return this.clientInfos;
    }

    /**
     * Sends onDisconnect to extended listeners only; the update thread calls this when order data
     * arrives and on the refresh interval.
     */
    public void notifyQuoteUpdates() {
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener) {
                ((ExtendedTradeListener)listener).onDisconnect();
            }
        }
    }

    public ArrayList<ClientAccount> getClientList() {
        return this.clientList;
    }

    /**
     * Sends onHeartbeat to extended listeners only, on the product refresh interval.
     */
    public void notifyListenersPoll() {
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.get(i);
            if (listener instanceof ExtendedTradeListener)
                ((ExtendedTradeListener)listener).onHeartbeat();
        }
    }

    /**
     * Returns the record cached for the product id, or null when none is cached.
     */
    public ExecutionRecord getCloseExRate(int productId) { 
        try {
            String key = String.valueOf(productId);
            if(this.closeExRates != null && this.closeExRates.containsKey(key)){
                return this.closeExRates.get(key);
            }
        } catch (Exception e) {  
            logError(0, "Error in getCloseExRate", e);
        }

        return null;
    }

    protected void openConnection() throws RetryableException {
        // Any previous connection is closed first, so only one is ever held.
        this.closeConnection();		
        this.logMessage(1, "Connecting to AppServer using timeout: 20000");
        // 20000 is the timeout in milliseconds given to the new Connection, as the log line above
        // states.
        this.connection = new Connection(this, this.serverAddresses, this.serverPorts, this.serverIds, this.secureFlags, 20000);
        
        // If connectNext throws, the exception propagates and listeners are not notified.
        this.connection.connectNext();
        notifyListenersConnected();
    }

    /**
     * Inner class, so it reads the session's fields and calls its methods directly. Its own
     * monitor doubles as the wake-up channel used by wakeUpUpdateThread.
     */
    class ClientUpdateThread extends Thread {
        protected ClientSession owner;
        protected boolean finished;
        /**
         * Checked before each remote call and each dispatch, so a stop lands between steps rather
         * than in the middle of one.
         */
        protected boolean stopRequested;

        /**
         * Each construction fires notifyListenersRefresh on the thread that creates the instance.
         */
        public ClientUpdateThread(ClientSession owner) {
            this.stopRequested = false;
            this.finished = false;
            this.owner = owner;
            notifyListenersRefresh();
        }

        public boolean isFinished() {
            return this.finished;
        }

        /**
         * The interrupt ends a wait in progress, and the loop then sees the flag and exits.
         */
        public void requestStop() {
            this.stopRequested = true;
            this.interrupt();
        }

        /**
         * Polls only while the controller is in WaitingForRequest. Otherwise it just waits again.
         * Each round fetches the change map, dispatches it, fires the timed refresh and heartbeat
         * notices, then waits updateInterval ms or until woken.
         */
        @Override
        public void run() {
            logMessage(1, "ClientUpdateThread started");
            // Start time of the current poll in milliseconds, later moved to the midpoint of the
            // round trip.
            long pollStart = 0;
            while (!stopRequested) {
               try {
                  if (connectionState.getState() == ConnectionState.WaitingForRequest) {
                     HashMap remoteData;
                     try {
                        pollStart = System.currentTimeMillis();
                        boolean active = authContext.getActive();
                        if (stopRequested)
                           break;
                        // The account id is -1 when no branch setting has been received yet.
                        remoteData = TradeQueries.getClientUpdateMap(this.owner, userId, authContext.getActive(), clientList, this.owner.getBranchSetting()==null?-1:this.owner.getBranchSetting().getAccountId(), true);
                        // the full update is only fetched when the server reports a change
                        boolean clientUpdated = active
                                ? remoteData != null && remoteData.get("isClientUpdated")!=null && ((Integer)remoteData.get("isClientUpdated")).intValue()== 1
                                : remoteData != null && remoteData.get("isClientUpdated")!=null && ((Integer)remoteData.get("isClientUpdated")).equals(1);
                        // Both branches above accept only an Integer equal to 1; a null map or a
                        // missing key skips the second fetch.
                        if (clientUpdated) {
                           if (stopRequested)
                              break;
                           remoteData = TradeQueries.getClientUpdateMap(this.owner, userId, authContext.getActive(), clientList, this.owner.getBranchSetting()==null?-1:this.owner.getBranchSetting().getAccountId(), false);
                        }
                        // middle of the round trip, compared with the server time below
                        pollStart = pollStart + (System.currentTimeMillis()-pollStart)/2;
                     } catch (ServiceException e) {
                        // A ServiceException counts as an empty poll. Other exceptions fall to the
                        // outer catch, which skips the rest of this round.
                        logError(3, "Error Polling Update, Please contact system provider",
                         e);

                        remoteData = null;
                     }

                     // The dispatch order is clients, balances, product params, order notice,
                     // orders, daily orders, settlements, limit lists, server time, then the
                     // session check.
                     if (remoteData != null && !remoteData.isEmpty()) {
                        if (stopRequested)
                           break;
                        boolean clientSessionLoad = false;
                        try {
                           ArrayList clientList = (ArrayList)remoteData.get("clientList");
                           if (clientList != null) {
                              updateClientList(clientList);
                              // Called with false each time a new client list arrives.
                              updateListener.setConnected(false);
                              
                           }

                           ArrayList clientAccountList = (ArrayList)remoteData.get("clientAccountList");
                           if (clientAccountList != null) {
                              notifyAccountUpdates(clientAccountList);                              
                           }

                           ArrayList clientProductParamList = (ArrayList)remoteData.get("clientProductParamList");
                           if (clientProductParamList != null) {
                              notifyProductParams(clientProductParamList);
                           }
                           // A single onDisconnect notice goes out before the order lists
                           // themselves are dispatched.
                           if (remoteData.containsKey("outstandingOrderList") ||
                              remoteData.containsKey("dailyOrderList") ||
                              remoteData.containsKey("limitOpenList") ||
                              remoteData.containsKey("limitSettleList") ||
                              remoteData.containsKey("dailyOrderSettleList")) {
                              notifyQuoteUpdates();
                           }
                           ArrayList outstandingOrderList = (ArrayList)remoteData.get("outstandingOrderList");
                           if (outstandingOrderList != null) {
                              updateOutstandingOrders(outstandingOrderList);
                           }

                           ArrayList dailyOrderList = (ArrayList)remoteData.get("dailyOrderList");
                           if (dailyOrderList != null)
                              notifyDailyOrders(dailyOrderList);

                           ArrayList dailySettList = (ArrayList)remoteData.get("dailyOrderSettleList");
                           if (dailySettList != null)
                              updateDailySettlements(dailySettList);

                           ArrayList listOpenOrders = (ArrayList)remoteData.get("limitOpenList");
                           if (listOpenOrders != null)
                              notifyLimitOpenList(listOpenOrders);

                           ArrayList listSettleOrders = (ArrayList)remoteData.get("limitSettleList");
                           if (listSettleOrders != null){
                              notifyLimitSettleList(listSettleOrders);
                           }
                           Date serverTime = (Date)remoteData.get("serverTime");
                           if (serverTime != null) {
                              // For example, a poll started at 1000 and ended at 1400 gives a
                              // midpoint of 1200, so a server time of 5200 yields an offset of
                              // 4000.
                              notifyServerTime(serverTime, serverTime.getTime() - pollStart);
                           }

                           String isValidSession = (String)remoteData.get("isSessionValid");

                           // A "0" session flag logs the client out. logout stops this very
                           // thread, so the loop ends after this round.
                           if ((isValidSession != null) && isValidSession.equals("0")) {
                              if (stopRequested)
                                 break;
                              int overrideStatus = -1;
                              try
                              {
                                 // Missing or unreadable override status stays -1.
                                 if (remoteData.containsKey("nLoginOverrideStatus")) {
                                    overrideStatus = (Integer)remoteData.get("nLoginOverrideStatus");
                                 }
                              } catch (Exception e) {
                                 logError(3, "error in get login override status ", e);
                              }
                              logout(overrideStatus);                              
                           }
                           // Reached only if every step above succeeded; the branch setting below
                           // is applied only then.
                           clientSessionLoad = true;
                           
                        } catch (Exception sex) {
                           // Errors here skip the remaining dispatches for this round, but the
                           // thread keeps running.
                           logError(3,
                            "Error in getting clientUpdateMap info (except branchSetting), please contact system provider",
                            sex);
                        }

                        try {
                           if (clientSessionLoad) {
                              BranchInfo branchInfo = (BranchInfo)remoteData.get("branchSetting");
                              if (branchInfo != null) {
                                 // setBranchSetting also sends onConnect to extended listeners.
                                 setBranchSetting(branchInfo);
                              }
                           }
                        } catch (Exception sex) {
                           logError(3,
                            "Error in getting clientUpdateMap info branchSetting",
                            sex);
                        }
                     }

                     // Timers use wall-clock time, and each is reset to the moment it fires.
                     if (!stopRequested
                        && System.currentTimeMillis() - lastRefreshTime >= refreshInterval) {
                        lastRefreshTime = System.currentTimeMillis();
                        notifyQuoteUpdates();
                     }

                     if (!stopRequested
                        && System.currentTimeMillis()
                           - lastProductRefreshTime >= productRefreshInterval) {
                        lastProductRefreshTime = System.currentTimeMillis();
                        notifyListenersPoll();
                     }
                  }

                  // wait releases the thread's own monitor, so wakeUpUpdateThread can notify it;
                  // an interrupt from requestStop also ends the wait.
                  synchronized(this) {
                        try {
                            if(isLoggingEnabled())
                                logMessage(0, "ClientUpdateThread is sleeping for " + updateInterval + " msec ...");
                            this.wait(updateInterval);
                            if(isLoggingEnabled())
                                logMessage(0, "ClientUpdateThread just woke up!");
                        } catch (InterruptedException e) {
                        }
                  }
               } catch (Throwable ex) {
                  // Catching Throwable keeps the loop alive after any failure in a round.
                  logError(3, "Error ClientUpdateThread: ", ex);
               }
            }

            // Marks the thread finished, so startUpdateThread will build a new one.
            this.finished = true;
            logMessage(1, "ClientUpdateThread stopped");
            // Drops the reference to the session once the loop has ended.
            this.owner = null;
        }
    }

    /**
     * Parallel arrays stored by reference, where one index describes one entry; instances are kept
     * in settingsMap by registerSettings.
     */
    public static class ClientConfig {
        private String[] symbols;
        private String[] names;
        private String[] codes;
        private int[] productIds;
        private int[] branchIds;
        private int[] counts;
        private int[] sizes;
        private String[] descriptions;
        private int[] levels;
        private int[] ranks;
        private boolean[] activeFlags;

        /**
         * Parameters arrive in a different order from the field declarations; each is assigned to
         * the field of the same name.
         */
        public ClientConfig(String[] symbols, int[] productIds, int[] branchIds, boolean[] activeFlags, String[] names, int[] counts,  int[] sizes,
                            String[] codes, String[] descriptions, int[] levels,int[] ranks){
            this.symbols = symbols;
            this.productIds = productIds;
            this.branchIds = branchIds;
            this.activeFlags = activeFlags;
            this.names = names;
            this.counts = counts;
            this.sizes = sizes;
            this.codes = codes;
            this.descriptions = descriptions;
            this.levels = levels;
            this.ranks = ranks;
        }

        public String[] getCodes() {
            return codes;
        }

        public int[] getProductIds() {
            return productIds;
        }

        public String[] getSymbols() {
            return symbols;

        }
        public int[] getCounts(){
            return counts;
        }

        public String[] getNames() {
            return names;

        }
        public int[] getSizes(){
            return sizes;
        }

        public int[] getLevels(){
            return levels;
        }

        public String[] getDescriptions(){
            return descriptions;

        }
        public int[] getRanks(){
            return ranks;

        }

        public boolean[] getActiveFlags() {
            return activeFlags;
        }

        public int[] getBranchIds() {
            return branchIds;
        }


    }
    /**
     * Holds a client's code, name and label as passed in; instances are kept in clientInfos by
     * registerClientInfo.
     */
    static class ClientInfo {
        String code;
        String name;
        String label = "";

        /**
         * The label default of "" is overwritten by the label argument, which may be null.
         */
        public ClientInfo(int ulCloseFreq, String code, String name, String label) {
            this.code = code;
            this.name = name;
            this.label = label;
        }

        public String getCode() {
            return this.code;
        }

        public String getName() {
            return this.name;
        }

        public String getLabel() {
            return this.label;
        }
    }
}
