/*
 * Encodes requests that set or cancel an opening or settling limit order, sends each through the
 * session and decodes the reply. Cancels return an int status and sets return a decoded Table.
 * Each method appends fields to a RequestBuilder in a fixed order, and that order is the request
 * layout, so adding or reordering calls changes what is sent. Every reply is logged at level 1
 * without checking whether logging is enabled.
 */
package com.zalrilio.client;

import com.zalrilio.exception.ServiceException;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.RequestBuilder;

import java.math.BigDecimal;

public class LimitOrderRequests {

    /**
     * The status comes straight from MessageCodec.readInt and is returned without being
     * interpreted here.
     */
    public static int cancelLimitOpenOrder(ClientSession session, String clientCode, boolean isDemo, long ticketNo,
                                           String marketCode, int side) throws ServiceException, PacketException {

        RequestBuilder request = new RequestBuilder("CANCEL_LIMIT_OPEN_ORDER", (byte) 1);
        request.addString(clientCode);
        request.addFlag(isDemo);
        request.addLong(ticketNo);
        request.addString(marketCode);
        request.addInt(side);
        Packet response = session.sendCommand(request);
        int status = MessageCodec.readInt(response);
        session.logMessage(1, "Cancel Limit Open " + status);
        return status;
    }

    /**
     * Same field layout as cancelLimitOpenOrder, with profitLoss inserted between the ticket
     * number and the market code.
     */
    public static int cancelLimitSettleOrder(ClientSession session, String clientCode, boolean isDemo, long ticketNo,
                                             int profitLoss, String marketCode, int side) throws ServiceException, PacketException {
        RequestBuilder request = new RequestBuilder("CANCEL_LIMIT_SETTLE_ORDER", (byte) 1);
        request.addString(clientCode);
        request.addFlag(isDemo);
        request.addLong(ticketNo);
        request.addInt(profitLoss);
        request.addString(marketCode);
        request.addInt(side);
        Packet response = session.sendCommand(request);
        int status = MessageCodec.readInt(response);
        session.logMessage(1, "Cancel Limit Settle " + status);
        return status;
    }

    /**
     * Sends an opening limit order with optional stop-loss, take-profit and OCO prices. Any of
     * those four that is zero or negative goes out as a null field, so callers pass 0 to omit one.
     * None of them may be null, because compareTo is called on each.
     */
    public static Table setLimitOpenOrder(ClientSession session, String clientCode, boolean isDemo, long ticketNo,
                                          String marketCode, int side, int nTerm, int nExpiryType, BigDecimal rate, int slTpMode,
                                          BigDecimal slRate, BigDecimal tpRate, BigDecimal ocoSl, BigDecimal ocoTp) throws ServiceException, PacketException {
        RequestBuilder request = new RequestBuilder("SET_LIMIT_OPEN_ORDER_SLTP", (byte) 2);
        request.addString(clientCode);
        request.addFlag(isDemo);
        // A negative ticketNo is sent as a null field; a ticket of zero or more is sent as a long.
        if (ticketNo < 0) {
            request.addInteger(null);
        } else {
            request.addLong(ticketNo);
        }
        request.addString(marketCode);
        request.addInt(side);
        request.addInt(nTerm);
        request.addInt(nExpiryType);
        request.addDecimal(rate);
        // mode 2 is sent as 4, mode 3 as 5, everything else as 3
        switch (slTpMode) {
            case 2:
                slTpMode = 4;
                break;
            case 3:
                slTpMode = 5;
                break;
            default:
                slTpMode = 3;
        }
        request.addInt(slTpMode);
        // Example: slRate 0 with tpRate 1.2500 sends a null stop-loss and 1.2500 as take-profit.
        request.addDecimal(slRate.compareTo(BigDecimal.ZERO) <= 0 ? null : slRate);
        request.addDecimal(tpRate.compareTo(BigDecimal.ZERO) <= 0 ? null : tpRate);
        request.addDecimal(ocoSl.compareTo(BigDecimal.ZERO) <= 0 ? null : ocoSl);
        request.addDecimal(ocoTp.compareTo(BigDecimal.ZERO) <= 0 ? null : ocoTp);
        Packet response = session.sendCommand(request);
        Table limit = MessageCodec.readMessageList(response);
        session.logMessage(1, "Set Limit Open " + limit);
        return limit;
    }

    /**
     * Settling counterpart of setLimitOpenOrder: the ticket number is always sent, the settlement
     * number is optional, and no OCO prices are sent.
     */
    public static Table setLimitSettleOrder(ClientSession session, String clientCode, boolean isDemo, long ticketNo, int settleNo,
                                            String marketCode, int side, int nTerm, int nExpiryType, BigDecimal rate, int slTpMode, BigDecimal slRate, BigDecimal tpRate)
            throws ServiceException, PacketException {
        RequestBuilder request = new RequestBuilder("SET_LIMIT_SETTLE_ORDER", (byte) 2);
        request.addString(clientCode);
        request.addFlag(isDemo);
        request.addLong(ticketNo);
        // A settleNo below zero goes out as a null field, so -1 sends null while 0 sends 0.
        if (settleNo < 0) {
            request.addInteger(null);
        } else {
            request.addInt(settleNo);
        }
        request.addString(marketCode);
        request.addInt(side);
        request.addInt(nTerm);
        request.addInt(nExpiryType);
        request.addDecimal(rate);
        // Same mapping as setLimitOpenOrder: caller mode 2 is sent as 4, 3 as 5, and any other
        // value, including 0 or 1, as 3.
        switch (slTpMode) {
            case 2:
                slTpMode = 4;
                break;
            case 3:
                slTpMode = 5;
                break;
            default:
                slTpMode = 3;
        }
        request.addInt(slTpMode);
        // signum() <= 0 gives the same test as the compareTo checks in setLimitOpenOrder, so zero
        // or negative rates become null fields.
        request.addDecimal(slRate.signum() <= 0 ? null : slRate);
        request.addDecimal(tpRate.signum() <= 0 ? null : tpRate);
        Packet response = session.sendCommand(request);
        Table limit = MessageCodec.readMessageList(response);
        session.logMessage(1, "Set Limit Settle " + limit);
        return limit;
    }
}
