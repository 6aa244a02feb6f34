/*
 * Wraps a ClientSession and turns each server exchange into a StatusResult. The exchanges cover
 * option plans and prices, market, limit and option orders, login and logout, account switching,
 * password changes and consolidated order reports. Most methods pass the session to a static
 * request helper and get back a Table. They either read its first row or wrap every row, copying
 * named fields into a payload, and set a status, a title and a detail string naming the payload
 * type. State shared across calls: two password flags, set by loginWithPassword and cleared by the
 * two change-password methods, that block several order and report methods. Also shared are three
 * quote-setting arrays, replaced when an account switch moves to another server group and handed
 * to the session by resubscribeQuotes. Login paths stop or reconnect the session, store the new
 * identity, reload accounts, instruments and product data, and only then resubscribe quotes.
 */
package com.zalrilio.client;

import com.zalrilio.trade2.AccountSummary;
import com.zalrilio.api.DntOrderDetail;
import com.zalrilio.trade2.Instrument;
import com.zalrilio.trade2.OrderDetail;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderStatusMessages;
import com.zalrilio.trade2.ResponseMessages;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.listener.AppLogger;
import com.zalrilio.trade.listener.SessionListener;
import com.zalrilio.trade.listener.TradeListener;
import com.zalrilio.session.ConnectionState;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.trade.AccountBalance;
import com.zalrilio.trade.ClientStatus;
import com.zalrilio.trade.CurrencyTable;
import com.zalrilio.trade.CutoffSchedule;
import com.zalrilio.trade.ForexProductInfo;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.LoginSession;
import com.zalrilio.trade.LoginInfo;
import com.zalrilio.trade.LimitOpenOrder;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.PriceSnapshot;
import com.zalrilio.trade.ReturnPlan;
import com.zalrilio.trade.StructInfo;
import com.zalrilio.trade.StructPlan;
import com.zalrilio.trade.TradeRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Client-side implementation of the trade API.
 */
public class TradeClient {
    /**
     * Session context used to build requests and maintain state.
     */
    private ClientSession session;

    // Flag for if the user logged in with a client account that has to change password first
    private boolean passwordChangeRequired = false;
    
    // Flag for if the account's security status requires a password change
    private boolean passwordLocked = false;

    /** Cached client login names. */
    private String[] announcementHosts;
    // Quote settings handed to the session on resubscribe
    private String[] settleNames;
    /**
     * Replaced together with settleNames and settleExtras by login and switchAccount when the
     * target account belongs to another server settings group. resubscribeQuotes is the only place
     * that reads the three arrays, and it always passes them together.
     */
    private int[] settleInts;
    private int[] settleExtras;
   
    /**
     * The three quote-setting arrays are stored before the session is built, so resubscribeQuotes
     * has values even before any login. The server, port, maker and secure arrays go only to the
     * ClientSession constructor and are not kept as fields. Later server changes are made on the
     * session by login and switchAccount.
     */
    public TradeClient(String[] servers, int[] ports, int[] makers, boolean[] secure, String[] settleNames, int[] settleInts, int[] settleExtras, String[] announcementHosts) {
    this.settleNames = settleNames;
    this.settleInts = settleInts;
    this.settleExtras = settleExtras;
        // Create the client context.
        session = new ClientSession(servers, ports, makers, secure);
        // Kept only for getAnnouncementHosts; no other method in this class reads or replaces it.
        this.announcementHosts = announcementHosts;
    }
    
    /**
     * Gets the generic option plan list.
     * @param nMakerID
     * @param nPlanStatus
     * @param sPlanCode
     * @return
     * @throws ServiceException 
     */
    public StatusResult getOptionPlanList( final int nMakerID, final int nPlanStatus,  final String sPlanCode) throws ServiceException {
        // Each row of the returned table becomes one StructPlan, in table order. The list is
        // presized from table.size(), and an empty table gives an empty list that still reports
        // status 1.
        try {
            final Table table = OptionOrders.getOptionPlanList(session, nMakerID, nPlanStatus, sPlanCode);
            final StatusResult reply = new StatusResult();
            final ArrayList<StructPlan> genOptionPlans = new ArrayList<>(table.size());
            while (table.next()) {
                genOptionPlans.add(new StructPlan(table.getCurrent()));
            }
            // Status 1 and the title Success are set whenever the request returns without a
            // PacketException. The detail string names the payload's type so a caller can cast the
            // payload accordingly.
            reply.setStatus(1);
            reply.setTitle("Success");
            reply.setDetail("ArrayList<FXGenOptionPlan>");
            reply.setPayload(genOptionPlans);
            return reply;
        } catch (final PacketException e) {
            // A PacketException is wrapped in a ServiceException with false as the flag argument.
            // The option-plan, pricing, option-order and DNT methods below use the same wrapping,
            // with their own message.
            throw new ServiceException("Message exception in get option plan list!", false, e);
        }
    }
    
    /**
     * Gets the option plan return rate by time span.
     * @param dtFrom
     * @param dtTo
     * @param nMakerID
     * @param nPlanStatus
     * @param optionplan
     * @return
     * @throws ServiceException 
     */
    public StatusResult getOptionPlanReturnRate(Integer dtFrom, Integer dtTo, int nMakerID, int nPlanStatus, int optionplan) throws ServiceException {
        try {
            // The date bounds are boxed Integers and are passed through unchanged, nulls included.
            // Each returned row becomes one CutoffSchedule in table order, and an empty table
            // still yields status 1 with an empty list.
            final Table table = OptionOrders.getGenOptionReturnRate(session, dtFrom, dtTo, nMakerID, nPlanStatus, optionplan);
            final StatusResult reply = new StatusResult();
            final ArrayList<CutoffSchedule> genOptionRet = new ArrayList<>(table.size());
            while (table.next()) {
                genOptionRet.add(new CutoffSchedule(table.getCurrent()));
            }
            reply.setStatus(1);
            reply.setTitle("Success");
            reply.setDetail("ArrayList<FXGenOptionSTBPlanReturnRate>");
            reply.setPayload(genOptionRet);
            return reply;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in get option plan return rate by time span!", false, e);
        }
    }
    
    /**
     * Gets option price quotes
     * @param nMakerID
     * @param nPlanStatus
     * @param optionPlan
     * @param optionType
     * @param nOptionSetCount
     * @param dtExpiry
     * @param OptionSet1Value
     * @param OptionSet2Value
     * @param OptionSet3Value
     * @param OptionSet4Value
     * @param OptionSet5Value
     * @param OptionSet6Value
     * @param OptionSet7Value
     * @param nSetType
     * @param sActionType
     * @param nQuantity
     * @param isManual
     * @return 
     * @throws ServiceException 
     */
    public StatusResult getOptionPrice(int nMakerID, int nPlanStatus, int optionPlan, int optionType, int nOptionSetCount, Date dtExpiry, BigDecimal OptionSet1Value, BigDecimal OptionSet2Value, BigDecimal OptionSet3Value, 
            BigDecimal OptionSet4Value, BigDecimal OptionSet5Value, BigDecimal OptionSet6Value, BigDecimal OptionSet7Value, int nSetType, String sActionType, int nQuantity, boolean isManual) throws ServiceException {
        try {
            // All seventeen pricing inputs are forwarded in the same order to the pricing helper.
            // Only the first row of the reply is read; any further rows are ignored.
            final Table table = OptionOrders.priceGeneralOptionOrder(session, nMakerID, nPlanStatus, optionPlan, optionType, nOptionSetCount, dtExpiry, OptionSet1Value, OptionSet2Value, OptionSet3Value, 
                    OptionSet4Value, OptionSet5Value, OptionSet6Value, OptionSet7Value, nSetType, sActionType, nQuantity, isManual);
            final StatusResult reply = new StatusResult();
            // The payload stays null when the table has no rows, yet status is still set to 1, so
            // a caller has to check the payload as well as the status.
            PriceSnapshot payload = null;
            if (table.next()) {
                payload = new PriceSnapshot(table.getCurrent());
            }
            reply.setStatus(1);
            reply.setTitle("Success");
            reply.setDetail("FXGenOptionPricing");
            reply.setPayload(payload);
            return reply;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in get option price!", false, e);
        }
    }
    
    /**
     * Gets option settle price.
     * @param makerId
     * @param planCode
     * @param orderId
     * @param setValue1
     * @param setValue2
     * @param setValue3
     * @return
     * @throws ServiceException 
     */
    public StatusResult getOptionSettlePrice(int makerId, String planCode, long orderId,
        BigDecimal setValue1, BigDecimal setValue2, BigDecimal setValue3) throws ServiceException {
        try {
            final Table table = OptionOrders.priceGeneralOptionSettle(session, makerId, planCode, orderId,
                setValue1, setValue2, setValue3);
            final StatusResult reply = new StatusResult();
            PriceSnapshot payload = null;
            if (table.next()) {
                // Same handling as getOptionPrice, except the PriceSnapshot is built with its
                // second constructor argument set to true. It also stays null when the reply has
                // no rows.
                payload = new PriceSnapshot(table.getCurrent(), true);
            }
            reply.setStatus(1);
            reply.setTitle("Success");
            reply.setDetail("FXGenOptionPricing");
            reply.setPayload(payload);
            return reply;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in get option settle price!", false, e);
        }
    }
    
    /**
     * Gets the login override status.
     * @return the status from the server, or -1 when there is no such value in the response.
     * @throws PacketException 
     */
    public int getLoginOverrideStatus(String fxlogin) throws PacketException {
        // -1 is returned in three cases: the response is null, it has no rows, or its first row
        // lacks nLoginOverrideStatus. Otherwise the server's integer is returned as is.
        int loginOvrStatus = -1;

        // The branch id comes from the session. Login methods set it, and logout resets it to -1.
        final Table response = ClientRequests.getUserSessionOverrideCheckByAgent(session, fxlogin, session.getBranchId());
        if (response != null && response.next()) {
            final Record record = response.getCurrent();
            if (record.hasField("nLoginOverrideStatus")) {
                loginOvrStatus = record.getInteger("nLoginOverrideStatus");
            }
        }
        return loginOvrStatus;
    }
    
