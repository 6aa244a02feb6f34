/*
 * Keeps one market connection shared by chart views and routes its callbacks to them. Each added
 * view gets a fresh request id in the primary or secondary map, and each callback finds its view
 * by that id. Primary views receive symbol entries, tickers and history; secondary views receive
 * chart series and their ready or failed status. configure must run before the first view is
 * added, because adding a view while disconnected calls resetData, which builds the client from
 * the configured fields. History batches are grouped by bar code into barsByPeriod, so a later
 * requestHistory can show cached bars at once. Removing the last view disconnects, and dispose
 * sets closed so reconnects and disconnect notices stop.
 */
package com.zalrilio.ui.util;

import com.zalrilio.chart2.ChartSeries;
import com.zalrilio.chart2.SymbolEntry;
import com.zalrilio.chart2.Bar;
import com.zalrilio.packet.PacketException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Manages the interaction with a charting server and shares its data caches
 * among the chart controls.
 */
public class MarketControlManager implements com.zalrilio.market.MarketListener, com.zalrilio.chart2.Timeframes {

    /**
     * Only dispose sets this, and nothing clears it; once true, resetData and onDisconnected
     * return at once, so no reconnect happens after dispose.
     */
    private boolean closed = false;

    static {
        Logger.getLogger("MarketControlManager");
    }
    /**
     * Parallel to PERIOD_LABELS: index i of one matches index i of the other, so index 5 pairs 60
     * with "Hourly Chart".
     */
    public static final int PERIODS_MINUTES[] = {0, 1, 5, 15, 30, 60, 240, 1440, 32767, 31};
    public static final String PERIOD_LABELS[] = {"Tick Chart", "1 min Chart", "5 min Chart", "15 min Chart", "30 min Chart", "Hourly Chart", "4 Hourly Chart", "Daily Chart", "Weekly Chart", "Monthly Chart"};
    /**
     * Parallel to PERIOD_LABELS_ALT; the four-hourly and monthly entries are left out of both
     * arrays so their indexes stay aligned.
     */
    public static final int PERIODS_MINUTES_ALT[] = {0, 1, 5, 15, 30, 60, 1440, 32767};
    public static final String PERIOD_LABELS_ALT[] = {"Tick Chart", "1 min Chart", "5 min Chart", "15 min Chart", "30 min Chart", "Hourly Chart", "Daily Chart", "Weekly Chart"};
    public static final int SAMPLE_COUNTS[] = {100, 200, 300};
    public static final String CHART_TYPE_NAMES[] = {"Line", "OHLC Bar", "Candle Stick"};
    private String symbols[];
    private int periods[];
    private int sizes[];
    private int rows;
    private HashMap<String, String> localeStrings;
    private HashMap<String, String> localeCodes;
    private com.zalrilio.market.MarketClient connection;
    private String server;
    private int port;
    private int timeout;
    private String apiKey;
    private String userId;
    /**
     * Ids start at 1 and rise by one for each view registered in either map; they are never handed
     * out again after a view is removed.
     */
    private java.util.concurrent.atomic.AtomicInteger requestIds = new java.util.concurrent.atomic.AtomicInteger(1);
    private com.zalrilio.localization.Localizer localizer;
    /**
     * History bars keyed by each bar's code as filled by onHistoryData; requestHistory reads it
     * with the view's locale code as the key.
     */
    private HashMap<String, List<Bar>> barsByPeriod;
    /**
     * Symbol entries looked up by locale in requestChart; emptied by resetData and dispose.
     */
    private HashMap<String, SymbolEntry> cachedItems;
    private HashMap<Integer, ChartControl> primaryViews;
    private HashMap<Integer, ChartControl> secondaryViews;

    public MarketControlManager(com.zalrilio.localization.Localizer localizer) {
        this.localizer = localizer;
        barsByPeriod = new HashMap<String, List<Bar>>();
        this.cachedItems = new HashMap<String, SymbolEntry>();
        primaryViews = new HashMap<Integer, ChartControl>();
        secondaryViews = new HashMap<Integer, ChartControl>();
    }

    /**
     * Does nothing after dispose. Otherwise shuts down the current client, empties each cached bar
     * list and then the map, clears the symbol entries, and connects again.
     */
    private void resetData() {
        if (isClosed()) {
            return;
        }
        if (this.connection != null) {
            this.connection.shutdown();
        }
        if (this.barsByPeriod != null) {
            for (java.util.List<Bar> l : this.barsByPeriod.values()) {
                l.clear();
            }
            this.barsByPeriod.clear();
        }
        if (this.cachedItems != null) {
            this.cachedItems.clear();
        }
        this.connect();
    }

