/*
 * Runs the client classes over loopback against local TradeServer, QuoteServer and MarketServer
 * instances that all read prices from one PriceFeed loaded from stubs/data. setUp starts the trade
 * and quote servers on ports the system picks and points a TradeFacade at them; tests needing a
 * session call login(), which connects before logging in. Replies arrive on client threads, so
 * each test passes them into a blocking queue or latch and waits against a deadline instead of
 * asserting inside the callback. tearDown logs out, ignoring any failure, and then stops both
 * servers.
 */
package com.zalrilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrilio.chart2.Bar;
import com.zalrilio.chart2.ChartSeries;
import com.zalrilio.chart2.SymbolEntry;
import com.zalrilio.logging.ExceptionLogThread;
import com.zalrilio.market.MarketClient;
import com.zalrilio.market.MarketListener;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.quote.QuoteStreamConnector;
import com.zalrilio.quote.QuoteView;
import com.zalrilio.trade.DailyBalance;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.listener.SessionListener;
import com.zalrilio.trade.listener.TradeListener;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade2.TimeInForce;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MarketServer;
import stubs.PriceFeed;
import stubs.QuoteServer;
import stubs.TradeServer;

/** The client layer against the trade, quote and market stand-ins on loopback. */
public class ClientLayerTest {
    /**
     * A relative path, so the tests must run with the project root as the working directory.
     */
    private static final Path DATA = Paths.get("stubs/data");
    /**
     * The facade and connectors take parallel host and port arrays; each test uses a single entry
     * at index 0.
     */
    private static final String[] HOST = { "127.0.0.1" };

    private PriceFeed feed;
    private TradeServer trade;
    private QuoteServer quote;
    private int quotePort;
    private TradeFacade facade;

    @Before
    public void setUp() throws Exception {
        feed = new PriceFeed(DATA.resolve("products.csv"), 7L);
        trade = new TradeServer(feed, DATA);
        // start(0) lets the system choose a free port and returns it, so the client is given
        // whatever port was bound.
        int tradePort = trade.start(0);
        quote = new QuoteServer(feed);
        quotePort = quote.start(0);
        // Every array has exactly one element, so index 0 of each describes the only trade server
        // and the only quote server.
        facade = new TradeFacade(HOST, new int[] { tradePort }, new int[] { tradePort }, new boolean[] { false },
                HOST, new int[] { quotePort }, new int[] { quotePort }, new String[] { "http://127.0.0.1/" });
    }

    @After
    public void tearDown() throws Exception {
        // logout can fail when a test never logged in or the session is already gone; catching
        // Throwable makes sure the servers below are still stopped.
        try {
            facade.logout();
        } catch (Throwable ignored) {
        }
        quote.stop();
        trade.stop();
    }

    private StatusResult login() throws Exception {
        // Login's order: open the connection, then log in on it
        facade.reconnect();
        // Callers may ignore the returned status; a failed login then shows up as a later wait
        // timing out.
        return facade.loginWithPassword("demo", "demo123", false, "ProiTrader-Demo");
    }