    /**
     * Gets names of client logins.
     *
     * @return announcementHosts
     */
    public String[] getAnnouncementHosts() {
        // Returns the array held since construction rather than a copy, so changes a caller makes
        // to its elements are seen by later callers.
        return announcementHosts;
    }

    /**
     * Places a market order.
     *
     * @param product Product.
     * @param sideId Buy or sell.
     * @param amount Amount.
     * @param limit Limit price.
     * @param defaultModel Default model flag.
     * @param bid Bid price.
     * @param offer Offer price.
     * @param volatility Volatility.
     * @param interest Interest rate.
     * @return Response.
     * @throws ServiceException
     * @throws PacketException
     */
    public StatusResult settleMarketOrder(final String product, final int sideId,
        final BigDecimal amount, final BigDecimal limit, final String defaultModel,
        final String bid, final String offer, final String volatility,
        final String interest) throws ServiceException, PacketException {

        // The combined hedge settle request carries the session's user id, agent flag and branch
        // id. The product and the bid, offer, volatility and interest strings are forwarded
        // unchanged.
        final StatusResult result = new StatusResult();
        final Table table = OrderRequests.combineHedgeSettleMarketOrder(session, session.getUserId(),
            session.isAgent(), session.getBranchId(), product, sideId, amount, limit,
            defaultModel, bid, offer, volatility, interest);
        // The first row of the table carries every reply field read below.
        table.next();
        final Record record = table.getCurrent();

        final OrderRequest payload = new OrderRequest();
        // Optional reply fields become null when the row lacks them. sMessage and nReply are read
        // directly and end up both in the payload and in the result.
        payload.setClientId(record.hasField("nResult")
            ? record.getInteger("nResult")
            : null);
        payload.setFilled(record.hasField("bManual")
            ? record.getBoolean("bManual")
            : null);
        payload.setOrderType(record.hasField("nOrder")
            ? record.getInteger("nOrder")
            : null);
        payload.setStopPrice(record.hasField("numSettlePrice")
            ? record.getBigDecimal("numSettlePrice")
            : null);
        // The server message is stored in the payload's symbol slot and the reply code in its
        // branch id slot. The same two values also become the result's title and status below.
        payload.setSymbol(record.getString("sMessage"));
        payload.setBranchId(record.getInteger("nReply"));

        result.setTitle(record.getString("sMessage"));
        result.setStatus(record.getInteger("nReply"));
        result.setDetail("MarketOrderReply");
        result.setPayload(payload);
        return result;
    }
    
    /**
     * Logs in to another client account.
     *
     * @param fxlogin Login name.
     * @return Response.
     * @throws ServiceException
     * @throws PacketException
     * @throws IOException
     */
    public StatusResult login(final String fxlogin)
    throws ServiceException, PacketException, IOException, RetryableException {

        // This default result is returned unchanged when loginUserByAutoSwitch gives null session
        // info. In that case the caller sees status -1 with the password-change message.
        StatusResult result = new StatusResult();
        result.setStatus(-1);
        result.setTitle("Client Account Not Secure, Please Change Password First");
        result.setDetail("String");
        result.setPayload("Client Account Not Secure, Please Change Password First");
        // Existing login
        String tmpClientName = session.getClientName();
        // Both the current client name and fxlogin must already be keys in the session's client
        // info map, as refreshAccounts registers them. The labels name the server settings group
        // of each account, and they are compared below to decide whether a reconnect is needed.
        String tmpClientCode = ((ClientSession.ClientInfo) session.getClientInfos().get(tmpClientName)).getLabel();
        // Login to switch to
        String loginClientCode = ((ClientSession.ClientInfo) session.getClientInfos().get(fxlogin)).getLabel();
        // Quote updates stop before any connection is closed. The finally block restarts the
        // update thread and resubscribes quotes on every exit: after success, after null session
        // info, and after an exception.
        session.stopUpdateThread();
        session.getQuoteSubscription().stopQuote();
        try {

        // Agents log in to the target account by its code, and clients by its name.
        boolean isAgent = session.getAuthContext().getActive();
        ClientSession.ClientInfo loginInfo = (ClientSession.ClientInfo) session.getClientInfos().get(fxlogin);
        String userName = isAgent ? loginInfo.getCode() : loginInfo.getName();
        // The selected account is on different servers
        if (!tmpClientCode.equals(loginClientCode)) {
            // Close the existing connections
            session.closeConnection();
        
            // The target group's settings supply the server addresses, ports, maker ids and secure
            // flags. Its descriptions, levels and ranks become the new quote settings.
            ClientSession.ClientConfig settings = (ClientSession.ClientConfig) session.getSettingsMap().get(loginClientCode);
            String[] servers = settings.getSymbols();
            int[] ports = settings.getProductIds();
            int[] makers = settings.getBranchIds();
            boolean[] secure = settings.getActiveFlags();
            settings.getNames();
            settings.getCounts();
            settings.getSizes();
            settings.getCodes();
            String[] mvpAddresses = settings.getDescriptions();
            int[] lvPorts = settings.getLevels();
            int[] mvpPorts = settings.getRanks();
            // Replacing the quote settings here, before the finally block runs, makes
            // resubscribeQuotes subscribe with the new group's values.
            settleNames = mvpAddresses;
            settleInts = lvPorts;
            settleExtras = mvpPorts;
            // Set new server settings
            session.setServerAddresses(servers);
            session.setServerPorts(ports);
            session.setServerIds(makers);
            session.setSecureFlags(secure);
            session.restart();
        }
        // The login uses the session's current user id and passes tmpClientName, the account being
        // left, along with the new user name and agent flag.
        LoginSession sessionInfo = ClientRequests.loginUserByAutoSwitch(session, session.getUserId(), userName, isAgent, tmpClientName, 6);
        if (sessionInfo != null) {
            
            final LoginInfo authContext = new LoginInfo(sessionInfo);

            // If the login succeeded, save the user's session information.
            if (sessionInfo.getLoginStatus() == 1 || sessionInfo.getLoginStatus() == 2) {
                // Login statuses 1 and 2 are both treated as success here. Any other status leaves
                // the session as it was, but the result below is still filled from the session
                // info.
                ArrayList<String> productCodes = session.getProductCodes();
                // Agents that have product codes and a session id also log their clients in. Each
                // code is followed by a semicolon, so the codes A and B are sent as A;B;.
                if (sessionInfo.getAgent() && !productCodes.isEmpty() && sessionInfo.getSessionId() != null) {
                    // Combine product codes to a string
                    String tmpCodes = "";
                    for (int k = 0; k < productCodes.size(); k++) {
                        tmpCodes += productCodes.get(k) + ";";
                    }

                    // A thrown exception and a reply other than 1 are both only logged at level 3;
                    // neither stops the account switch.
                    int loginClientsCnt;
                    try {
                        loginClientsCnt = ClientRequests.loginUserClientByAutoSwitch(session,
                            sessionInfo.getSessionId(), tmpCodes, session.getBranchId());
                    } catch (Exception e) {
                        session.logMessage(3,
                            "Err in login clients by auto switch in agent mode: " + e);
                        loginClientsCnt = 1; // Avoid raising error
                    }

                    if (loginClientsCnt != 1) {
                        session.logMessage(3,
                            "Err in login clients by auto switch in agent mode, reply = " + loginClientsCnt);
                    }
                }
                // The auth context, user id, branch id and server settings are stored before
                // refreshAccounts and the instrument and product loads that follow, because all of
                // those read them from the session.
                session.setAuthContext(authContext);
                session.setUserId(sessionInfo.getSessionId());
                session.setBranchId(sessionInfo.getBranchCode());
                session.setServerSettingsByName(sessionInfo.getCurrency());
                
                refreshAccounts();

                // An agent refreshes its client list, then loads instruments and product data only
                // for clients whose login status is 1. A client user loads instruments under its
                // auth name and product data under its own user code.
                if (sessionInfo.getAgent()) {
                    session.updateClientList(sessionInfo.getClients());
                    
                    StatusResult clients = getClientInfoList();
                    ArrayList<ClientStatus> dataClients = (ArrayList<ClientStatus>)clients.getPayload();                    
                    Iterator<ClientStatus> clientIter = dataClients.iterator();
                    while(clientIter.hasNext()) {
                        ClientStatus c = clientIter.next();
                        if (c.getLoginStatus() == 1) {
                            // Instruments are requested with the auth context's expiry date,
                            // formatted with ClientSession.DATE_FORMAT.
                            session.loadInstruments(ClientSession.DATE_FORMAT.format(authContext.getExpiryDate()), c.getClientCode());
                            session.loadProductData(c.getClientCode());
                        }
                    }
                } else {
                    session.loadInstruments(ClientSession.DATE_FORMAT.format(authContext.getExpiryDate()), authContext.getName());
                    session.updateClientList(sessionInfo.getClients());                    
                    session.loadProductData(sessionInfo.getUserCode());                
                }
            }

            // The title is built from three values: the login status, the security status (-1 when
            // null), and the error login type. The error login type is used only for login
            // statuses 12 and 17, and is -1 when null or for any other status.
            result.setTitle(ResponseMessages.describeLoginResult(sessionInfo.getLoginStatus(),
                          sessionInfo.getSecurityStatus() == null ? -1 : sessionInfo.getSecurityStatus(),
                          sessionInfo.getLoginStatus() == 12 || sessionInfo.getLoginStatus() == 17 ? sessionInfo.getErrorLoginType() == null ? -1 : sessionInfo.getErrorLoginType() : -1));
            result.setStatus(sessionInfo.getLoginStatus());
            result.setDetail("FXUserInfo");
            // The payload is the LoginInfo built from the session info, and it is set even when
            // the login status is not a success.
            result.setPayload(authContext);
        }
        } finally {
        // Restart quote thread
        session.startUpdateThread();

        resubscribeQuotes();
        }
        return result;
    }
    
