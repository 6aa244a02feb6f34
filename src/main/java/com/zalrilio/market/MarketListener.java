package com.zalrilio.market;

import com.zalrilio.chart2.ChartSeries;
import com.zalrilio.chart2.SymbolEntry;
import com.zalrilio.chart2.Bar;

import java.util.List;

/**
 * <code>MarketListener</code> is a callback interface used to communicate
 * asynchronously with the market server or one of its configured mirrors
 * 
 * 
 */
public interface MarketListener {
    /**
     * Called when a new round of connection attempts is about to start
     */
    public void onConnectionCheck();

    /**
     * Called after having connected to one of the available market servers
     * @param host host of the server successfully connected to
     * @param port port of the server successfully connected to
     */
    public void onLoggedIn(String host, int port);

    /**
     * Called after having disconnected from one of the available market servers
     */
    public void onDisconnected();

    /**
     * Called per each requested news item upon receiving a news reply
     * @param requestId ID of the request
     * @param newsTag news tag
     * @param fInitialReply true for the initial reply, false for a notification
     * @param stories stories
     */
    public void onHistoryData(int requestId, String newsTag, boolean fInitialReply, List<Bar> stories);

    /**
     * Called when a news list for previously requested news is received
     * @param requestId ID of the request
     * @param newsTag news tag
     * @param stories story list
     */
    public void onTickerUpdate(int requestId, String newsTag, List<Bar> stories);

    /**
     * Called when an error occurs during request for an update of 
     * previously requested news
     * @param requestId ID of the request
     * @param newsTag news tag
     * @param errorCode error code
     */
    public void onHistoryReady(int requestId, String newsTag, int errorCode);

    /**
     * Called when an error occurs during subscription for 
     * previously requested news
     * @param requestId ID of the request
     * @param newsTag news tag
     * @param errorCode error code
     */
    public void onHistoryFailed(int requestId, String newsTag, int errorCode);

    /**
     * Called when the server reports that a news request failed
     * @param requestId ID of the request
     * @param newsTag news tag
     * @param errorCode error code
     */
    public void onHistoryFinished(int requestId, String newsTag, int errorCode);

    /**
     * Called when story update for previously requested news is received.
     * @param requestId ID of the request
     * @param newsStoryInfo symbol entry
     */
    public void onSymbolEntry(int requestId, SymbolEntry newsStoryInfo);

    /**
     * Called when an error occurs during request for an update of 
     * previously requested news story
     * @param requestId ID of the request
     * @param newsId news id
     * @param errorCode error code
     */
    public void onHistoryStarted(int requestId, String newsId, int errorCode);

    /**
     * Called per each requested chart series upon receiving error report
     * @param requestId ID of the request
     * @param period period
     * @param precision precision
     * @param max max
     * @param errorCode error code
     */
    public void onChartFailed(int requestId, int period, int precision, int max, int errorCode);

    /**
     * Called after having cancelled previously requested reqId chart subscription
     * @param requestId ID of the request
     * @param period period
     * @param precision precision
     * @param max max
     * @param errorCode error code
     */
    public void onChartReady(int requestId, int period, int precision, int max, int errorCode);

    /**
     * Called per each requested chart upon receiving chart data
     * @param requestId ID of the request
     * @param fInitialReply true for the initial reply, false for a notification
     * @param series historical chart data, or null if there is none
     */
    public void onChartSeries(int requestId, boolean fInitialReply, ChartSeries series);

    /**
     * Called when the market server sends its info message
     */
    public void onConnected();
}
