/*
 * Sends two consolidated-order queries for the session's user and decodes each reply into a Table.
 * The historical variant also sends a date range. Both log the decoded table only when session
 * logging is on.
 */
package com.zalrilio.client;

import com.zalrilio.exception.ServiceException;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.RequestBuilder;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class ConsolidateOrderRequests {

    public static Table getConsolidateHistoricalOrder(ClientSession session, Date from, Date to) throws ServiceException, PacketException {
        // ZONE_OFFSET is the default time zone's raw offset in milliseconds, without daylight
        // saving. At UTC+9 it is 32,400,000, so both bounds are sent nine hours later than the
        // instants given.
        int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        RequestBuilder request = new RequestBuilder("GET_CONSOLIDATE_HISTORICAL_ORDER", (byte) 2);
        request.addString(session.getUserId());
        request.addTimestamp(new Timestamp(from.getTime() + offset));
        request.addTimestamp(new Timestamp(to.getTime() + offset));
        Packet response = session.sendCommand(request);
        Table consolidate = MessageCodec.readMessageList(response);
        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Get Consolidate Historical Order Log" + consolidate);
        }
        return consolidate;
    }

    public static Table getConsolidateOrder(ClientSession session) throws ServiceException, PacketException {
        RequestBuilder request = new RequestBuilder("GET_CONSOLIDATE_ORDER", (byte) 2);
        request.addString(session.getUserId());
        Packet response = session.sendCommand(request);
        Table consolidate = MessageCodec.readMessageList(response);
        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Get Consolidate Order Log" + consolidate);
        }
        return consolidate;
    }
}