    /**
     * Logs in with a password.
     * @param fxlogin login
     * @param password password
     * @param agentTradingOverrideBOP
     * @param remarks
     * @return
     * @throws  ServiceException, PacketException, IOException  
     */
    public StatusResult loginWithPassword(final String fxlogin, final String password, 
        final boolean agentTradingOverrideBOP, final String remarks)
        throws ServiceException, PacketException, IOException, RetryableException {
        // The result starts with status -1 and the password-change message. If session info
        // arrives, the status and title are replaced from it.
        StatusResult result = null;
        try {
            result = new StatusResult();
            result.setStatus(-1);
            result.setTitle("Client Account Not Secure, Please Change Password First"); // Default error message
            result.setDetail("String");
            result.setPayload("Client Account Not Secure, Please Change Password First");
        
            // A null session info skips every step below. The error state is then cleared and the
            // method returns null.
            final LoginSession sessionInfo = ClientRequests.loginUserByFrontEnd(session, fxlogin, password, agentTradingOverrideBOP, remarks);
        
            if (sessionInfo != null) {
                // Set the result title and status.
                result.setTitle(ResponseMessages.describeLoginResult(sessionInfo.getLoginStatus(),
                              sessionInfo.getSecurityStatus() == null ? -1 : sessionInfo.getSecurityStatus(),
                              sessionInfo.getLoginStatus() == 12 || sessionInfo.getLoginStatus() == 17 ? sessionInfo.getErrorLoginType() == null ? -1 : sessionInfo.getErrorLoginType() : -1));
                result.setStatus(sessionInfo.getLoginStatus());
        
                // Any login status above 2 ends the call here. The error state is cleared, and the
                // result carries the described title and that status, before any session state or
                // password flag is touched.
                if ( sessionInfo.getLoginStatus() > 2 ) {
                    session.setConnectionErrorState(null);
                    return result;
                }
                
                // Only client (non-agent) logins get the change-required flag. Security status -1
                // sets both this flag and the locked flag below. Neither flag is cleared on login,
                // so a later successful login keeps them until changeServicePassword or
                // changePassword reports 1.
                if (!sessionInfo.getAgent() && (sessionInfo.getSecurityStatus().intValue() == -4 || 
                        sessionInfo.getSecurityStatus().intValue() == -1)) {
                    // Client mode: the client has to change password first
                    passwordChangeRequired = true;
                }
                
                // Security statuses -3 and -1 set passwordLocked. Unlike passwordChangeRequired,
                // this flag blocks the gated methods for every profile type until changePassword
                // reports 1.
                if ( sessionInfo.getSecurityStatus().intValue() == -3 || sessionInfo.getSecurityStatus().intValue() == -1 ) {
                    passwordLocked = true;              
                } 
                
                // From here the login is accepted. The payload becomes the raw LoginSession,
                // whereas login returns a LoginInfo.
                result.setDetail("FXLogin");
        
                // Set the authentication factor.
                final LoginInfo authContext = new LoginInfo(sessionInfo);
                result.setPayload(sessionInfo);
                // The session info is stored so that the code after switchAccount can read it
                // back. The finally block clears it on every exit.
                session.setAuthContext(authContext);
                session.setSessionInfo(sessionInfo);
                
                session.setUserId(sessionInfo.getSessionId());
                session.setBranchId(sessionInfo.getBranchCode());
                session.setServerSettingsByName(sessionInfo.getCurrency());
        
                // refreshAccounts has to run before switchAccount because it sets the client and
                // last-used account names that switchAccount compares.
                refreshAccounts();
                
                // switchAccount returns false only when its switch login was rejected. The method
                // then clears the error state and returns null instead of the result built so far.
                if (switchAccount()) {
                    // Session state after a possible account switch
                    final LoginInfo finalAuthContext = session.getAuthContext();
                    final LoginSession finalSessionInfo = session.getSessionInfo();
        
                    // Set the result title and status.
                    result.setTitle(ResponseMessages.describeLoginResult(finalSessionInfo.getLoginStatus(),
                                  finalSessionInfo.getSecurityStatus() == null ? -1 : finalSessionInfo.getSecurityStatus(),
                                  finalSessionInfo.getLoginStatus() == 12 || finalSessionInfo.getLoginStatus() == 17 ? finalSessionInfo.getErrorLoginType() == null ? -1 : finalSessionInfo.getErrorLoginType() : -1));
                    result.setStatus(finalSessionInfo.getLoginStatus());
                    result.setPayload(finalSessionInfo);
        
                    // Unlike login, an agent loads instruments and product data only for active
                    // clients whose agent code equals the final user code. Both branches call
                    // connect before quotes are resubscribed.
                    if (finalSessionInfo.getAgent()) {
                        session.updateClientList(finalSessionInfo.getClients());
                        
                        final StatusResult clients = getClientInfoList();
                        final ArrayList<ClientStatus> dataClients = (ArrayList<ClientStatus>)clients.getPayload();
                        final Iterator<ClientStatus> clientIter = dataClients.iterator();
                        while(clientIter.hasNext()) {
                            ClientStatus c = clientIter.next();
                            // The null check on the agent code comes before equals, so clients
                            // without an agent code are skipped instead of failing.
                            if (c.getLoginStatus() == 1 && c.getAgentCode() != null && c.getAgentCode().equals(finalSessionInfo.getUserCode())) {
                                session.loadInstruments(ClientSession.DATE_FORMAT.format(finalAuthContext.getExpiryDate()), c.getClientCode());
                                session.loadProductData(c.getClientCode());
                            }
                        }
                        
                        session.connect();
                        
                    } else {
                        session.loadInstruments(ClientSession.DATE_FORMAT.format(finalAuthContext.getExpiryDate()), finalAuthContext.getName());
                        session.updateClientList(finalSessionInfo.getClients());
                        session.loadProductData(finalSessionInfo.getUserCode());
                        session.connect();
                    }
        
                    // Quotes resubscribe with the settings that switchAccount may just have
                    // replaced.
                    resubscribeQuotes();
                    return result;
                }
            }
            session.setConnectionErrorState(null);
        } catch (final RuntimeException e) {
            session.setConnectionErrorState(e);
            throw e;
        } catch (final Exception e) {
            session.setConnectionErrorState(e);
            throw e;
        } finally {
            // The session info is cleared on every exit, including the successful return, so it is
            // held only while this call runs.
            session.setSessionInfo(null);
        }
        return null;
    }
    
    /**
     * Updates stop first. Then the logout is sent, and the user id, branch id (-1) and auth
     * context are cleared before disconnecting. shutdown runs in the finally block even when the
     * logout request throws.
     */
    public StatusResult logout() throws PacketException {
        StatusResult result = null;
        try {
            result = new StatusResult();             

            session.stopUpdateThread();
            
            int returnValue = ClientRequests.logoutUser(session);
        
            session.setUserId("");
            session.setBranchId(-1);
            session.setAuthContext(null);
            session.disconnect();
        
            result.setStatus(returnValue);
            // The same reply code is described twice, once as the title and once as the string
            // payload.
            result.setTitle(ResponseMessages.describeSessionResult(returnValue));
            result.setDetail("String");
            result.setPayload(ResponseMessages.describeSessionResult(returnValue));
        } finally {  
            session.shutdown();
        }
        return result;
    }
    
    /**
     * Enables or disables the refresh.
     * @param refreshEnabled True to refresh, false to stop.
     */
    public void setRefreshEnabled(final boolean refreshEnabled) {
        // The connected flag is always set. Quotes are resubscribed only once the connection has
        // left the NotStarted state.
        session.setConnected(refreshEnabled);

        if(getConnectionState() == ConnectionState.NotStarted)
            return;
        
        resubscribeQuotes();
    }

    public void resetState() {
        // Only the session is stopped. The password flags and quote settings held here keep their
        // values.
        session.stopSession();
    }

