/*
 * Adds connection, status, heartbeat, price, order and trade callbacks to TradeListener, so an
 * implementer must supply all seventeen methods of both interfaces.
 */
package com.zalrilio.trade.listener;

import java.util.ArrayList;
import java.util.Date;

public interface ExtendedTradeListener extends TradeListener
{
    public void onConnect();

    public void onDisconnect();

    public void onPriceUpdate(Date timestamp, long unixtimestamp);

    public void onStatusChanged(int loginStatus);

    public void onHeartbeat();

    public void onLogout();

    public void onOrderUpdates(ArrayList orderList);

    public void onTradeUpdates(ArrayList tradeList);
}