    @Test
    public void marketOrderComesBackInTheNextPoll() throws Exception {
        login();
        // The callback below puts each delivered list here whole, so the polling loop sees one
        // list per update.
        final BlockingQueue<ArrayList> openOrders = new LinkedBlockingQueue<ArrayList>();
        final List<Object> balances = new CopyOnWriteArrayList<Object>(), limits = new CopyOnWriteArrayList<Object>();
        facade.getUser().setConnectionStatus(connected -> { });
        // TabMain registers its trade listener through addQuoteListener
        facade.addQuoteListener(new TradeListener() {
            // The test reads open orders from onQuotesUpdated, DailyBalance rows from
            // onHistoryReceived and LimitSettleOrder rows from onAccountsUpdated, whatever the
            // callback names suggest.
            public void onFeedStarted() { }
            public void onSymbolsReceived(String[] symbolArray) { }
            public void onAccountsUpdated(ArrayList list) { limits.addAll(list); }
            public void onPositionsUpdated(ArrayList positionList) { }
            public void onOrdersUpdated(ArrayList orderList) { }
            public void onQuotesUpdated(ArrayList list) { openOrders.add(list); }
            public void onHistoryReceived(ArrayList list) { balances.addAll(list); }
            public void onReconnect() { }
            public void onFeedStopped() { }
        });

        // A buy of 1 at the latest price, good for the day, with zero prices and 0 in the
        // remaining numeric field.
        StatusResult result = facade.placeSingleOrder("EUR/USD", new BigDecimal("1"), OrderSide.BUY, "C1001", "",
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, PriceType.LATEST_PRICE, TimeInForce.DAILY);
        // Status 1 is treated as accepted; the result's title becomes the failure message.
        assertEquals(result.getTitle(), 1, result.getStatus());
        // The ticket number is read from the returned OrderRequest through getDuration.
        int ticket = ((OrderRequest) result.getPayload()).getDuration();

        // One 10-second deadline covers every poll; each poll waits only for the time left, and
        // once that is zero or less poll returns null and the loop ends.
        long end = System.currentTimeMillis() + 10000;
        boolean found = false;
        for (ArrayList list; !found && (list = openOrders.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            // Each element is cast to OrderDetail, so a list of any other type fails with
            // ClassCastException rather than a false result.
            for (Object o : list)
                found |= ((OrderDetail) o).getTicketNumber().intValue() == ticket;
        }
        assertTrue("order " + ticket + " not in a polled open-order list", found);
        // the same poll's account balances reach the balance list, not the limit list
        assertTrue(!balances.isEmpty() && balances.get(0) instanceof DailyBalance);
        // An empty limits list passes, since the check only requires that nothing else arrived
        // there.
        for (Object o : limits)
            assertTrue(o instanceof LimitSettleOrder);
    }

    @Test
    public void exceptionLogThreadOutlivesANullReply() throws Exception {
        // The lambda answers every request with null, which is the reply the thread must survive.
        ExceptionLogThread log = new ExceptionLogThread(50L, "test", "S1", request -> null);
        log.start();
        try {
            Thread.sleep(100); // the thread sets up its buffer when it starts running
            log.addException(new IllegalStateException("logged out"));
            // Leaves time for the thread to handle the logged exception and get the null reply
            // before isAlive is checked.
            Thread.sleep(300);
            assertTrue(log.isAlive());
        } finally {
            // In finally so that the thread is stopped even when the assertion fails.
            log.requestStop();
        }
    }

    @Test
    public void quoteLineReachesTheQuoteListener() throws Exception {
        login();
        final BlockingQueue<Map> snapshots = new LinkedBlockingQueue<Map>();
        // Quote and Chart register their snapshot listeners through addTradeListener
        facade.addTradeListener(new SessionListener() {
            public void onOpen() { }
            public void onClose() { }
            public void onSnapshot(Map quotes, ArrayList updated, ArrayList removed) { snapshots.add(quotes); }
        });
        // The first snapshot is taken to already hold EUR/USD.
        Map quotes = snapshots.poll(10, TimeUnit.SECONDS);
        assertNotNull(quotes);
        PriceFeed.Product eur = feed.product("EUR/USD");
        // Snapshots are keyed by the product's qsSymbol, not by its display name.
        QuoteRecord record = (QuoteRecord) quotes.get(eur.qsSymbol);
        // The record's getName carries the bid and getMarket the ask; both are compared as plain
        // strings, so scale and trailing zeros must match.
        assertEquals(feed.bid(eur).toPlainString(), record.getName());
        assertEquals(feed.ask(eur).toPlainString(), record.getMarket());
    }

    @Test
    public void binaryFramesReadTogetherAllReachTheListener() throws Exception {
        // The first update holds the reading thread for 3.5 s so that later frames pile up unread;
        // the test then checks that the last of them still reaches the view.
        final CountDownLatch snapshot = new CountDownLatch(1);
        final BlockingQueue<Map> updates = new LinkedBlockingQueue<Map>();
        QuoteView view = new QuoteView() {
            public void clear() { }
            public void refresh() { }
            public void setLoading(boolean loading) { }
            public void pause() { }
            public void showMessage(String message) { }
            public void update(Map quotes, ArrayList updated, ArrayList removed) {
                if (snapshot.getCount() > 0) {
                    snapshot.countDown();
                    // hold the reading thread so the next frames pile up unread
                    try {
                        Thread.sleep(3500);
                    } catch (InterruptedException ignored) {
                    }
                }
                updates.add(quotes);
            }
        };
        // The connector is built directly, without the facade or a login.
        QuoteStreamConnector connector = new QuoteStreamConnector(view, HOST, new int[] { quotePort }, new int[] { quotePort },
                true, "C", "NOTRADESESSIONID", 800, 100L, false, true, true, true, -1, null, false);
        // Binary mode is set before start so the connection opens in that mode.
        connector.setBinaryMode(true);
        connector.start();
        try {
            assertTrue(snapshot.await(10, TimeUnit.SECONDS));
            PriceFeed.Product eur = feed.product("EUR/USD"), jpy = feed.product("USD/JPY");
            // past the stand-in's first push wait, then two changes in two pushes
            Thread.sleep(2200);
            // The two price changes are 300 ms apart so that they go out in separate pushes while
            // the reader is still held.
            feed.set(eur, new BigDecimal("1.09000"));
            Thread.sleep(300);
            feed.set(jpy, new BigDecimal("150.000"));
            Thread.sleep(300);
            long end = System.currentTimeMillis() + 5000;
            // Earlier maps are skipped; the test passes on the first map where USD/JPY shows
            // 150.000 and requires EUR/USD's 1.09000 in that same map.
            for (Map quotes; (quotes = updates.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
                QuoteRecord r = (QuoteRecord) quotes.get(jpy.qsSymbol);
                if (r != null && r.getName().equals("150.000")) {
                    assertEquals("1.09000", ((QuoteRecord) quotes.get(eur.qsSymbol)).getName());
                    return;
                }
            }
            throw new AssertionError("the second frame's price never reached the listener");
        } finally {
            // In finally so that the connector's threads stop even on failure.
            connector.shutdown();
        }
    }

    @Test
    public void chartSubscriptionReturnsBars() throws Exception {
        // This test alone needs the market server, so it starts it here and stops it in its own
        // finally.
        MarketServer market = new MarketServer(feed, DATA);
        int port = market.start(0);
        // Advances the feed five times before the client connects.
        for (int i = 0; i < 5; i++)
            feed.step();
        final CountDownLatch connected = new CountDownLatch(1);
        final BlockingQueue<ChartSeries> charts = new LinkedBlockingQueue<ChartSeries>();
        MarketClient client = new MarketClient(HOST, new int[] { port }, new int[] { port }, 60000, 1000L, "S1", 1, 1,
                "demo", new MarketListener() {
                    public void onConnectionCheck() { }
                    public void onLoggedIn(String host, int p) { connected.countDown(); }
                    public void onDisconnected() { }
                    public void onHistoryData(int id, String tag, boolean initial, List<Bar> stories) { }
                    public void onTickerUpdate(int id, String tag, List<Bar> stories) { }
                    public void onHistoryReady(int id, String tag, int error) { }
                    public void onHistoryFailed(int id, String tag, int error) { }
                    public void onHistoryFinished(int id, String tag, int error) { }
                    public void onSymbolEntry(int id, SymbolEntry story) { }
                    public void onHistoryStarted(int id, String newsId, int error) { }
                    public void onChartFailed(int id, int period, int precision, int max, int error) { }
                    public void onChartReady(int id, int period, int precision, int max, int error) { }
                    public void onChartSeries(int id, boolean initial, ChartSeries series) {
                        // Only initial series are queued; later updates to the same chart are
                        // dropped.
                        if (initial)
                            charts.add(series);
                    }
                    public void onConnected() { }
                });
        client.start();
        try {
            // The chart request is sent only after onLoggedIn, since it needs the connection.
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            PriceFeed.Product eur = feed.product("EUR/USD");
            // product, 1-minute bars, 100 of them, from the start
            client.requestChartData(1, eur.marketCode, 1, 100, 0L);
            ChartSeries series = charts.poll(10, TimeUnit.SECONDS);
            assertNotNull(series);
            assertTrue(series.getCount() > 0);
            double[] closes = series.getSeries()[4]; // Chart reads column 4 (field 2024) as the close
            // The newest bar's close must match the feed's current bid within 1e-5.
            assertEquals(feed.bid(eur).doubleValue(), closes[closes.length - 1], 1e-5);
        } finally {
            client.shutdown();
            market.stop();
        }
    }
}