    /**
     * Opens a general or DNT option order, depending on the option type.
     *
     * @param optionType 11 for a DNT option; 12, 8 or 2 for a general option.
     * @return Response; without payload for any other option type.
     * @throws ServiceException
     */
    public StatusResult openGenOptionOrder(Long orderId, int makerId, String planCode, boolean manual, int planStatus,
            int optionType, int structId, int setCount, int setType, Integer investId, BigDecimal amount,
            Timestamp expiry, int quantity, Timestamp settleTime, BigDecimal optionSet01, BigDecimal optionSet02,
            BigDecimal optionSet03, BigDecimal optionSet04, BigDecimal optionSet05, BigDecimal optionSet06,
            BigDecimal optionSet07, BigDecimal optionSet08, BigDecimal optionSet09, BigDecimal optionSet10,
            BigDecimal optionSet11, BigDecimal optionSet12, BigDecimal optionSet13, String actionType, String remarks,
            Integer renewable, int investSeq, int periodCount, BigDecimal payoutRate, Integer hiTriggerType,
            Integer loTriggerType, BigDecimal returnRate, Integer statusType, Integer returnRateType,
            BigDecimal extraValue01, BigDecimal extraValue02, BigDecimal extraValue03, BigDecimal extraValue04,
            BigDecimal extraValue05, BigDecimal extraValue06, BigDecimal extraValue07, long requestTime, int source)
            throws ServiceException {
        // The same gate guards other order and report methods. A profile of type 0 with
        // passwordChangeRequired, or any profile with passwordLocked, gets status -1 and the
        // change-password message, and no request is sent.
        final StatusResult result = new StatusResult();
        if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        try {
            final Table table = OptionOrders.openGeneralOptionOrder(session, orderId, makerId, planCode, manual,
                    planStatus, optionType, structId, setCount, setType, investId, amount, expiry, quantity, settleTime,
                    optionSet01, optionSet02, optionSet03, optionSet04, optionSet05, optionSet06, optionSet07,
                    optionSet08, optionSet09, optionSet10, optionSet11, optionSet12, optionSet13, actionType, remarks,
                    renewable, investSeq, periodCount, payoutRate, hiTriggerType, loTriggerType, returnRate,
                    statusType, returnRateType, extraValue01, extraValue02, extraValue03, extraValue04, extraValue05,
                    extraValue06, extraValue07, requestTime, source);
            // Only the first reply row is mapped, and which payload class it fills depends on
            // optionType.
            table.next();
            final Record record = table.getCurrent();
            Object payload;
            // Option type 11 copies each reply field into the DntOrderDetail setter that matches
            // its name.
            if (optionType == 11) {
                final DntOrderDetail dnt = new DntOrderDetail();
                payload = dnt;
                dnt.setReply(record.hasField("nReply") ? record.getInteger("nReply") : null);
                dnt.setMessage(record.hasField("sMessage") ? record.getString("sMessage") : null);
                dnt.setOrder(record.hasField("nOrder") ? record.getInteger("nOrder") : null);
                dnt.setClientCode(record.hasField("sClientCode") ? record.getString("sClientCode") : null);
                dnt.setBranchCode(record.hasField("nBranchCode") ? record.getInteger("nBranchCode") : null);
                dnt.setAgentCode(record.hasField("sAgentCode") ? record.getString("sAgentCode") : null);
                dnt.setRecordId(record.hasField("nID") ? record.getLong("nID") : null);
                dnt.setProcessed(record.hasField("dtProcessed") ? record.getTimestamp("dtProcessed") : null);
                dnt.setProcessedTrade(record.hasField("dtProcessedTrade") ? record.getTimestamp("dtProcessedTrade") : null);
                dnt.setMarketCode(record.hasField("nMarketCode") ? record.getInteger("nMarketCode") : null);
                dnt.setCommission(record.hasField("numCommission") ? record.getBigDecimal("numCommission") : null);
                dnt.setProductName(record.hasField("sProductName") ? record.getString("sProductName") : null);
                // The decimal count is read from nBigDecimal in this branch, while the general
                // branch reads nDecimal.
                dnt.setDecimal(record.hasField("nBigDecimal") ? record.getInteger("nBigDecimal") : null);
                dnt.setInvestmentAmount(record.hasField("numInvestmentAmount") ? record.getBigDecimal("numInvestmentAmount") : null);
                dnt.setStructId(record.hasField("nStructID") ? record.getInteger("nStructID") : null);
                dnt.setPeriodDuration(record.hasField("sPeriodDuration") ? record.getString("sPeriodDuration") : null);
                dnt.setInvestId(record.hasField("nInvestID") ? record.getInteger("nInvestID") : null);
                dnt.setInvestSeq(record.hasField("nInvestSeq") ? record.getInteger("nInvestSeq") : null);
                dnt.setOptionExpiry(record.hasField("dtOptionExpiry") ? record.getTimestamp("dtOptionExpiry") : null);
                dnt.setPayoutRate(record.hasField("numPayoutRate") ? record.getBigDecimal("numPayoutRate") : null);
                dnt.setPayout(record.hasField("numPayout") ? record.getBigDecimal("numPayout") : null);
                dnt.setHiTrigger(record.hasField("numHiTrigger") ? record.getBigDecimal("numHiTrigger") : null);
                dnt.setLoTrigger(record.hasField("numLoTrigger") ? record.getBigDecimal("numLoTrigger") : null);
                dnt.setOptionStatusType(record.hasField("nOptionStatusType") ? record.getInteger("nOptionStatusType") : null);
                dnt.setRenewable(record.hasField("nRenewable") ? record.getInteger("nRenewable") : null);
                dnt.setOptionType(record.hasField("nOptionType") ? record.getInteger("nOptionType") : null);
                dnt.setReturnRateDecimal(record.hasField("nReturnRateBigDecimal") ? record.getInteger("nReturnRateBigDecimal") : null);
                result.setDetail("DNTOptionOrderReply");
            } else {
                // For any type other than 11, 12, 8 and 2, the request has already been sent. The
                // result is returned with no status, detail or payload set here.
                if (optionType != 12 && optionType != 8 && optionType != 2) {
                    return result;
                }
                final OrderDetail detail = new OrderDetail();
                payload = detail;
                // The general branch reads the same reply fields into differently named
                // OrderDetail setters. For example, nReply goes to id, sMessage to symbol and
                // nOrder to rank. Only this branch also reads numStrikePrice, into stop price.
                detail.setId(record.hasField("nReply") ? record.getInteger("nReply") : null);
                detail.setSymbol(record.hasField("sMessage") ? record.getString("sMessage") : null);
                detail.setRank(record.hasField("nOrder") ? record.getInteger("nOrder") : null);
                detail.setReference(record.hasField("sClientCode") ? record.getString("sClientCode") : null);
                detail.setLevel(record.hasField("nBranchCode") ? record.getInteger("nBranchCode") : null);
                detail.setOwner(record.hasField("sAgentCode") ? record.getString("sAgentCode") : null);
                detail.setTimestamp(record.hasField("nID") ? record.getLong("nID") : null);
                detail.setUpdated(record.hasField("dtProcessed") ? record.getTimestamp("dtProcessed") : null);
                detail.setCreated(record.hasField("dtProcessedTrade") ? record.getTimestamp("dtProcessedTrade") : null);
                detail.setType(record.hasField("nMarketCode") ? record.getInteger("nMarketCode") : null);
                detail.setCommission(record.hasField("numCommission") ? record.getBigDecimal("numCommission") : null);
                detail.setCategory(record.hasField("sProductName") ? record.getString("sProductName") : null);
                detail.setPriority(record.hasField("nDecimal") ? record.getInteger("nDecimal") : null);
                detail.setAmount(record.hasField("numInvestmentAmount") ? record.getBigDecimal("numInvestmentAmount") : null);
                detail.setFlags(record.hasField("nStructID") ? record.getInteger("nStructID") : null);
                detail.setComment(record.hasField("sPeriodDuration") ? record.getString("sPeriodDuration") : null);
                detail.setQuantity(record.hasField("nInvestID") ? record.getInteger("nInvestID") : null);
                detail.setFilled(record.hasField("nInvestSeq") ? record.getInteger("nInvestSeq") : null);
                detail.setExpiry(record.hasField("dtOptionExpiry") ? record.getTimestamp("dtOptionExpiry") : null);
                detail.setAveragePrice(record.hasField("numPayoutRate") ? record.getBigDecimal("numPayoutRate") : null);
                detail.setLimitPrice(record.hasField("numPayout") ? record.getBigDecimal("numPayout") : null);
                detail.setState(record.hasField("nOptionStatusType") ? record.getInteger("nOptionStatusType") : null);
                detail.setSide(record.hasField("nOptionType") ? record.getInteger("nOptionType") : null);
                detail.setSequence(record.hasField("nReturnRateBigDecimal") ? record.getInteger("nReturnRateBigDecimal") : null);
                detail.setStopPrice(record.hasField("numStrikePrice") ? record.getBigDecimal("numStrikePrice") : null);
                result.setDetail("GenOptionOrderReply");
            }
            result.setPayload(payload);
            return result;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in open option order!", false, e);
        }
    }

    /**
     * Opens a market order.
     *
     * @param product Product name.
     * @return Response.
     * @throws ServiceException when the product is unknown or the request fails.
     */
    public StatusResult openMarketOrder(final String product, final BigDecimal amount, final int side,
            final String clientCode, final String remarks, final int orderType, final BigDecimal price,
            final BigDecimal stopLoss, final BigDecimal takeProfit, final int ctpMode, final int spMode,
            final int limitVariation) throws ServiceException {
        final StatusResult result = new StatusResult();
        // The product must be a known instrument, or a ServiceException is thrown before anything
        // is sent. The request carries the instrument's market code, not its name.
        final ForexProductInfo productInfo = session.getInstrument(product);
        if (productInfo == null) {
            throw new ServiceException("Product not found: " + product, false);
        }
        final int mktCode = productInfo.getMarketCode();
        try {
            // The helper's argument order differs from this method's parameters: limitVariation
            // follows price and comes before stopLoss and takeProfit, and remarks precedes
            // orderType.
            final Table table = OrderRequests.openMarketOrder(session, session.getUserId(), session.isAgent(),
                    clientCode, session.getBranchId(), mktCode, side, amount, price, limitVariation, stopLoss,
                    takeProfit, remarks, orderType, ctpMode, spMode);
            table.next();
            final Record record = table.getCurrent();
            // sMessage becomes the title. The payload holds its own copy through the guarded read
            // below.
            final String message = record.getString("sMessage");

            final OrderRequest payload = new OrderRequest();
            payload.setClientId(record.hasField("nResult") ? record.getInteger("nResult") : null);
            payload.setBranchId(record.hasField("nReply") ? record.getInteger("nReply") : null);
            payload.setSymbol(record.hasField("sMessage") ? record.getString("sMessage") : null);
            // nTicket is stored as the payload's duration and nLimitVariation as its quantity.
            // sSettleExecutions becomes the note, and numOrderPrice the price.
            payload.setDuration(record.hasField("nTicket") ? record.getInteger("nTicket") : null);
            payload.setQuantity(record.hasField("nLimitVariation") ? record.getInteger("nLimitVariation") : null);
            payload.setFilled(record.hasField("bManual") ? record.getBoolean("bManual") : null);
            payload.setOrderType(record.hasField("nOrder") ? record.getInteger("nOrder") : null);
            payload.setPrice(record.hasField("numOrderPrice") ? record.getBigDecimal("numOrderPrice") : null);
            payload.setNote(record.hasField("sSettleExecutions") ? record.getString("sSettleExecutions") : null);

            result.setStatus(record.getInteger("nReply"));
            result.setTitle(message);
            result.setDetail("MarketOrderReply");
            result.setPayload(payload);
            return result;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in open market order!", false, e);
        }
    }

