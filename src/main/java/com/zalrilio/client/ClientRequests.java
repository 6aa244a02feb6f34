/*
 * Static helpers that each build one named server request, send it through a ClientSession and
 * decode the reply. Each method appends its fields to a RequestBuilder in a fixed order. It then
 * either calls sendCommand with the builder or calls sendRequest with the built packet, and reads
 * the reply with MessageCodec as an int, a Table of rows or a Record. Requests created with byte 1
 * read an int reply, those with 2 a table, and those with 6 a record. Results are logged through
 * the session, some only when logging is enabled.
 */
package com.zalrilio.client;

import com.zalrilio.exception.ServiceException;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.CharsetResolver;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.trade.AccountBalance;
import com.zalrilio.trade.LoginSession;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.RequestBuilder;
import com.zalrilio.trade.SettlementRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ClientRequests {
    public static int setClientFundInternalTransfer(ClientSession session, boolean isMarginAccount, String accRemark, int clientBranchId, String accountRemarkBegin, BigDecimal amount) throws ServiceException, PacketException {
        // The add calls set the request's field order: user id, margin flag, remark, branch id,
        // remark prefix, then amount.
        RequestBuilder b = new RequestBuilder("SET_CLIENT_FUND_INTERNAL_TRANSFER", (byte) 1);
        b.addString(session.getUserId());
        b.addFlag(isMarginAccount);
        b.addString(accRemark);
        b.addInt(clientBranchId);
        b.addString(accountRemarkBegin);
        b.addDecimal(amount);

        Packet p = session.sendCommand(b);

        // The int reply is returned unchanged and logged at level 1 on every call.
        int res = MessageCodec.readInt(p);

        session.logMessage(1, "Client Fund Internal Transfer: " + res);

        return res;
    }

    public static AccountBalance getAccountBalance(ClientSession session, String accountNumber, int branchId, String date) throws ServiceException, PacketException{
        RequestBuilder b= new RequestBuilder("GET_ACCOUNT_BALANCE", (byte) 2);
        b.addString(accountNumber);
        b.addInt(branchId);
        // Callers pass only the date part; a date string D goes out as D 00:00:00.000.
        b.addString(date + " 00:00:00.000");
        // A null string and a true flag always follow the date.
        b.addString(null);
        b.addFlag(true);
        Table table = MessageCodec.readMessageList(session.sendCommand(b));
        // Only the first row of the reply becomes the AccountBalance; any further rows are
        // ignored.
        table.next();
        AccountBalance ab = new AccountBalance(table.getCurrent());

        // Level 0 messages are guarded by isLoggingEnabled, so the reply's string form is built
        // only when logging is on. The level 1 messages elsewhere in this class are always passed
        // to logMessage.
        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Get Account Balance: " + ab);
        }

        return ab;
    }

    public static Table getAccountConsolidateOutstandingOrder(ClientSession session, String accountNumber, int branchId, Date date) throws PacketException {
        RequestBuilder b = new RequestBuilder("GET_ACCOUNT_CONSOLIDATE_OUTSTANDING_ORDER", (byte) 2);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // Date is formatted as month/day/year before the midnight suffix is appended.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

        b.addString(accountNumber);
        b.addInt(branchId);
        b.addString(formatter.format(date) + " 00:00:00.000");
        // The fixed int 2 and the caller's user id follow the date, as in the other outstanding
        // and settle order requests.
        b.addInt(2);
        b.addString(session.getUserId());

        // Sent through sendRequest with the built packet rather than sendCommand, and the result
        // is logged at level 1 unconditionally.
        Packet p = session.sendRequest(b.build(), false);
        Table table = MessageCodec.readMessageList(p);

        session.logMessage(1, String.format("Get Opened Positions: {0}", table));
        return table;
    }

    public static ArrayList<OrderDetail> getAccountOutstandingOrder(ClientSession session, String accountNumber, int branchId, String date) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("GET_ACCOUNT_OUTSTANDING_ORDER", (byte) 2);
        b.addString(accountNumber);
        b.addInt(branchId);
        b.addString(date + " 00:00:00.000");
        b.addInt(2);
        b.addString(session.getUserId());

        Table table = MessageCodec.readMessageList(session.sendCommand(b));

        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Get Opened Positions: " + table);
        }

        // Each table row becomes one OrderDetail in reply order; an empty table yields an empty
        // list.
        ArrayList<OrderDetail> rows = new ArrayList<OrderDetail>(table.size());
        while (table.next()) {
            rows.add(new OrderDetail(table.getCurrent()));
        }

        return rows;
    }

    /**
     * Same fields, sending path and logging as getAccountConsolidateOutstandingOrder, under the
     * consolidated settle order request name.
     */
    public static Table getAccountStatementConsolidateSettleOrder(ClientSession session, String accountNumber, int branchId, Date date) throws PacketException {
        RequestBuilder b = new RequestBuilder("GET_ACCOUNT_STATEMENT_CONSOLIDATE_SETTLE_ORDER", (byte) 2);
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

        b.addString(accountNumber);
        b.addInt(branchId);
        b.addString(formatter.format(date) + " 00:00:00.000");
        b.addInt(2);
        b.addString(session.getUserId());

        Packet p = session.sendRequest(b.build(), false);
        Table table = MessageCodec.readMessageList(p);

        session.logMessage(1, String.format("Get Closed Positions: {0}", table));
        return table;
    }

    /**
     * Same request shape as getAccountOutstandingOrder, but each row becomes a SettlementRecord.
     */
    public static ArrayList<SettlementRecord> getAccountStatementSettleOrder(ClientSession session, String accountNumber, int branchId, String date) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("GET_ACCOUNT_STATEMENT_SETTLE_ORDER", (byte) 2);
        b.addString(accountNumber);
        b.addInt(branchId);
        b.addString(date + " 00:00:00.000");
        b.addInt(2);
        b.addString(session.getUserId());

        Table table = MessageCodec.readMessageList(session.sendCommand(b));

        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Get Closed Positions: " + table);
        }

        ArrayList<SettlementRecord> rows = new ArrayList<SettlementRecord>(table.size());
        while (table.next()) {
            rows.add(new SettlementRecord(table.getCurrent()));
        }

        return rows;
    }

    public static Table getUserClientClusterView(ClientSession session) throws PacketException {
        RequestBuilder b = new RequestBuilder("GET_USER_CLIENT_CLUSTER_VIEW_GET", (byte) 2);
        // The caller is identified by user id, branch id, auth code and agent flag, all read from
        // the session.
        b.addString(session.getUserId());
        b.addInt(session.getBranchId());
        b.addString(session.getAuthContext().getCode());
        b.addBoolean(session.isAgent());

        Table table = MessageCodec.readMessageList(session.sendRequest(b.build(), false));

        session.logMessage(1, "Get Client Cluster View: " + table);

        return table;
    }

    public static Table getClientListWithEffectiveMarginByAgent(ClientSession session, String agentCode) throws ServiceException, PacketException {
        // Only the agent code is sent, and the reply table is returned without conversion.
        RequestBuilder b = new RequestBuilder("GET_CLIENT_LIST_WITH_EFFECTIVE_MARGIN_BY_AGENT", (byte) 2);
        b.addString(agentCode);

        Table table = MessageCodec.readMessageList(session.sendCommand(b));

        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Get Client List By Agent:" + table);
        }

        return table;
    }

    public static Table getPayoutRate(ClientSession session, int channel, Timestamp time, int type) throws PacketException {
        RequestBuilder b = new RequestBuilder("GET_PAYOUT_RATE", (byte) 2);
        b.addString(session.getUserId());
        b.addInt(channel);
        // The time goes out as a timestamp field, unlike the date strings that the other requests
        // build.
        b.addTimestamp(time);
        b.addInt(type);

        Table table = MessageCodec.readMessageList(session.sendRequest(b.build(), false));

        session.logMessage(1, "Get Option Rate: " + table);

        return table;
    }

    public static Table getForexProductList(ClientSession session, String date, String subscribedProducts, String position, int type) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("GET_FOREX_PRODUCT_LIST", (byte) 2);
        // The field order differs from the parameter order: date, then position, type and
        // subscribed products.
        b.addString(date + " 00:00:00.000");
        b.addString(position);
        b.addInt(type);
        b.addString(subscribedProducts);

        Table table = MessageCodec.readMessageList(session.sendCommand(b));

        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Get Product List: " + table);
        }

        return table;
    }

    /**
     * The log line is built from the raw reply packet rather than the decoded table.
     */
    public static Table getUserSessionOverrideCheckByAgent(ClientSession session, String agentCode, int value) throws PacketException {
        RequestBuilder b = new RequestBuilder("GET_USER_SESSION_OVERRIDE_CHECK_BY_AGENT", (byte) 2);
        b.addString(agentCode);
        b.addInt(value);

        Packet p = session.sendRequest(b.build(), false);
        Table table = MessageCodec.readMessageList(p);

        session.logMessage(1, String.format("Get user session override check by agent: {0}", p));
        return table;
    }

    public static int loginClient(ClientSession session, String clientCode, String password, int user, String mobile) throws ServiceException, PacketException {
        // Sends client code, password, an int and a mobile string, and returns the int reply
        // unchanged.
        RequestBuilder b = new RequestBuilder("LOGIN_CLIENT", (byte) 1);
        b.addString(clientCode);
        b.addString(password);
        b.addInt(user);
        b.addString(mobile);

        int res = MessageCodec.readInt(session.sendCommand(b));

        session.logMessage(1, "Login Client:" + res);

        return res;
    }


    /**
     * Like loginClient but without the mobile field; the int reply is returned as is.
     */
    public static int loginUserClientByAutoSwitch(ClientSession session, String clientId, String pwd, int ctlb) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("LOGIN_USER_CLIENT_BY_AUTO_SWITCH", (byte) 1);
        b.addString(clientId);
        b.addString(pwd);
        b.addInt(ctlb);

        int res = MessageCodec.readInt(session.sendCommand(b));

        session.logMessage(1, "Login Client User By Auto Switch: " + res);

        return res;
    }


    public static LoginSession loginUserByAutoSwitch(ClientSession session, String userId, String pwd, boolean isPasswordEncoded, String encryptKey, int ctlb) throws ServiceException, PacketException, IOException {
        RequestBuilder b = new RequestBuilder("LOGIN_USER_BY_AUTO_SWITCH", (byte) 6);
        b.addString(userId);
        b.addString(pwd);
        b.addFlag(isPasswordEncoded);
        b.addString(encryptKey);
        b.addInt(ctlb);

        Packet p = session.sendCommand(b);

        // A reply with message id 6 is read as a Record into a LoginSession. Any other id yields
        // null, so callers must check for null.
        if (p.getMsgId() == 6) {
            Record reply = Record.read(p, new CharsetResolver());
            LoginSession ls = new LoginSession(reply);

            session.logMessage(1, "Login User By Auto Switch:" + ls);
            return ls;
        }

        return null;
    }

    public static LoginSession loginUserByFrontEnd(ClientSession session, String userId, String pwd, boolean isPasswordEncrypted, String encryptKey) throws ServiceException, PacketException, IOException {
        RequestBuilder b = new RequestBuilder("LOGIN_USER_BY_FRONT_END_EX2", (byte) 6);
        b.addString(userId);
        b.addString(pwd);
        b.addFlag(isPasswordEncrypted);
        b.addString(encryptKey);
        // Unlike loginUserByAutoSwitch, a fixed int and a fixed string follow the key here instead
        // of a caller-supplied value.
        b.addInt(6);
        b.addString("1.1.0.0");

        Packet p = session.sendCommand(b);

        if (p.getMsgId() == 6) {
            Record reply = Record.read(p, new CharsetResolver());
            LoginSession ls = new LoginSession(reply);

            session.logMessage(1, "Login User By FrontEnd:" + ls);
            return ls;
        }

        return null;
    }

    /**
     * Uses the same first three fields as loginClient, under the logout request name.
     */
    public static int logoutClient(ClientSession session, String clientCode, String password, int agent) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("LOGOUT_CLIENT", (byte) 1);
        b.addString(clientCode);
        b.addString(password);
        b.addInt(agent);

        int res = MessageCodec.readInt(session.sendCommand(b));

        session.logMessage(1, "Logout client: " + res);
        return res;
    }

    public static int logoutUser(ClientSession session) throws PacketException {
        RequestBuilder b = new RequestBuilder("LOGOUT_USER", (byte) 1);
        b.addString(session.getUserId());
        b.addBoolean(session.isAgent());


        // Passes true as the second sendRequest argument, where every other sendRequest call in
        // this class passes false.
        int res = MessageCodec.readInt(session.sendRequest(b.build(), true));

        session.logMessage(1, "Logout: " + res);
        return res;
    }

    public static Record getLatestSettingList(ClientSession session, String counters, boolean isCounterFilter, int option) throws ServiceException, PacketException {
        RequestBuilder b=new RequestBuilder("GET_LATEST_SETTING_LIST", (byte) 6);
        b.addString(counters);
        b.addFlag(isCounterFilter);
        b.addInt(option);

        Record res = MessageCodec.readRecord(session.sendCommand(b));

        // The reply must hold at least four items. Exactly four passes silently, more is logged at
        // level 2 and still returned, and fewer is logged and then throws IllegalStateException.
        int resSize = res.size();
        if (resSize != 4) {
            session.logMessage(2, "Expected 4 items while getting latest setting, now: " + resSize);

            if (resSize < 4) {
                throw new IllegalStateException("Expected 4 items while getting latest setting, now: " + resSize);
            }
        }

        return res;
    }

    public static int setUserAgentPassword(ClientSession session, String agentCode, String password, String clientID) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("SET_USER_AGENT_PASSWORD", (byte) 1);
        b.addString(agentCode);
        b.addString(password);
        b.addString(clientID);

        int res = MessageCodec.readInt(session.sendCommand(b));

        session.logMessage(1, "Set Agent Password. Return " + res);

        return res;
    }

    public static int setUserPassword(ClientSession session, String userId, boolean isAgent, String newPwd, String oldPwd) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("SET_USER_PASSWORD", (byte) 1);
        b.addString(userId);
        b.addFlag(isAgent);
        // The new password goes before the old one, after the user id and agent flag.
        b.addString(newPwd);
        b.addString(oldPwd);

        int res = MessageCodec.readInt(session.sendCommand(b));

        session.logMessage(1, "Set User Password. Return " + res);
        return res;
    }

    /**
     * Client id, token and timestamp token are sent as given, and the table reply is returned
     * without conversion.
     */
    public static Table verifyOtp(ClientSession session, String clientID, String token, String timestampToken) throws ServiceException, PacketException {
        RequestBuilder b = new RequestBuilder("VERIFY_OTP", (byte) 2);
        b.addString(clientID);
        b.addString(token);
        b.addString(timestampToken);

        Table table = MessageCodec.readMessageList(session.sendCommand(b));

        if (session.isLoggingEnabled()) {
            session.logMessage(0, "Verify OTP: " + table);
        }

        return table;
    }

    public static int setClientFundEx(ClientSession session, boolean marginAcc, String clientEmail, BigDecimal amount, String bankRemarks) throws ServiceException {
        RequestBuilder rb = new RequestBuilder("SET_CLIENT_FUNDEX", (byte) 1);
        rb.addString(session.getUserId());
        // The margin flag goes out as int 1 or 0 here, while setClientFundInternalTransfer sends
        // it with addFlag.
        rb.addInt(marginAcc ? 1 : 0);
        rb.addString(clientEmail);
        rb.addInt(session.getBranchId());
        rb.addDecimal(amount);
        rb.addString(bankRemarks != null ? bankRemarks : "");

        Packet res = session.sendCommand(rb);

        // A reply that cannot be read as an int is printed and turned into -1. Errors from
        // sendCommand are not caught here and still propagate to the caller.
        try {
            return MessageCodec.readInt(res);
        } catch (PacketException e) {
            e.printStackTrace();
        }

        return -1;
    }
}
