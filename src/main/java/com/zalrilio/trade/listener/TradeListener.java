/*
 * Callbacks for a trading feed's start, stop and reconnect, and for arriving symbols, accounts,
 * positions, orders, quotes and history. The lists are raw ArrayList, so implementers cast the
 * elements themselves.
 */
package com.zalrilio.trade.listener;

import java.util.ArrayList;

public interface TradeListener
{
    public void onFeedStarted();

    public void onSymbolsReceived(String[] symbolArray);

    public void onAccountsUpdated(ArrayList accountList);

    public void onPositionsUpdated(ArrayList positionList);

    public void onOrdersUpdated(ArrayList orderList);

    public void onQuotesUpdated(ArrayList positionQuotes);

    public void onHistoryReceived(ArrayList historyList);

    public void onReconnect();

    public void onFeedStopped();
}