    /**
     * Places an option order.
     *
     * @param optionPlanCode Option plan code.
     * @return Response.
     * @throws ServiceException
     */
    public StatusResult placeOptionOrder(final boolean manual, final String product,
        final int side, final int expiry, final BigDecimal amount, final BigDecimal strike,
        final int baseLimitFixedPct, final BigDecimal amount1,
        final BigDecimal amount2, final String optionPlanCode) throws ServiceException {
        StatusResult result = new StatusResult();
        try {
            // No user id, agent flag or branch id is passed explicitly here, unlike the market and
            // limit order methods.
            final Table table = OrderRequests.openOptionOrder(session, manual, product,
                side, expiry, amount, strike, baseLimitFixedPct, amount1, amount2,
                optionPlanCode);
            table.next();
            final Record record = table.getCurrent();

            // The reply fills an Instrument: result to position, message to name, ticket to rank,
            // manual flag to enabled, order to weight, and strike price and strike level to limit
            // and value.
            final Instrument payload = new Instrument();
            payload.setPosition(record.hasField("nResult")
                ? record.getInteger("nResult")
                : null);
            payload.setCount(record.hasField("nreply")
                ? record.getInteger("nReply")
                : null);
            payload.setName(record.hasField("sMessage")
                ? record.getString("sMessage")
                : null);
            payload.setRank(record.hasField("nTicket")
                ? record.getInteger("nTicket")
                : null);
            payload.setEnabled(record.hasField("bManual")
                ? record.getBoolean("bManual")
                : null);
            payload.setWeight(record.hasField("nOrder")
                ? record.getInteger("nOrder")
                : null);
            payload.setLimit(record.hasField("numStrikePrice")
                ? record.getBigDecimal("numStrikePrice")
                : null);
            payload.setValue(record.hasField("numStrikeLevel")
                ? record.getBigDecimal("numStrikeLevel")
                : null);

            result.setStatus(record.getInteger("nreply"));
            result.setTitle(record.getString("sMessage"));
            result.setDetail("OptionOrderReply");
            result.setPayload(payload);
            return result;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in open option order!", false, e);
        }
    }
    
    /**
     * Refreshes the account list from the server.
     *
     * @throws PacketException
     */
    public void refreshAccounts() throws PacketException {		
        // Every row of the cluster view is visited. Each row is read by index with
        // getRecord(rowNumber) rather than getCurrent.
        final Table table = ClientRequests.getUserClientClusterView(session);
        int rowNumber = 0;
        while (table.next()) {
            // rowNumber starts at 0 and increments once per successful next(), so it always names
            // the row that next() just moved to.
            final Record record = table.getRecord(rowNumber);
            final int branchCode = record.getInteger("nBranchCode");
            final String clientName = record.getString("sClientLoginID");
            record.getString("sClientCode");
            final String agentName = record.getString("sAgentLoginID");
            record.getString("sAgentCode");
            final String clientLoginMap = record.getString("sAccountType");
            final String serverName = record.getString("sServerName");
            final boolean selectedClient = record.getBoolean("bCurrent");
            // The account name is overwritten on every row, so after the loop the session holds
            // the last row's sLastAccountType.
            final String accountName = record.getString("sLastAccountType");            
            session.setAccountName(accountName);
            // Only rows flagged bCurrent set the session's client name and code. Here sAccountType
            // serves as the client name and sServerName as the code.
            if (selectedClient) {
                session.setClientName(clientLoginMap);
                session.setClientCode(serverName);
            }
            // Rows with a null or empty sAccountType are never registered.
            if (clientLoginMap != null && !clientLoginMap.equals("")) {
                // Create the account information only when it does not exist yet
                ClientSession.ClientInfo cInfo = (ClientSession.ClientInfo) session.getClientInfos().get(clientLoginMap);            
                ArrayList<String> clientPending = session.getPendingList();
                
                // An existing entry is left as it is, so a repeated refresh does not put the key
                // on the pending list again. A new entry is both registered and added to the
                // pending list.
                if (cInfo == null) {
                    cInfo = new ClientSession.ClientInfo(branchCode, agentName, clientName, serverName);
                    session.registerClientInfo(clientLoginMap, cInfo);
                    clientPending.add(clientLoginMap);
                }
            }
            
            rowNumber++;
        }
    }
    
    /**
     * Sets the account listener.
     *
     * @param listener An implementation of a TradeListener.
     */
    public void addAccountListener(final TradeListener listener) {
        // Makes the same call as addTradeListener; removeAccountListener undoes either.
        session.addListener(listener);
    }

    /**
     * Sets the quote listener.
     *
     * @param listener An implementation of a QuoteListener.
     */
    public void setQuoteListener(final SessionListener listener) {
        // Adds rather than replaces. It makes the same call as addQuoteListener, so calling it
        // twice registers two listeners.
        session.addQuoteListener(listener);
    }

    /**
     * Adds an event listener.
     *
     * @param listener An implementation of a SessionListener.
     */
    public void addEventListener(AppLogger listener) {
        // The listener is handed to the session through setLogger rather than added to a listener
        // list.
        session.setLogger(listener);
    }
    
    /**
     * Places a limit order.
     * @param buySell
     * @param prod_id product name
     * @param no_of_tickets quantity
     * @param runtime
     * @param slTrigVal
     * @param slTrigPrice SL trigger price
     * @param slPrice SL price
     * @param tpTrigPrice TP trigger price
     * @param tpPrice TP price
     * @return Response.
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult openLimitOrder(final String buySell, final String prod_id, final int no_of_tickets, final BigDecimal runtime,
            final int slTrigVal, final BigDecimal slTrigPrice, final BigDecimal slPrice, final BigDecimal tpTrigPrice, final BigDecimal tpPrice) 
            throws ServiceException, PacketException {
 
        StatusResult result = new StatusResult();
        
        // Get the market code of the selected product
        final int mktCode = session.getInstrument(prod_id).getMarketCode();

        // -1L in the limit-open id slot requests a new order; modifyLimitOpenOrder sends the
        // existing id there. No password gate runs first, unlike openLimitOrderFromOrder.
        final Table table =  LimitOrderRequests.setLimitOpenOrder(session, session.getUserId(), session.isAgent(), -1L, buySell, session.getBranchId(), 
                mktCode, no_of_tickets, runtime,
                slTrigVal, slTrigPrice, slPrice, tpTrigPrice, tpPrice);
                
        table.next();
        final Record record = table.getCurrent();
        
        final String message = record.getString("sMessage");  
        
        // The reply fills an AccountSummary: result to index, reply to size, message to label,
        // ticket to level and limit variation to total. openLimitOrderFromOrder and both modify
        // methods use the same mapping.
        AccountSummary c = new AccountSummary();
        c.setIndex(record.hasField("nResult") ? record.getInteger("nResult") : null);
        c.setSize(record.hasField("nReply") ? record.getInteger("nReply") : null);
        c.setLabel(record.hasField("sMessage") ? record.getString("sMessage") : null);
        c.setLevel(record.hasField("nTicket") ? record.getInteger("nTicket") : null);
        c.setTotal(record.hasField("nLimitVariation") ? record.getInteger("nLimitVariation") : null);
                        
        result.setStatus(record.getInteger("nReply"));
        result.setTitle(message);
        result.setDetail("LimitOrderReply");
        result.setPayload(c);
		
        return result;
    }

    /**
     * Places a limit settle order for an open order.
     * @param open
     * @param runtime
     * @param slTrigVal
     * @param slPrice
     * @param tpPrice
     * @return
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult openLimitOrderFromOrder(TradeRecord open, final BigDecimal runtime,
            final int slTrigVal, final BigDecimal slPrice,
            final BigDecimal tpPrice) throws ServiceException, PacketException {
        StatusResult result = new StatusResult();
        if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        // -1 in the limit-stop id slot asks for a new settle order on the open trade;
        // modifyLimitSettleOrder sends the existing limit-stop id there. The market code and side
        // come straight from the TradeRecord, with no instrument lookup.
        final Table table =  LimitOrderRequests.setLimitSettleOrder(session, session.getUserId(),
                session.isAgent(), open.getId(), -1, open.getClientCode(), session.getBranchId(), open.getMarketCode(),
                open.getSide2(), runtime, slTrigVal, slPrice, tpPrice);
        table.next();
        final Record record = table.getCurrent();
        final String message = record.getString("sMessage");
        AccountSummary summary = new AccountSummary();
        summary.setIndex(record.hasField("nResult") ? record.getInteger("nResult") : null);
        summary.setSize(record.hasField("nReply") ? record.getInteger("nReply") : null);
        summary.setLabel(record.hasField("sMessage") ? record.getString("sMessage") : null);
        summary.setLevel(record.hasField("nTicket") ? record.getInteger("nTicket") : null);
        summary.setTotal(record.hasField("nLimitVariation") ? record.getInteger("nLimitVariation") : null);
        result.setStatus(record.getInteger("nReply"));
        result.setTitle(message);
        result.setDetail("LimitOrderReply");
        result.setPayload(summary);
        return result;
    }
    
    /**
     * Settles a general option order.
     * @param prodId the product ID
     * @param open
     * @param isManualSettlement
     * @param limitPrice
     * @param settleAmount01
     * @param settleAmount02
     * @param settleAmount03
     * @param settleAmount04
     * @param settleAmount05
     * @param settleAmount06
     * @param settleAmount07
     * @param settleAmount08
     * @param settleAmount09
     * @return OrderDetail
     * @throws ServiceException I/O or message operation exception.
     */
    public StatusResult settleGenOptionOrder(int prodId, String open, final boolean isManualSettlement, long limitPrice, final BigDecimal settleAmount01, final BigDecimal settleAmount02, final BigDecimal settleAmount03, final BigDecimal settleAmount04, final BigDecimal settleAmount05, final BigDecimal settleAmount06, final BigDecimal settleAmount07, final BigDecimal settleAmount08, final BigDecimal settleAmount09) throws ServiceException {
        final StatusResult result = new StatusResult();
        if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        try {
            // Nine settle amounts and the manual flag are forwarded with the product id and the
            // open order reference string.
            final Table table =  OptionOrders.earlySettleGeneralOption(session, prodId, open, isManualSettlement, limitPrice, settleAmount01, settleAmount02, settleAmount03, settleAmount04, settleAmount05, settleAmount06, settleAmount07, settleAmount08, settleAmount09);
            table.next();
            final Record record = table.getCurrent();
            // The result's status and title always come from nReply and sMessage. The payload's
            // symbol can differ from the title when the reply is 1.
            result.setStatus(record.getInteger("nReply"));
            result.setTitle(record.getString("sMessage"));
            result.setDetail("GenOptionOrderReply");
            final OrderDetail payload = new OrderDetail();
            payload.setId(record.hasField("nReply") ? record.getInteger("nReply") : null);
            String message;
            // Reply 1 sets the rank from nOrder. When nOrder is absent, the rank is the ticket
            // negated, so ticket 57 gives rank -57 and the message Processing. Any rank below zero
            // reads Processing, and other ranks read Success.
            if (payload.getId().intValue() == 1) {
                // Without an order number the negated ticket marks a request still in processing
                payload.setRank(record.hasField("nOrder") ? record.getInteger("nOrder") : Integer.valueOf(record.getInteger("nTicket").intValue() * -1));
                message = payload.getRank() != null && payload.getRank().intValue() < 0 ? "Processing" : "Success";
            } else {
                // For any other reply the payload keeps the server message, or null when sMessage
                // is absent.
                message = record.hasField("sMessage") ? record.getString("sMessage") : null;
            }
            payload.setSymbol(message);
            result.setPayload(payload);
            return result;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in settle gen option order!", false, e);
        }
    }