    /**
     * If the client constructor throws IllegalArgumentException, the error is ignored and
     * connection keeps its previous value.
     */
    private void connect() {
        try {
            this.connection = new com.zalrilio.market.MarketClient(this.symbols, this.periods, this.sizes, this.rows, 3000L, this.server, this.port, this.timeout, this.apiKey, this);
            this.connection.start();
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Setting connection to null makes isConnected false, so the next add of a view reconnects;
     * any Throwable from shutdown is ignored.
     */
    private void disconnect() {
        try {
            if (connection != null) {
                connection.shutdown();
                connection = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Every branch assigns lc, so the "enfx" start value only matters if "enfx" is passed.
     * Examples: "ja" gives "jp", "zh_GB" gives "zh_s", and an unlisted "fr" gives "en". A null
     * locale throws NullPointerException from equals.
     */
    private String localeCode(String locale) {
        String lc = "enfx";
        if (locale.equals("zh_TW")) {
            lc = "zh_t";
        } else if (locale.equals("zh_GB")) {
            lc = "zh_s";
        } else if (locale.equals("ja")) {
            lc = "jp";
        } else if (locale.equals("jpdjsc")) {
            lc = "jpdjsc";
        } else if (locale.equals("jpdj")) {
            lc = "jpdj";
        } else if (locale.equals("jpsc")) {
            lc = "jpsc";
        } else if (locale.equals("kr")) {
            lc = "kr";
        } else if (locale.equals("enfx")) {
            lc = "enfx";
        } else {
            lc = "en";
        }
        return lc;
    }

    private int nextRequestId() {
        return this.requestIds.getAndIncrement();
    }

    public boolean isConnected() {
        return (this.connection != null) && (this.connection.isConnected());
    }

    /**
     * Reconnects only when becoming inactive while at least one view is registered and no live
     * connection exists; becoming active does nothing.
     */
    public void onActiveChanged(boolean isActive) {
        if (!isActive) {
            if (((this.primaryViews.size() > 0) || (this.secondaryViews.size() > 0)) && (!isConnected())) {
                this.resetData();
            }
        }
    }

    public void stop() {
        this.disconnect();
    }

    /**
     * Removes by the view's request id. The emptiness check below runs outside the lock.
     */
    public void removeSecondaryView(ChartControl view) {
        synchronized (this.secondaryViews) {
            this.secondaryViews.remove(view.getRequestId());
        }

        // With no views left the connection is dropped; the next add brings it back through
        // resetData.
        if ((this.primaryViews.size() == 0) && (this.secondaryViews.size() == 0)) {
            this.disconnect();
        }
    }

    public void removePrimaryView(ChartControl view) {
        synchronized (this.primaryViews) {
            this.primaryViews.remove(view.getRequestId());
        }

        if ((this.primaryViews.size() == 0) && (this.secondaryViews.size() == 0)) {
            this.disconnect();
        }

    }

    /**
     * The cache is keyed by locale. On a miss the server is asked with the view's id and the reply
     * comes back through onSymbolEntry. The failure paths look the view up in primaryViews, so the
     * view must be registered there. When not connected and nothing is cached, nothing happens.
     */
    public void requestChart(ChartControl view, String symbol, String locale) {
        SymbolEntry entry = this.cachedItems.get(locale);
        if (entry != null) {
            view.setSymbolEntry(entry);
        } else {
            if (this.isConnected()) {
                try {
                    this.connection.requestSymbolEntry(view.getRequestId(), symbol, locale);
                } catch (PacketException ex) {
                    this.primaryViews.get(view.getRequestId()).setMessage(localizer.translate("Network Failure"));
                } catch (IOException iex) {
                    this.primaryViews.get(view.getRequestId()).setMessage(localizer.translate("Network Failure"));
                }
            }
        }
    }

    public void requestSnapshot() {
        if (this.isConnected()) {
            try {
                this.connection.requestSnapshot();
            } catch (PacketException ex) {
            } catch (IOException iex) {
            }
        }
    }

    /**
     * A failed send goes through onChartFailed, which reaches only the secondary view with this
     * id: 13 for a packet error and 12 for an I/O error.
     */
    public void requestUpdate(ChartControl view) {
        if (this.isConnected()) {
            try {
                this.connection.requestChartData(view.getRequestId(), view.getProductId(), view.getPeriod(), view.getChartType(), view.getRequestOptions());
            } catch (PacketException ex) {
                this.onChartFailed(view.getRequestId(), view.getProductId(), view.getPeriod(), view.getChartType(), 13);
            } catch (IOException iex) {
                this.onChartFailed(view.getRequestId(), view.getProductId(), view.getPeriod(), view.getChartType(), 12);
            }
        }
    }

    /**
     * Cached bars for the view's locale code are shown first with reset and prepend both true; for
     * a "ja" view the key is "jp". The server reply then arrives through onHistoryStarted,
     * onHistoryData and onHistoryFinished, or through onHistoryFailed, which is also called here
     * with 13 or 12 when sending fails.
     */
    public void requestHistory(ChartControl view) {
        String locale = localeCode(view.getLocale());
        List<Bar> list = barsByPeriod.get(locale);
        if ((list != null) && (list.size() > 0)) {
            view.setHistory(true, true, list);
        }
        if (this.isConnected()) {
            try {
                this.connection.requestHistory(view.getRequestId(), locale, 30, 0L, false);
            } catch (PacketException ex) {
                this.onHistoryFailed(view.getRequestId(), locale, 13);
            } catch (IOException iex) {
                this.onHistoryFailed(view.getRequestId(), locale, 12);
            }
        }
    }

    /**
     * Any exception from the request is ignored.
     */
    public void requestInfo(ChartControl view) {
        if (this.isConnected()) {
            try {
                this.connection.requestChartInfo(view.getRequestId(), view.getProductId(), view.getPeriod(), view.getChartType());
            } catch (Exception ex) {

            }
        }
    }

    public void requestDetails(ChartControl view) {
        if (this.isConnected()) {
            try {
                this.connection.requestDetails(view.getRequestId(), localeCode(view.getLocale()));
            } catch (PacketException ex) {
            } catch (IOException iex) {
            }
        }
    }

    /**
     * Reconnects first if needed, even when the view turns out to be registered already.
     * containsValue scans the map, so a repeated add returns false and keeps the view's old id.
     */
    public boolean addSecondaryView(ChartControl view) {
        if (!this.isConnected()) {
            this.resetData();
        }
        synchronized (this.secondaryViews) {
            if (!this.secondaryViews.containsValue(view)) {
                int id = this.nextRequestId();
                this.secondaryViews.put(id, view);
                view.setRequestId(id);
                return true;
            }
            return false;
        }
    }

    /**
     * Same as addSecondaryView but for the primary map; ids come from the same counter, so no two
     * views share an id.
     */
    public boolean addPrimaryView(ChartControl view) {
        if (!this.isConnected()) {
            this.resetData();
        }
        synchronized (this.primaryViews) {
            if (!this.primaryViews.containsValue(view)) {
                int id = this.nextRequestId();
                this.primaryViews.put(id, view);
                view.setRequestId(id);
                return true;
            }
            return false;
        }
    }

    /**
     * Ignored after dispose, or while the current client still reports a connection; otherwise
     * every registered view in both maps is told.
     */
    @Override
    public void onDisconnected() {
        if (this.isClosed()) {
            return;
        }
        if ((this.connection != null) && (this.connection.isConnected())) {
            return;
        }
        synchronized (this.primaryViews) {
            for (ChartControl v : this.primaryViews.values()) {
                v.onDisconnected();
            }
        }
        synchronized (this.secondaryViews) {
            for (ChartControl v : this.secondaryViews.values()) {
                v.onDisconnected();
            }
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onHistoryStarted(int requestId, String locale, int w) {
        ChartControl v = primaryViews.get(requestId);
        if (null != v) {
            v.showLoading();
        }
    }

    @Override
    public void onHistoryReady(int requestId, String locale, int w) {
        ChartControl v = primaryViews.get(requestId);
        if (null != v) {
            v.setMessage("");
        }
    }

    /**
     * A null series with reset set is still forwarded, so the view can clear itself; ids not in
     * the secondary map are dropped.
     */
    @Override
    public void onChartSeries(int requestId, boolean reset, ChartSeries series) {
        if ((null == series) && (!reset)) {
            return;
        }
        synchronized (this.secondaryViews) {

            ChartControl v = secondaryViews.get(requestId);
            if (null == v) {
                return;
            }
            v.setChartSeries(reset, series);
        }
    }

    /**
     * The counts are not passed on; the view only learns that the chart is complete.
     */
    @Override
    public void onChartReady(int requestId, int columns, int rows, int totalSize, int remaining) {
        synchronized (this.secondaryViews) {
            ChartControl v = secondaryViews.get(requestId);
            if (null != v) {
                v.onChartReady();
            }
        }
    }

    @Override
    public void onLoggedIn(String url, int errorCode) {
        // re-request data for every registered view, or a snapshot when there are none
        boolean updatedPrimary = false;
        boolean updatedSecondary = false;
        // Requests are sent while each map's lock is held, so adding or removing a view in that
        // map waits until all re-requests are out.
        synchronized (this.primaryViews) {
            for (ChartControl v : primaryViews.values()) {
                this.requestHistory(v);
                updatedPrimary = true;
            }
        }
        synchronized (this.secondaryViews) {
            for (ChartControl v : secondaryViews.values()) {
                this.requestUpdate(v);
                updatedSecondary = true;
            }
        }
        if (!updatedPrimary && !updatedSecondary) {
            this.requestSnapshot();
        }
    }

    @Override
    public void onConnectionCheck() {
        if (this.isClosed()) {
            return;
        }
        if ((this.connection != null) && (this.connection.isConnected())) {

        }
    }

    @Override
    public void onHistoryFinished(int requestId, String locale, int errorCode) {
        ChartControl v = primaryViews.get(requestId);
        if (null != v) {
            v.onHistoryFinished();
        }
    }

    @Override
    public void onHistoryFailed(int requestId, String locale, int errorCode) {
        ChartControl v = primaryViews.get(requestId);
        if (null != v) {
            v.onHistoryFailed();
        }
    }

    @Override
    public void onTickerUpdate(int requestId, String symbol, List<Bar> list) {
        this.primaryViews.size();

        if (null != this.primaryViews.get(requestId)) {
            ChartControl v = this.primaryViews.get(requestId);
            v.updateTickers(list);
        }
    }

    @Override
    public void onChartFailed(int requestId, int columns, int rows, int totalSize, int remaining) {
        synchronized (this.secondaryViews) {
            ChartControl v = secondaryViews.get(requestId);
            if (null != v) {
                v.onChartFailed();
            }
        }
    }

    /**
     * The entry goes only to the view; it is not stored in cachedItems.
     */
    @Override
    public void onSymbolEntry(int requestId, SymbolEntry si) {
        ChartControl v = primaryViews.get(requestId);
        if (null != v) {
            v.setSymbolEntry(si);
        }
    }

    @Override
    public void onHistoryData(int requestId, String symbol, boolean reset, List<Bar> list) {
        // A null list with reset set still runs: no buckets are built, and a matching view gets
        // setHistory(true, true, null).
        if ((list == null) && !reset) {
            return;
        }

        HashMap<String, List<Bar>> buckets = new HashMap<String, List<Bar>>();

        List<Bar> list2 = null;
        if (null != list) {
            // When the first bar compares greater than the last, the batch is reversed in place,
            // so the list later given to the view is reversed too.
            if (list.size() > 1) {
                Bar first = list.get(0);
                Bar last = list.get(list.size() - 1);

                if (first.compareTo(last) > 0) {
                    java.util.Collections.reverse(list);
                }
            }

            // Groups bars by code and keeps their order: codes A, B, A give A holding the first
            // and third bars and B holding the second.
            for (Bar tr : list) {
                list2 = buckets.get(tr.getCode());
                if (null == list2) {
                    list2 = new ArrayList<Bar>();
                }
                list2.add(tr);
                buckets.put(tr.getCode(), list2);
            }
        }

        // Starts as reset. Once a bucket sets it to true it stays true for later buckets and for
        // the final setHistory call, so the result can depend on HashMap iteration order.
        boolean prepend = reset;

        Iterator it = buckets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<Bar>> pairs = (Map.Entry<String, List<Bar>>) it.next();

            String locale = pairs.getKey();

            list2 = barsByPeriod.get(locale);
            if (null == list2) {
                // A code seen for the first time gets a synchronized list, which is stored by the
                // put below.
                list2 = java.util.Collections.synchronizedList(new ArrayList<Bar>());
            }

            if (reset) {
                list2.clear();
            }

            List<Bar> sublist = pairs.getValue();
            if (sublist != null) {
                // An incremental batch whose first bar is not after the cached first bar goes in
                // front. With cached [b5, b6], the batch [b3, b4] gives [b3, b4, b5, b6], while
                // [b7] is appended.
                if (!reset && (list2.size() > 0) && (sublist.size() > 0)) {
                    if (sublist.get(0).compareTo(list2.get(0)) <= 0) {
                        prepend = true;
                    }
                }
                if (prepend) {
                    list2.addAll(0, sublist);
                } else {
                    list2.addAll(sublist);
                }
            }
            barsByPeriod.put(locale, list2);
        }

        ChartControl v = this.primaryViews.get(requestId);
        if (null == v) {
            return;
        }

        // The view is updated only when the symbol argument equals its locale code; a "ja" view
        // needs "jp".
        String locale = this.localeCode(v.getLocale());
        if (!symbol.equals(locale)) {
            return;
        }

        // Passes the whole batch, not only the bucket for this view's code.
        v.setHistory(reset, prepend, list);
    }

    /**
     * closed is set first, so disconnect callbacks fired during shutdown return early. A failed
     * logout does not stop the shutdown, and every Throwable is swallowed. The view maps are left
     * as they are.
     */
    public void dispose() {
        try {

            this.closed = true;

            if (connection != null) {
                try {
                    connection.logout();
                } catch (Throwable logoutFailure) {
                }
                connection.shutdown();

                connection = null;
            }
            if (barsByPeriod != null) {
                for (java.util.List<Bar> list : barsByPeriod.values()) {
                    if (list != null) {
                        list.clear();
                    }
                }
                barsByPeriod.clear();
            }

            if (this.cachedItems != null) {
                this.cachedItems.clear();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the live map, which is null until configure runs.
     */
    public HashMap<String, String> getLocaleCodes() {
        return this.localeCodes;
    }

    public String getUserId() {
        return this.userId;
    }

    public HashMap<String, String> getLocaleStrings() {
        return this.localeStrings;
    }

    /**
     * Only stores settings for the next connect; it does not connect by itself. The chartTypes
     * argument becomes periods. Nine locale keys get display text, and five locale codes start by
     * mapping to themselves.
     */
    public void configure(String symbols[], int chartTypes[], int sizes[], int rows, String userId, String locale, String server, int port, int timeout, String apiKey) {
        this.symbols = symbols;
        this.periods = chartTypes;
        this.sizes = sizes;
        this.rows = rows;
        this.server = server;
        this.port = port;
        this.timeout = timeout;
        this.userId = userId;
        this.apiKey = apiKey;

        this.localeStrings = new HashMap<String, String>();
        this.localeCodes = new HashMap<String, String>();

        this.localeStrings.put("en", localizer.getEnglishText());
        this.localeStrings.put("enfx", localizer.getEnglishText());
        this.localeStrings.put("zh_TW", localizer.getTraditionalChineseText());
        this.localeStrings.put("zh_GB", localizer.getSimplifiedChineseText());
        this.localeStrings.put("ja", localizer.getJapaneseText());
        this.localeStrings.put("jpdj", localizer.getJapaneseText());
        this.localeStrings.put("jpsc", localizer.getJapaneseText());
        this.localeStrings.put("jpdjsc", localizer.getJapaneseText());
        this.localeStrings.put("kr", localizer.getKoreanText());

        this.localeCodes.put("en", "en");
        this.localeCodes.put("zh_TW", "zh_TW");
        this.localeCodes.put("zh_GB", "zh_GB");
        this.localeCodes.put("ja", "ja");
        this.localeCodes.put("kr", "kr");

        // process any user-specified locales
        if ((null != locale) && (locale.length() > 0) && (locale.trim().length() > 0)) {
            // Commas around the list make each lookup an exact token match: "jpdj,enfx" matches
            // both ",enfx," and ",jpdj,", while "jpdjsc" does not match ",jpdj,". Tokens are not
            // trimmed, so "enfx, jpdj" maps only "en". For "ja", jpdj wins over jpsc, and jpsc
            // wins over jpdjsc.
            String temp = "," + locale + ",";
            if (temp.indexOf(",enfx,") >= 0) {
                this.localeCodes.put("en", "enfx");
            }
            if (temp.indexOf(",jpdj,") >= 0) {
                this.localeCodes.put("ja", "jpdj");
            } else if (temp.indexOf(",jpsc,") >= 0) {
                this.localeCodes.put("ja", "jpsc");
            } else if (temp.indexOf(",jpdjsc,") >= 0) {
                this.localeCodes.put("ja", "jpdjsc");
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