    /**
     * Resubscribes the quotes.
     */
    public void resubscribeQuotes() {
        // The arguments go in the order ints, extras, names, which differs from the order of the
        // fields' declarations.
        session.resubscribeQuotes(settleInts, settleExtras, settleNames);
    }
    
    /**
     * Verifies an OTP code.
     * @param fxlogin login id
     * @param optPwd user password
     * @param keyCode OTP code
     * @return
     * @throws ServiceException, PacketException  
     */
    public StatusResult verifyOtp(final String fxlogin, final String optPwd, final String keyCode)
        throws ServiceException, PacketException {
        
        StatusResult result = new StatusResult();
        
        // Only status and title are set; detail and payload keep the StatusResult defaults. The
        // status comes from nResult, not from nReply as in the order methods.
        Table table = ClientRequests.verifyOtp(session, fxlogin, optPwd, keyCode);
        table.next();
        final Record record = table.getCurrent();        
        String messageStatus = record.getString("sMessage");
        
        result.setStatus(record.getInteger("nResult"));            
        result.setTitle(messageStatus);
        return result;
    }
    
	public StatusResult activateClient(final String clientCode, final String clientLogin)
        throws RetryableException, ServiceException, UserException, PacketException {
        
        StatusResult result = new StatusResult();
        
        // The session's user id and branch id go with the client code and login.
        final int resultStatus = ClientRequests.loginClient(session, session.getUserId(), clientCode, session.getBranchId(), clientLogin);
    
        // On reply 1 the client's instruments load with the auth context's expiry date, then its
        // product data, and then authenticateUser(false) runs. Any other reply only fills the
        // result.
        if (resultStatus == 1) {
            session.loadInstruments(ClientSession.DATE_FORMAT.format(session.getAuthContext().getExpiryDate()), clientCode);
            session.loadProductData(clientCode);
            session.authenticateUser(false);
        }	
        result.setStatus(resultStatus);            
        // The reply is described by describeAccountStatus, while deactivateClient uses
        // describeActivation for its own reply.
        String msg = ResponseMessages.describeAccountStatus(resultStatus);        
        result.setTitle(msg);            
        result.setDetail("String");
        result.setPayload(msg);
        
        return result;
    }
    
    /**
	 * Adds a connection listener.
	 *
	 * @param listener An implementation of a ConnectionListener.
	 */
    public void addConnectionListener(final com.zalrilio.session.SessionListener listener) {
        // The listener goes into the connection state's own listener collection, separate from the
        // trade and quote listeners kept by the session.
        session.getConnectionState().getListeners().addListener(listener);
	}
        
    /**
     * Adds a specified listener to the collection of trade listeners.
     *
     * @param listener An implementation of a TradeListener.
     */
    public void addTradeListener(final TradeListener listener) {
        // Shares the collection with addAccountListener.
        session.addListener(listener);
    }
            
    /**
     * Adds a quote listener.
     *
     * @param listener An implementation of a QuoteListener.
     */
    public void addQuoteListener(SessionListener listener) {
        session.addQuoteListener(listener);
    }

    public void removeAccountListener(final TradeListener listener) {
        // Removes from the collection that addAccountListener and addTradeListener add to.
        session.removeListener(listener);
    }

    public void removeStatusListener(SessionListener listener) {
        // Removes from the quote listeners that setQuoteListener and addQuoteListener add to.
        session.removeQuoteListener(listener);
    }

    /**
     * Sends a new limit order for an open limit order.
     * @param o open order details
     * @param runtime
     * @param slTrigVal
     * @param slTrigPrice
     * @param slPrice SL price
     * @param tpTrigPrice
     * @param tpPrice TP price
     * @return Response.
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult modifyLimitOpenOrder(final LimitOpenOrder o, final BigDecimal runtime,
            final int slTrigVal, final BigDecimal slTrigPrice, final BigDecimal slPrice,
            final BigDecimal tpTrigPrice, final BigDecimal tpPrice) throws ServiceException, PacketException {
        // No password gate runs here, unlike openLimitOrderFromOrder, so the request is sent at
        // once.
        StatusResult result = new StatusResult();
        
        // The same request as openLimitOrder, with the order's existing limit-open id, client
        // code, market code and side taken from o.
        final Table table = LimitOrderRequests.setLimitOpenOrder(session, session.getUserId(), session.isAgent(), o.getLimitOpenId(), o.getClientCode(), session.getBranchId(), o.getMarketCode(), o.getSide(), runtime, slTrigVal, slTrigPrice, slPrice,
                tpTrigPrice, tpPrice);
        
        table.next();
        final Record record = table.getCurrent();
        
        final String message = record.getString("sMessage");  
        
        AccountSummary c = new AccountSummary();
        c.setIndex(record.hasField("nResult") ? record.getInteger("nResult") : null);
        c.setSize(record.hasField("nReply") ? record.getInteger("nReply") : null);
        c.setLabel(record.hasField("sMessage") ? record.getString("sMessage") : null);
        c.setLevel(record.hasField("nTicket") ? record.getInteger("nTicket") : null);
        c.setTotal(record.hasField("nLimitVariation") ? record.getInteger("nLimitVariation") : null);
                        
        result.setStatus(record.getInteger("nReply"));
        result.setTitle(message);
        result.setDetail("LimitOrderReply");
        result.setPayload(c);
		
        return result;
    }

    /**
     * Sends a new limit settle order for an existing limit settle order.
     * @param c
     * @param runtime
     * @param slTrigVal
     * @param slPrice
     * @param tpPrice
     * @return
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult modifyLimitSettleOrder(LimitSettleOrder c, final BigDecimal runtime, 
           final int slTrigVal, final BigDecimal slPrice,
           final BigDecimal tpPrice) throws ServiceException, PacketException {
        
        StatusResult result = new StatusResult();

	    // The market code is looked up from the order's product name in the session instruments,
	    // whereas openLimitOrderFromOrder takes it from the TradeRecord.
	    final int mktCode = session.getInstrument(c.getProductName()).getMarketCode();

        // The order id and the existing limit-stop id together identify the settle order being
        // replaced. The side is the order's open side.
        final Table table =  LimitOrderRequests.setLimitSettleOrder(session, session.getUserId(), session.isAgent(), c.getOrderId(), c.getLimitStopId(), c.getClientCode(), session.getBranchId(), mktCode, c.getOpenSide(), runtime, slTrigVal, slPrice,
                tpPrice);
        
        table.next();
        final Record record = table.getCurrent();
        
        final String message = record.getString("sMessage");  
        
        AccountSummary data = new AccountSummary();
        data.setIndex(record.hasField("nResult") ? record.getInteger("nResult") : null);
        data.setSize(record.hasField("nReply") ? record.getInteger("nReply") : null);
        data.setLabel(record.hasField("sMessage") ? record.getString("sMessage") : null);
        data.setLevel(record.hasField("nTicket") ? record.getInteger("nTicket") : null);
        data.setTotal(record.hasField("nLimitVariation") ? record.getInteger("nLimitVariation") : null);
                        
        result.setStatus(record.getInteger("nReply"));
        result.setTitle(message);
        result.setDetail("LimitOrderReply");
        result.setPayload(data);
		
        return result;
    }

    /**
     * Retrieves the status of a limit open order.
     * @param o the limit open order details
     * @return Response.
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult cancelLimitOpenOrder(final LimitOpenOrder o) throws ServiceException, PacketException {
        StatusResult result = new StatusResult();
        
        // The cancel helper returns a plain status code. It is described by OrderStatusMessages
        // rather than ResponseMessages, and the title and payload carry the same text.
        final int resultRef = LimitOrderRequests.cancelLimitOpenOrder(session, session.getUserId(), session.isAgent(), o.getLimitOpenId(), o.getClientCode(), session.getBranchId());		                       
        String msg = OrderStatusMessages.describeOrderStatus(resultRef);        
        result.setStatus(resultRef);            
        result.setTitle(msg);            
        result.setDetail("String");
        result.setPayload(msg);
        return result;
    }

    /**
     * Retrieves the status of a limit settle order.
     * @param o the limit settle order details
     * @return Response.
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult cancelLimitSettleOrder(final LimitSettleOrder o) throws ServiceException, PacketException {
        StatusResult result = new StatusResult();
        
        // The settle order is identified by order id plus limit-stop id, the same pair
        // modifyLimitSettleOrder sends.
        final int resultRef = LimitOrderRequests.cancelLimitSettleOrder(session, session.getUserId(), session.isAgent(), o.getOrderId(), o.getLimitStopId(), o.getClientCode(), session.getBranchId());	                       
        String msg = OrderStatusMessages.describeOrderStatus(resultRef);        
        result.setStatus(resultRef);            
        result.setTitle(msg);            
        result.setDetail("String");
        result.setPayload(msg);
        
        return result;
    }

    /**
     * @param assetRecord
     * @param assetOpenLevel
     * @return 1 == success.
     * @throws ServiceException
     * @throws PacketException
     */
    public StatusResult changePassword(final String assetRecord, final String assetOpenLevel)
    throws ServiceException, PacketException {
        
        StatusResult result = new StatusResult();
        
        // Both strings are sent along with the session's user id and agent flag, and the returned
        // code alone decides the result.
        final int resultRef = ClientRequests.setUserPassword(session, session.getUserId(), session.isAgent(), assetRecord, assetOpenLevel);
    
        result.setStatus(resultRef);
        result.setTitle(ResponseMessages.describeTransactionResult(resultRef));        
        result.setDetail("String");
        result.setPayload(ResponseMessages.describeTransactionResult(resultRef));
        
        // Only reply 1 clears passwordLocked. passwordChangeRequired stays set until
        // changeServicePassword reports 1.
        if (result.getStatus() == 1) {
            passwordLocked = false;              
        }
        
        return result;
    }
    
    /**
     * @param recordID
     * @param clientCode
     * @return 1 == success.
     * @throws ServiceException
     * @throws PacketException
     */
    public StatusResult changeServicePassword(final String recordID, final String clientCode)
    throws ServiceException, PacketException {
        
        StatusResult result = new StatusResult();        
        // Sends the session's user id with the two arguments. Unlike changePassword, no agent flag
        // is passed.
        final int ret = ClientRequests.setUserAgentPassword(session, session.getUserId(), recordID, clientCode);    
        result.setStatus(ret);
        // Described with describeSessionResult, whereas changePassword uses
        // describeTransactionResult.
        result.setTitle(ResponseMessages.describeSessionResult(ret));        
        result.setDetail("String");
        result.setPayload(ResponseMessages.describeSessionResult(ret));
        
        // Only reply 1 clears passwordChangeRequired; passwordLocked is left for changePassword.
        if (result.getStatus() == 1) {
            passwordChangeRequired = false;              
        }
        
        return result;
    }  
    
    /**
     * Switches to the last used account when it differs from the current one.
     * @return false when the switch login was rejected, else true.
     * @throws ServiceException, IOException
     */
    public boolean switchAccount() throws ServiceException, IOException, RetryableException {		

        // No switch is attempted unless both names are set and differ. Otherwise the method
        // returns true without touching the session.
        String tmpClientName = session.getClientName();
        String tmpAccountName = session.getAccountName();                
        if (tmpClientName != null && tmpAccountName != null && !tmpClientName.equals(tmpAccountName)) {
            // Account switching
            try {
                // Both names must be keys in the raw client info map, which refreshAccounts fills
                // for every non-empty account type.
                HashMap clientInfoMap = session.getClientInfos();
                String textMap = ((ClientSession.ClientInfo)clientInfoMap.get(tmpClientName)).getLabel();				
                String accountMap = ((ClientSession.ClientInfo)clientInfoMap.get(tmpAccountName)).getLabel();
    
                // A different label means a different server group. In that case connections
                // close, the group's settings replace the server config and the quote settings,
                // and the session restarts before the switch login.
                if (!textMap.equals(accountMap)) {
                    // Close the existing connections
                    session.closeConnection();
                
                    ClientSession.ClientConfig settings = (ClientSession.ClientConfig) session.getSettingsMap().get(accountMap);
                    String[] servers = settings.getSymbols();
                    int[] ports = settings.getProductIds();
                    int[] makers = settings.getBranchIds();
                    boolean[] secure = settings.getActiveFlags();
                    String[] tmpSettleNames = settings.getDescriptions();
                    int[] tmpSettleInts = settings.getLevels();
                    int[] tmpSettleExtras = settings.getRanks();
                    settleNames = tmpSettleNames;
                    settleInts = tmpSettleInts;
                    settleExtras = tmpSettleExtras;
    	            // Set new server settings
                    session.applyServerConfig(servers, ports, makers, secure);
                    session.restart();
                }

                // As in login, agents log in to the account by its code and clients by its name.
                boolean isAgent = session.authContext.getActive();
                ClientSession.ClientInfo accountInfo = (ClientSession.ClientInfo) session.getClientInfos().get(tmpAccountName);
                String userName = isAgent ? accountInfo.code : accountInfo.name;				
                LoginSession sessionInfo = ClientRequests.loginUserByAutoSwitch(session, session.getUserId(), userName, session.authContext.getActive(), tmpClientName, 6);
                if (sessionInfo != null) {
                    final LoginInfo authContext = new LoginInfo(sessionInfo);
                    // Any status other than 1 or 2 returns false before the session is changed.
                    // loginWithPassword then returns null.
                    if (sessionInfo.getLoginStatus() != 1 && sessionInfo.getLoginStatus() != 2) {
                        return false;
                    }
                    session.setAuthContext(authContext);
                    session.setSessionInfo(sessionInfo);
                    session.setUserId(sessionInfo.getSessionId());
                    session.setBranchId(sessionInfo.getBranchCode());
                    // Server settings are resolved through CurrencyTable.fromCode here, where
                    // login uses setServerSettingsByName.
                    session.setServerSettings(CurrencyTable.fromCode(sessionInfo.getCurrency()));
                    // Security settings refresh for the new branch, with the role string Agent or
                    // Client taken from the auth context's active flag.
                    TradeQueries.refreshSecuritySetting(session, session.getBranchId(), session.authContext.getActive().booleanValue() ? "Agent" : "Client" );

                    refreshAccounts();

                    return true;
                } 
            } catch (final PacketException e1) {
                // Only PacketException is wrapped; the other declared exceptions pass through
                // unwrapped.
                throw new ServiceException("Error when switching account", false, e1);
            }		
        }
        // Reached both when no switch is needed and when the switch login returns null session
        // info. In both cases the caller carries on as if nothing changed.
        return true;
    }
    
    /**
     * Settles an open order at market.
     * 
     * @param applicantOrder The order to settle [TradeRecord].
     * @param amount1 The first amount.
     * @param amount2 The second amount.
     * @param profitGroupId
     * @param ctpMode The CTP mode.
     * @param spMode The SP mode.
     * @return Response.
     * @throws ServiceException
     * @throws PacketException
     */
    public StatusResult settleOpenOrder(final TradeRecord applicantOrder, final BigDecimal amount1,
        final BigDecimal amount2, final String profitGroupId, final int ctpMode,
        final int spMode) throws ServiceException, PacketException {

        final StatusResult result = new StatusResult();
        if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        // Settles at market using the TradeRecord's id, client code, market code and side. The
        // false and the two nulls fill helper slots this method does not expose.
        final Table table = OrderRequests.settleMarketOrder(session,
            session.getUserId(), session.isAgent(), applicantOrder.getId(),
            applicantOrder.getClientCode(), session.getBranchId(),
            applicantOrder.getMarketCode(), applicantOrder.getSide2(), amount1, amount2,
            false, null, null, profitGroupId, ctpMode, spMode);
        table.next();
        final Record record = table.getCurrent();
        final String message = record.getString("sMessage");

        final OrderRequest payload = new OrderRequest();
        // The mapping matches openMarketOrder except that numSettlePrice goes to stop price, and
        // no order price or note is read.
        payload.setClientId(record.hasField("nResult")
            ? record.getInteger("nResult")
            : null);
        payload.setBranchId(record.hasField("nReply")
            ? record.getInteger("nReply")
            : null);
        payload.setSymbol(record.hasField("sMessage")
            ? record.getString("sMessage")
            : null);
        payload.setDuration(record.hasField("nTicket")
            ? record.getInteger("nTicket")
            : null);
        payload.setQuantity(record.hasField("nLimitVariation")
            ? record.getInteger("nLimitVariation")
            : null);
        payload.setFilled(record.hasField("bManual")
            ? record.getBoolean("bManual")
            : null);
        payload.setOrderType(record.hasField("nOrder")
            ? record.getInteger("nOrder")
            : null);
        payload.setStopPrice(record.hasField("numSettlePrice")
            ? record.getBigDecimal("numSettlePrice")
            : null);

        result.setStatus(record.getInteger("nReply"));
        result.setTitle(message);
        result.setDetail("MarketOrderReply");
        result.setPayload(payload);
        return result;
    }
    
    /**
     * Synchronous reconnect.
     *
     * @throws RetryableException
     */
    public void reconnect() throws RetryableException {
        try {
            // A failed restart is recorded as the connection error state and then rethrown. A
            // successful restart leaves any earlier error state as it was.
            session.restart();
        } catch (final RetryableException re) {
            session.setConnectionErrorState(re);
            throw re;
        }
    }
    
    /**
	 * Deactivates a client.
	 * @param fxlogin Login name.
	 * @throws ServiceException
	 * @throws PacketException
	 */
	public StatusResult deactivateClient(final String fxlogin) throws ServiceException, PacketException {
        
        StatusResult result = new StatusResult();
        
        // The session's user id and branch id go with the login being deactivated.
        final int resultStatus = ClientRequests.logoutClient(session, session.getUserId(), fxlogin, session.getBranchId());
        
        // If the deactivation succeeded, remove the data associated with the client account.
        if (resultStatus == 1) {
            session.removeInstrumentList(fxlogin);
            session.removeOutstandingOrders(fxlogin);
            session.removeDailySettlements(fxlogin);
        }

        result.setStatus(resultStatus);
        // The reply is described with describeActivation and used as both title and payload.
        result.setTitle(ResponseMessages.describeActivation(resultStatus));            
        result.setDetail("String");
        result.setPayload(ResponseMessages.describeActivation(resultStatus));
        
        return result;
	}

    public ConnectionState getConnectionState() {
        // Reads the current state from the session's connection state holder. setRefreshEnabled
        // compares this value with NotStarted.
        return session.getConnectionState().getState();
    }
    
	/**
	 * Gets the back date account balance.
	 * @param fxlogin Login name.
	 * @throws ServiceException
	 * @throws PacketException
	 */
	public StatusResult getAccountBalance(final String fxlogin, final String tgtDate) throws ServiceException, PacketException {
        
        StatusResult result = new StatusResult();
        
        // The session's branch id and the target date string go with the login. The balance object
        // is passed through as the payload, and status is 1 whenever the call returns.
        final AccountBalance resultStatus = ClientRequests.getAccountBalance(session, fxlogin, session.getBranchId(), tgtDate);
        
        result.setStatus(1);
        result.setTitle("Success");            
        result.setDetail("FXClientAccountBackDate");
        result.setPayload(resultStatus);
        
        return result;
    }
    
    /**
     * Gets product codes.
     * @return ArrayList<String>
     */
    public ArrayList<String> getProductCodes() {
        // Delegates to the session. login reads the same getter when it builds the agent's
        // semicolon-joined code string.
        return session.getProductCodes();
    }

    /**
     * Gets the client info list.
     * @return ArrayList<FXClientInfo>
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult getClientInfoList() throws ServiceException, PacketException {
        // Fetches the agent's clients with effective margin for the session user, and calls
        // refreshAepammList before the rows are read.
        final Table table = ClientRequests.getClientListWithEffectiveMarginByAgent(session, session.getUserId());
        
        session.refreshAepammList();
            
        // Each row becomes one ClientStatus. login and loginWithPassword cast this payload back to
        // ArrayList<ClientStatus>.
        final ArrayList<ClientStatus> clients = new ArrayList<>(table.size());
        while (table.next()) {
            final Record record = table.getCurrent();
            
            final ClientStatus node = new ClientStatus(record);
            clients.add(node);
        }
            
        StatusResult result = new StatusResult();
        result.setStatus(1);
        result.setTitle("Success");            
        result.setDetail("ArrayList<FXClientInfo>");
        result.setPayload(clients);
        
        return result;
    }
    
    /**
     * Gets consolidate historical order by time span.
     * @param dtFrom Start date.
     * @param dtTo End date.
     * @return ArrayList<FXOrderConsolidateHistorical>
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult getConsolidateHistoricalOrders(final Date dtFrom, final Date dtTo) throws ServiceException, PacketException {
        StatusResult result = new StatusResult();
        if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        // Rows become OrderRecord objects, as in getConsolidateSettleOrders. The outstanding and
        // current consolidate queries build TradeRecord objects instead.
        final Table table = ConsolidateOrderRequests.getConsolidateHistoricalOrder(session, dtFrom, dtTo);
        
        final ArrayList<OrderRecord> orders = new ArrayList<>(table.size());
        while (table.next()) {
            final Record record = table.getCurrent();
            final OrderRecord o = new OrderRecord(record);
            orders.add(o);
        }
            
        result.setStatus(1);
        result.setTitle("Success");            
        result.setDetail("ArrayList<FXOrderConsolidateHistorical>");
        result.setPayload(orders);
        
        return result;        
    }

    /**
     * Gets consolidate settle orders for a client.
     * @param fxlogin Login name.
     * @param dtExpiry
     * @return ArrayList<FXOrderConsolidateHistorical>
     * @throws PacketException 
     */
    public StatusResult getConsolidateSettleOrders(final String fxlogin, final Date dtExpiry) throws PacketException {
    	final StatusResult result = new StatusResult();
    	if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        // Scoped to one client login and the session branch, with dtExpiry passed through
        // unchanged.
        final Table table =  ClientRequests.getAccountStatementConsolidateSettleOrder(session, fxlogin, session.getBranchId(), dtExpiry);
        
        final ArrayList<OrderRecord> orders = new ArrayList<>(table.size());
        while (table.next()) {
            final Record record = table.getCurrent();
            final OrderRecord o = new OrderRecord(record);
            orders.add(o);
        }
            
        result.setStatus(1);
        result.setTitle("Success");            
        result.setDetail("ArrayList<FXOrderConsolidateHistorical>");
        result.setPayload(orders);
        
        return result;
    }

    /**
     * Gets consolidate outstanding orders for a client.
     * @param fxlogin Login name.
     * @param dtExpiry
     * @return ArrayList<FXOrderConsolidate>
     * @throws PacketException 
     */
    public StatusResult getConsolidateOutstandingOrders(final String fxlogin, final Date dtExpiry) throws  PacketException {
        final StatusResult result = new StatusResult();
        if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        // Scoped like getConsolidateSettleOrders, but each row becomes a TradeRecord.
        final Table table =  ClientRequests.getAccountConsolidateOutstandingOrder(session, fxlogin, session.getBranchId(), dtExpiry);
        
        final ArrayList<TradeRecord> orders = new ArrayList<>(table.size());
        while (table.next()) {
            final Record record = table.getCurrent();
            final TradeRecord o = new TradeRecord(record);
            orders.add(o);
        }
            
        result.setStatus(1);
        result.setTitle("Success");            
        result.setDetail("ArrayList<FXOrderConsolidate>");
        result.setPayload(orders);
        
        return result;
        
    }

    /**
     * Gets consolidate orders.
     * @return ArrayList<FXOrderConsolidate>
     * @throws ServiceException
     * @throws PacketException 
     */
    public StatusResult getConsolidateOrders() throws ServiceException, PacketException {
        StatusResult result = new StatusResult();
        if ((session.getClientProfile().getType().intValue() == 0 && passwordChangeRequired) || passwordLocked) {
            result.setStatus(-1);
            result.setTitle("Please Change Password First");
            result.setDetail("String");
            result.setPayload("Please Change Password First");
            return result;
        }
        // Takes no filter beyond the session itself, and each row becomes a TradeRecord.
        final Table table = ConsolidateOrderRequests.getConsolidateOrder(session);
        
        final ArrayList<TradeRecord> orders = new ArrayList<>(table.size());
        while (table.next()) {
            final Record record = table.getCurrent();
            final TradeRecord o = new TradeRecord(record);
            orders.add(o);
        }
            
        result.setStatus(1);
        result.setTitle("Success");            
        result.setDetail("ArrayList<FXOrderConsolidate>");
        result.setPayload(orders);
        
        return result;
    }

    /**
     * Gets the client session.
     * @return Client session
     */
    public ClientSession getSession() {
        // Callers get the same session object this class uses, so any state they change through it
        // is seen by every method here.
        return session;
    }
        
    /**
     * Gets quote map
     * @return
     */
	public HashMap<String, QuoteRecord> getQuoteMap() {
        // Delegates to the session's quote map.
        return session.getQuoteMap();
    }
       
    /**
     * Gets the DNT plan structure list.
     * @param isMaker
     * @return
     * @throws ServiceException 
     */
    public StatusResult getOptionDntPlan(final int isMaker) throws ServiceException {
        try {
            // isMaker is passed as an int, and each row becomes one StructInfo in table order.
            final Table table = OptionOrders.getGenOptionDntPlan(session, isMaker);
            final StatusResult reply = new StatusResult();
            final ArrayList<StructInfo> genOptionPlans = new ArrayList<>(table.size());
            while (table.next()) {
                genOptionPlans.add(new StructInfo(table.getCurrent()));
            }
            reply.setStatus(1);
            reply.setTitle("Success");
            reply.setDetail("ArrayList<FXGenOptionPRIStructure>");
            reply.setPayload(genOptionPlans);
            return reply;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in get option DNT plan!", false, e);
        }
    } 

    /**
     * Gets the DNT plan return rate.
     * @param structID
     * @return
     * @throws ServiceException 
     */
    public StatusResult getOptionDntReturnRate(final Integer structID) throws ServiceException {
        try {
            // structID is passed through as is, even when null, and each row becomes one
            // ReturnPlan in table order.
            final Table table = OptionOrders.getGenOptionDntReturnRate(session, structID);
            final StatusResult reply = new StatusResult();
            final ArrayList<ReturnPlan> genOptionRate = new ArrayList<>(table.size());
            while (table.next()) {
                genOptionRate.add(new ReturnPlan(table.getCurrent()));
            }
            reply.setStatus(1);
            reply.setTitle("Success");
            reply.setDetail("ArrayList<FXGenOptionPRIPlanReturnRate>");
            reply.setPayload(genOptionRate);
            return reply;
        } catch (final PacketException e) {
            throw new ServiceException("Message exception in get option DNT plan return rate!", false, e);
        }
    }
}
