/*
 * Wraps one TradeClient and exposes a client application's trading operations: logins and
 * sessions, order placement, amendment, cancellation and settlement, account and history queries,
 * listener registration and announcement URLs. Nearly every method passes its arguments straight
 * to one TradeClient method, sometimes converting OrderSide, PriceType or TimeInForce to their
 * getValue() codes or adding fixed values. The order methods built on openGenOptionOrder differ in
 * which of its 47 positional arguments they fill and which fixed number they put in the sixth
 * position. Beyond delegation, the batch methods loop over arrays, getBatchId and requestBatchId
 * query TradeQueries for a batch ID and fold failures into -1, and the announcement methods build
 * URLs from the first announcement host and the current session.
 */
package com.zalrilio.client;

import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade2.TimeInForce;
import com.zalrilio.trade.listener.AppLogger;
import com.zalrilio.trade.listener.TradeListener;
import com.zalrilio.packet.PacketException;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.session.SessionListener;
import com.zalrilio.trade.LimitOpenOrder;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.ResultSetWrapper;
import com.zalrilio.trade.TradeRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TradeFacade {
    /**
     * The TradeClient every facade method delegates to, created in the constructor and not
     * reassigned in this class; the facade holds no other state.
     */
    TradeClient core;

    /**
     * The eight arrays go to TradeClient unchanged and in the same order; no length or null check
     * is made here.
     */
    public TradeFacade(String[] serverAddresses, int[] serverPorts, int[] serverIds, boolean[] secureFlags,
                       String[] settleNames, int[] settleTypes, int[] settleIds, String[] clientCodes) {
        core = new TradeClient(serverAddresses, serverPorts, serverIds, secureFlags, settleNames, settleTypes, settleIds, clientCodes);
    }

    /**
     * Asks TradeQueries for a market order batch ID and returns it, or -1 on the failures handled
     * below. dRatioAry must have at least as many entries as strAryTraderList, since both are read
     * at the same index. A RetryableException from the query is rethrown as an IOException.
     */
    private int requestBatchId(ArrayList msgArray, BigDecimal dTotalAmount, int intTotal, ClientSession clientSession, String[] strAryTraderList,
                               BigDecimal[] dRatioAry, int intLRUServerNum) throws IOException {
        TradeQueries miscellaneousWorker = new TradeQueries();
        // Trader IDs and ratios are sent as ';'-delimited lists
        String strTraderList = ";";
        String strRatioList = ";";
        // Each entry is followed by ';' after the leading one, so traders {"A","B"} with ratios
        // {1.5, 2} give ";A;B;" and ";1.5;2;"; an empty trader array leaves both strings as ";".
        for (int i = 0; i < strAryTraderList.length; i++) {
            strTraderList = strTraderList.concat(strAryTraderList[i]).concat(";");
            strRatioList = strRatioList.concat("" + dRatioAry[i]).concat(";");
        }

        ResultSetWrapper rsw = null;
        int batchID = -1;
        try {
            // User and branch IDs come from clientSession, which is also passed whole; intTotal,
            // dTotalAmount, intLRUServerNum and the two lists are passed unchanged.
            rsw = miscellaneousWorker.getMarketOrderBatch(clientSession.getUserId(), clientSession.getBranchId(),
                    intLRUServerNum, intTotal, dTotalAmount, strTraderList, strRatioList, clientSession);

            // A null result is printed to stdout and mapped to -1 rather than an exception, so
            // callers see it the same as a missing batch ID.
            if (rsw == null) {
                System.out.println("throw new FXConnectionException() in sendMarketOrderBatchGet");
                return -1;
            }
        } catch (RetryableException e) {
            System.out.println("FXConnectionException in sendMarketOrderBatchGet - miscellaneousWorker.getMarketOrderBatch");
            throw new IOException();
        } catch (Exception e) {
            System.out.println("Exception in sendMarketOrderBatchGet - miscellaneousWorker.getMarketOrderBatch");
            return batchID;
        }
        // Only the first row is read; an empty result leaves batchID at -1.
        if (rsw.next()) {
            try {
                // The value goes through toString() and Integer.parseInt, so a field holding 42 or
                // "42" gives 42, while a null value or non-numeric text is caught below and leaves
                // -1.
                batchID = Integer.parseInt(rsw.getValue("nBatchID").toString());
            } catch (Exception e) {
                System.out.println("Exception in sendMarketOrderBatchGet - Field nBatchID does not exists");
            }
        }
        return batchID;
    }

    /**
     * Read-only plan queries: each returns the StatusResult from the matching TradeClient option
     * call unchanged and lets ServiceException propagate.
     */
    public StatusResult getTradeRecord(int nPlanID) throws ServiceException {
        return core.getOptionDntReturnRate(nPlanID);
    }

    public StatusResult getOrderRecords(int tradeId, int planId, String optStatus) throws ServiceException {
        return core.getOptionPlanList(tradeId, planId, optStatus);
    }

    public StatusResult getOrdersByRange(Integer nSettleDate, Integer nType, int nStatusID, int dtStartDate, int dtEndDate) throws ServiceException {
        return core.getOptionPlanReturnRate(nSettleDate, nType, nStatusID, dtStartDate, dtEndDate);
    }

    public StatusResult placeDetailedOrder(int nPlanID,
                                           int nOptionID,
                                           int nPlanType,
                                           int nTotal,
                                           int nRatio,
                                           Date tsDueTime,
                                           BigDecimal dTotalAmount,
                                           BigDecimal dRatio,
                                           BigDecimal dRatioEx,
                                           BigDecimal dTotalAmountEx,
                                           BigDecimal dPriceMACD_s,
                                           BigDecimal dPriceMACD_l,
                                           BigDecimal dPriceSTO_k,
                                           int nTimePeriod,
                                           String sPara,
                                           int nAutoSettleMode,
                                           boolean bAutoReOpen) throws ServiceException {
        // All seventeen values go to core.getOptionPrice in declaration order; nothing is built or
        // checked here.
        return core.getOptionPrice(nPlanID, nOptionID, nPlanType, nTotal, nRatio, tsDueTime, dTotalAmount, dRatio, dRatioEx, dTotalAmountEx, dPriceMACD_s, dPriceMACD_l, dPriceSTO_k, nTimePeriod, sPara, nAutoSettleMode, bAutoReOpen);
    }

    public StatusResult getOptionSettlePricing(TradeRecord optionTradeInfo,  BigDecimal dRatioEx, BigDecimal dTotalAmountEx, BigDecimal dTotalAmount) throws ServiceException {
        // Only the market code, client code and id are taken from optionTradeInfo, which must be
        // non-null; the amounts follow in the order dRatioEx, dTotalAmountEx, dTotalAmount.
        return core.getOptionSettlePrice(optionTradeInfo.getMarketCode(), optionTradeInfo.getClientCode(), optionTradeInfo.getId(), dRatioEx, dTotalAmountEx, dTotalAmount);
    }

    /**
     * Returns a plain int status rather than a StatusResult, and declares only PacketException.
     */
    public int getStatusCode(String orderId) throws PacketException {
        return core.getLoginOverrideStatus(orderId);
    }

    public StatusResult submitHedgeSettle(String tradeID, int nPlanType, BigDecimal dPrice, BigDecimal dOldRatioEx, String dPriceMACD_s, String dPriceMACD_l, String limitOrderRef, String activeStrategy, String strategyName) throws ServiceException, PacketException {
        // Arguments reach core.settleMarketOrder in declaration order; the two MACD values are
        // strings here, unlike the BigDecimal MACD values of the open methods.
        return core.settleMarketOrder(tradeID, nPlanType, dPrice, dOldRatioEx, dPriceMACD_s, dPriceMACD_l, limitOrderRef, activeStrategy, strategyName);
    }

    /**
     * Both login variants return core's StatusResult unchanged and declare RetryableException and
     * IOException besides the service and packet exceptions, so connection failures reach the
     * caller.
     */
    public StatusResult loginAccount(String accountId) throws ServiceException, PacketException, IOException, RetryableException {
        return core.login(accountId);
    }

    public StatusResult loginWithPassword(String fxlogin, String password, boolean agentTradingOverrideBOP, String remarks) throws ServiceException, PacketException, IOException, RetryableException {
        return core.loginWithPassword(fxlogin, password, agentTradingOverrideBOP, remarks);
    }

    public StatusResult logout() throws PacketException {
        return core.logout();
    }

    public void setAutoRefresh(boolean fAutoRefresh) {
        // Only forwards the flag; nothing is refreshed in this class.
        core.setRefreshEnabled(fAutoRefresh);
    }

    public void resetSession() {
        core.resetState();
    }

    /**
     * Always passes 12 in the sixth argument of openGenOptionOrder. The other callers pass 8, 11
     * and 2 there. The trailing -1L and -1 sit where placeOrderWithOptions passes lReferenceID and
     * nReferenceType.
     */
    public StatusResult placeStopOrder(int nPlanID, String sParaBase, boolean fForceLogin, int nOptionID, int nPlanType, BigDecimal dRatioEx,
                                           int nTotal, BigDecimal dRatio, int nAutoSettleMode, BigDecimal dTotalAmount, BigDecimal dRatio_BP, int nTimePeriod, int nTimePeriod_BP,
                                           BigDecimal dRatio_BPR, Timestamp tsDueTime) throws ServiceException {
        // Positions used: nTotal thirteenth, dRatio both fifteenth and twentieth, nAutoSettleMode
        // thirty-second, dTotalAmount thirty-third, nTimePeriod and nTimePeriod_BP thirty-seventh
        // and thirty-eighth. Other callers put different values in several of these positions, so
        // any change must be checked against openGenOptionOrder's parameter list.
        return core.openGenOptionOrder(
                null, nPlanID, sParaBase, fForceLogin, nOptionID, 12, nPlanType, 0, 1,
                0, dRatioEx, tsDueTime, nTotal, null, dRatio, null, null,
                null, dRatio_BPR, dRatio, null, null, null, null,
                null, null, null, null, null, null,
                0, nAutoSettleMode, dTotalAmount, null, null, dRatio_BP,
                nTimePeriod, nTimePeriod_BP, null, null, null, null,
                null, null, null, -1L, -1
        );
    }

    public StatusResult placeAdvancedOrder(int nPlanID, String sParaBase, boolean fForceLogin, int nOptionID, int nPlanType,
                                           BigDecimal dRatioEx, BigDecimal dTotalAmountEx, int nTotal, BigDecimal dRatio, int nAutoSettleMode,
                                           BigDecimal dTotalAmount, BigDecimal dRatio_BP, BigDecimal dTotalAmount_Point, BigDecimal dTotalAmount_BP,
                                           BigDecimal dPriceSTO_d, BigDecimal dPriceSTO_k, Timestamp tsDueTime,
                                           int nTimePeriod, BigDecimal dPriceMACD_s, BigDecimal dPriceMACD_l,
                                           BigDecimal dPriceSTO_Fast_k, BigDecimal dPriceSTO_Fast_d,
                                           BigDecimal dPriceMA_s, BigDecimal dPriceMA_l,
                                           BigDecimal dPriceRSI_Buy, BigDecimal dPriceRSI_Sell) throws ServiceException {
        // dRatioEx, tsDueTime and nTimePeriod fill positions eleven to thirteen, nTotal the
        // thirty-second and dRatio the thirty-sixth; the tenth argument is null here where
        // placeStopOrder and placeConditionalOrder pass 0.
        return core.openGenOptionOrder(
                null, nPlanID, sParaBase, fForceLogin, nOptionID, 8, nPlanType, nAutoSettleMode, 1,
                null, dRatioEx, tsDueTime, nTimePeriod, null, dTotalAmount, null, null,
                null, dRatio_BP, dTotalAmountEx, dTotalAmount_Point, dPriceSTO_k, dTotalAmount_BP, null, dPriceSTO_d, null,
                null, null, null, null,
                0, nTotal, dPriceMACD_s, null, null, dRatio,
                null, null, dPriceMACD_l, dPriceSTO_Fast_k, dPriceSTO_Fast_d, dPriceMA_s,
                dPriceMA_l, dPriceRSI_Buy, dPriceRSI_Sell, -1L, -1
        );
    }

    /**
     * The only openGenOptionOrder caller that passes a non-null first argument (nExampleTime). It
     * also passes fixed 0 for the seventh and eighth arguments and an empty string just before
     * sPara.
     */
    public StatusResult placeConditionalOrder(Long nExampleTime, int nPlanID, String sParaBase, boolean fForceLogin, int nOptionID,
                                              BigDecimal dRatioEx, BigDecimal dTotalAmountEx,
                                              BigDecimal dRatio_BP, BigDecimal dTotalAmount_Point,
                                              String sPara, int nTimePeriod, int nTimePeriod_BP,
                                              BigDecimal dTotalAmount_BP, int nAutoSettleMode, int nTotal,
                                              BigDecimal dPriceMACD_s, Timestamp tsDueTime, int nExample) throws ServiceException {
        // nExample, not nTotal, fills the thirteenth position; nTotal goes to the thirty-fifth,
        // and nTimePeriod and nTimePeriod_BP to the thirty-first and thirty-second, so the layout
        // differs from placeStopOrder even for same-named parameters.
        return core.openGenOptionOrder(
                nExampleTime, nPlanID, sParaBase, fForceLogin, nOptionID, 11, 0, 0, 1,
                0, dRatioEx, tsDueTime, nExample, null, null, null, dTotalAmountEx,
                dRatio_BP, null, dTotalAmount_Point, null, null, null, null,
                null, null, null, "", sPara, null,
                nTimePeriod, nTimePeriod_BP, dTotalAmount_BP, nAutoSettleMode, nTotal, dPriceMACD_s,
                null, null, null, null, null, null,
                null, null, null, -1L, -1
        );
    }

    public StatusResult placeSingleOrder(String fForceLogin, BigDecimal orderId, OrderSide orderRef, String side,
                                         String limitOrderRef, BigDecimal orderPrice, BigDecimal closeOrderRef,
                                         BigDecimal activeStrategy, int strategyName, PriceType priceType, TimeInForce timeInForce) throws ServiceException {
       // The sixth openMarketOrder argument is fixed at -1, where placeOrderBatch passes samt.
       // orderRef, priceType and timeInForce must be non-null because getValue() is called on
       // each; what each value means is set only by its position in this call.
       return core.openMarketOrder(fForceLogin, orderId, orderRef.getValue(), side,
                limitOrderRef, -1, orderPrice, closeOrderRef,
                activeStrategy, strategyName, priceType.getValue(), timeInForce.getValue());
    }

    /**
     * Makes one openMarketOrder call per strategyName entry, in order. orderRef must be at least
     * as long as strategyName. The per-call results are returned as a StatusResult[] payload,
     * which is empty when strategyName is empty. A ServiceException from any call propagates, and
     * the results of earlier calls are not returned.
     */
    public StatusResult placeOrderBatch(String optionId, BigDecimal[] orderRef, OrderSide side,
                                        String[] strategyName, String limitOrderRef, int samt, BigDecimal dt,
                                        BigDecimal ratio, BigDecimal ratioEx, int intLRUServerNum, PriceType priceType, TimeInForce tif) throws ServiceException {
        StatusResult[] result = new StatusResult[strategyName.length];

        for(int i = 0; i<strategyName.length; i++)
            result[i]=core.openMarketOrder(optionId, orderRef[i], side.getValue(), strategyName[i], limitOrderRef, samt,
                dt, ratio, ratioEx, intLRUServerNum, priceType.getValue(), tif.getValue());
        // The wrapper only gets its payload set to the array; nothing from the individual results
        // is copied onto it, so callers must inspect each element to see how each call went.
        StatusResult out = new StatusResult();
        out.setPayload(result);
        return out;
    }

    public StatusResult placeOptionOrder(boolean fForceLogin, String optionId, int active, int side,
                                         BigDecimal price1, BigDecimal price2, int pip, BigDecimal betVolume,
                                         BigDecimal payout, String gainsSelected) throws ServiceException {
        // All ten values pass unchanged; side and pip stay plain ints here, with no enum
        // conversion.
        return core.placeOptionOrder(fForceLogin, optionId, active, side, price1, price2, pip, betVolume, payout, gainsSelected);
    }

    /**
     * Fixed value 2 in the sixth argument. This is the only openGenOptionOrder caller that passes
     * nOrderType and real reference values (lReferenceID, nReferenceType) instead of 0 and -1L/-1.
     */
    public StatusResult placeOrderWithOptions(int nPlanID, String sParaBase, boolean fForceLogin, int nOptionID, int nPlanType,
                                              BigDecimal dRatioEx, BigDecimal dTotalAmountEx, int nTotal, BigDecimal dRatio,
                                              int nOrderType, int nAutoSettleMode, BigDecimal dTotalAmount, BigDecimal dRatio_BP,
                                              BigDecimal dTotalAmount_Point, BigDecimal dTotalAmount_BP, BigDecimal dPriceSTO_d,
                                              BigDecimal dPriceSTO_k, Timestamp tsDueTime, int nTimePeriod,
                                              BigDecimal dPriceMACD_l, BigDecimal dPriceSTO_Fast_k, BigDecimal dPriceSTO_Fast_d,
                                              BigDecimal dPriceMA_s, BigDecimal dPriceMA_l,
                                              BigDecimal dPriceRSI_Buy, BigDecimal dPriceRSI_Sell,
                                              long lReferenceID, int nReferenceType) throws ServiceException {

        // Same positional layout as placeAdvancedOrder except the tenth argument (nOrderType
        // instead of null), the thirty-third (null instead of dPriceMACD_s) and the last two.
        return core.openGenOptionOrder(
                null, nPlanID, sParaBase, fForceLogin, nOptionID, 2, nPlanType, nAutoSettleMode, 1,
                nOrderType, dRatioEx, tsDueTime, nTimePeriod, null, dTotalAmount, null, null,
                null, dRatio_BP, dTotalAmountEx, dTotalAmount_Point, dPriceSTO_k, dTotalAmount_BP, null, dPriceSTO_d, null,
                null, null, null, null,
                0, nTotal, null, null, null, dRatio,
                null, null, dPriceMACD_l, dPriceSTO_Fast_k, dPriceSTO_Fast_d, dPriceMA_s,
                dPriceMA_l, dPriceRSI_Buy, dPriceRSI_Sell, lReferenceID, nReferenceType
        );
    }

    /**
     * Registration crosses names: a TradeListener given here goes to core.addTradeListener, and
     * removeQuoteListener takes it out through core.removeAccountListener.
     */
    public void addQuoteListener(TradeListener accountListener) {
        core.addTradeListener(accountListener);
    }

    /**
     * Takes the trade.listener SessionListener, not the session package one used by
     * addConnectionListener, and registers it through core.addQuoteListener; removeTradeListener
     * removes it through core.removeStatusListener.
     */
    public void addTradeListener(com.zalrilio.trade.listener.SessionListener statusListener) {
        core.addQuoteListener(statusListener);
    }

    /**
     * AppLogger instances are registered as event listeners; this class has no matching remove
     * method.
     */
    public void addStatusListener(AppLogger eventListener){
        core.addEventListener(eventListener);
    }

    public StatusResult placeHedgeOrder(String accountListener, String orderId, OrderSide side,
                                        BigDecimal intNumberOfIteration, TimeInForce tif, BigDecimal dInitialPrice,
                                        BigDecimal dFinalPrice, BigDecimal dPriceChange, BigDecimal dMinMaxDeviationOfBid)
            throws ServiceException, PacketException {
        // side and tif are sent as their getValue() codes; the other values go through in
        // declaration order.
        return core.openLimitOrder(accountListener, orderId, side.getValue(), intNumberOfIteration, tif.getValue(), dInitialPrice,
                dFinalPrice, dPriceChange, dMinMaxDeviationOfBid);
    }

    /**
     * One openLimitOrder call per buyAccount entry, with pip read at the same index, so pip must
     * be at least as long; orderId, side, tif and the three amounts are shared by every call.
     * Results come back as a StatusResult[] payload, empty for an empty buyAccount, and an
     * exception from any call propagates and drops the earlier results.
     */
    public StatusResult placeHedgeOrderBatch(String[] buyAccount, String orderId, OrderSide side, BigDecimal[] pip,
                                             TimeInForce tif, BigDecimal lots, BigDecimal price1, BigDecimal price2,
                                             BigDecimal settleRef) throws ServiceException, PacketException {
        StatusResult[] result = new StatusResult[buyAccount.length];

        for(int i = 0; i<buyAccount.length; i++)
            result[i]=core.openLimitOrder(buyAccount[i], orderId, side.getValue(), pip[i], tif.getValue(),
                    lots, price1, price2, settleRef);
        StatusResult out = new StatusResult();
        out.setPayload(result);
        return out;
    }

    public StatusResult settleByLimit(TradeRecord tradePreft, BigDecimal amount, TimeInForce tradePrefer,
                                        BigDecimal bid, BigDecimal ask) throws ServiceException, PacketException{
        // The TimeInForce is converted with getValue(); the TradeRecord and both prices are passed
        // as is.
        return core.openLimitOrderFromOrder(tradePreft, amount, tradePrefer.getValue(), bid, ask);
    }

    public StatusResult loginClient(String username, String password) throws RetryableException, ServiceException, UserException, PacketException {
        // Pairs with logoutClient, which calls core.deactivateClient; both return core's
        // StatusResult unchanged.
        return core.activateClient(username, password);
    }

    public StatusResult settleGenOptionOrder(int nPlanType, String tradeID, boolean fForceLogin, long nOptionID, BigDecimal dRatioEx,
                                       BigDecimal dTotalAmountEx, BigDecimal dTotalAmount, BigDecimal dRatio_BP,
                                       BigDecimal dTotalAmount_Point, BigDecimal dTotalAmount_BP,
                                       BigDecimal dRatio_BPR, BigDecimal dRatio, BigDecimal dPriceMA_s) throws ServiceException {
        // nOptionID is a long here, unlike the int used by the open methods; all thirteen values
        // are passed in declaration order.
        return core.settleGenOptionOrder(nPlanType, tradeID, fForceLogin, nOptionID, dRatioEx, dTotalAmountEx, dTotalAmount,
                dRatio_BP, dTotalAmount_Point, dTotalAmount_BP, dRatio_BPR, dRatio, dPriceMA_s);
    }

    public void addConnectionListener(SessionListener clientListener){
        // Uses the com.zalrilio.session SessionListener imported above; this class has no remove
        // method for it.
        core.addConnectionListener(clientListener);
    }

    public StatusResult verifyOneTimePassword(String tradeID, String nPlanType, String optionID) throws ServiceException, PacketException {
        // All three identifiers are strings here, including nPlanType.
        return core.verifyOtp(tradeID, nPlanType, optionID);
    }

    public void removeQuoteListener(TradeListener accountListener) {
        core.removeAccountListener(accountListener);
    }

    public void removeTradeListener(com.zalrilio.trade.listener.SessionListener statusListener){
        core.removeStatusListener(statusListener);
    }

    public StatusResult amendLimitOpen(LimitOpenOrder relativePosition, BigDecimal dSize, TimeInForce intLRUServerNum, BigDecimal dAmount,
                                           BigDecimal dAutoStopLoss, BigDecimal dAutoTakeProfit, BigDecimal dAutoSettleMode) throws ServiceException, PacketException {
        // The TimeInForce parameter named intLRUServerNum is sent as its getValue() code in the
        // third position; the other values pass unchanged.
        return core.modifyLimitOpenOrder(relativePosition, dSize, intLRUServerNum.getValue(), dAmount, dAutoStopLoss, dAutoTakeProfit, dAutoSettleMode);
    }

    public StatusResult amendLimitSettle(LimitSettleOrder position, BigDecimal dSize, TimeInForce intLRUServerNum,
                                         BigDecimal dAmount, BigDecimal dAutoStopLossSize) throws ServiceException, PacketException {
        // Same conversion as amendLimitOpen, with two fewer amounts.
        return core.modifyLimitSettleOrder(position, dSize, intLRUServerNum.getValue(), dAmount, dAutoStopLossSize);
    }

    public StatusResult cancelLimitOpen(LimitOpenOrder AccountPosition) throws ServiceException, PacketException {
        return core.cancelLimitOpenOrder(AccountPosition);
    }

    public StatusResult cancelLimitSettle(LimitSettleOrder position) throws ServiceException, PacketException {
        return core.cancelLimitSettleOrder(position);
    }

    public StatusResult changePassword(String accountNo, String szLoginID) throws ServiceException, PacketException {
        // changePassword and changeServicePassword differ only in the core method called; each
        // passes accountNo and szLoginID in that order.
        return core.changePassword(accountNo, szLoginID);
    }

    public StatusResult changeServicePassword(String accountNo, String szLoginID) throws ServiceException, PacketException {
        return core.changeServicePassword(accountNo, szLoginID);
    }

    public StatusResult settleByMarket(TradeRecord piOrder, BigDecimal strStopLossID, BigDecimal dLimitTakeProfitID,
                                         String intLRUServerNum, int dAmount, PriceType intLoginPriceType)
            throws ServiceException, PacketException {
        // The PriceType goes as its getValue() code in the last position; dAmount is an int and
        // intLRUServerNum a String here, passed as is.
        return core.settleOpenOrder(piOrder, strStopLossID, dLimitTakeProfitID, intLRUServerNum, dAmount, intLoginPriceType.getValue());
    }

    public void reconnect() throws RetryableException {
        core.reconnect();
    }

    public StatusResult logoutClient(String intLoginID) throws ServiceException, PacketException {
        return core.deactivateClient(intLoginID);
    }

    public StatusResult getAccountBalance(String strAccNo, String strLoginType) throws ServiceException, PacketException {
        return core.getAccountBalance(strAccNo, strLoginType);
    }

    public List<String> getColumnNames(){
        return core.getProductCodes();
    }

    public StatusResult getAllOrders() throws ServiceException, PacketException {
        return core.getClientInfoList();
    }

    /**
     * The base is the first entry of getAnnouncementHosts(), which must be non-empty. It must end with
     * '/' because "announcement/" is appended directly. platform and sLastID are inserted without
     * encoding, so they must already be valid in a query string. The session must have an auth
     * context.
     */
    public String getAnnouncementUrl(String platform, String sLastID) {
        ClientSession clientSession = core.getSession();
        // The session's user ID is sent as the SessionID parameter and the auth context's code as
        // LoginID, with sTheme fixed to Auton; for user ID 7, platform P and sLastID 0 the result
        // ends in "announcement.asp?SessionID=7&Platform=P&LoginID=" followed by the code and
        // "&sTheme=Auton&sLastID=0".
        return core.getAnnouncementHosts()[0] + "announcement/announcement.asp?SessionID=" + clientSession.getUserId() + "&Platform=" + platform
                + "&LoginID=" + clientSession.getAuthContext().getCode()
                + "&sTheme=Auton&sLastID=" + sLastID;
    }

    public String getBaseUrl() {
        // Uses the same first host as getAnnouncementUrl, so the host array must be non-empty and
        // that host must end with '/'.
        return core.getAnnouncementHosts()[0] + "announcement/";
    }

    /**
     * Returns a batch ID from requestBatchId, or -1 when no ID is needed or the request fails, so
     * callers cannot tell these cases apart. clientSession, strAryTraderList and dRatioAry are
     * only read on the batch path.
     */
    public int getBatchId(boolean isBatch, int intTotal, BigDecimal dTotalAmount, int intLRUServerNum, ClientSession clientSession,
                          String[] strAryTraderList, BigDecimal[] dRatioAry, int dDenominator) {
        // headerList ends up holding a single element, the list of nine column labels below, and
        // is passed to requestBatchId as msgArray.
        ArrayList headerList = new ArrayList<>();
        ArrayList msgList = new ArrayList<>();

        msgList.add("Account No.");
        msgList.add("Open/Settle");
        msgList.add("Reply");
        msgList.add("Status");
        msgList.add("Ticket No.");
        msgList.add("Order No");
        msgList.add("Price");
        msgList.add("Size");
        msgList.add("To Settle");

        headerList.add(msgList);

        // A batch ID is only requested for batches of more than one order
        if (isBatch && intTotal > 1) {
            try {
                // The arguments are passed by position, so reordering either signature changes
                // what is sent.
                return requestBatchId(headerList, dTotalAmount, intTotal, clientSession, strAryTraderList, dRatioAry, intLRUServerNum);
            } catch (IOException e) {
                // Reached when requestBatchId rethrows a RetryableException; the failure is
                // printed and mapped to -1 like the other failures.
                System.out.println("IOException in getBatchID");
                return -1;
            }

        }
        // For example, isBatch true with intTotal 1, or isBatch false with any total, returns -1
        // without any query.
        return -1;
    }

    public StatusResult getTradesBetween(Date startDate, Date endDate) throws ServiceException, PacketException {
        // History queries over TradeClient's consolidated views: getTradesBetween and getAllTrades
        // declare ServiceException and PacketException, while loadClosedOrders and
        // getOpenPositionRecord declare only PacketException and take a login ID with a single
        // date.
        return core.getConsolidateHistoricalOrders(startDate, endDate);
    }

    public StatusResult loadClosedOrders(String szLoginID, Date intDate) throws PacketException {
        return core.getConsolidateSettleOrders(szLoginID, intDate);
    }

    public StatusResult getOpenPositionRecord(String szLoginID, Date strDate) throws PacketException {
        return core.getConsolidateOutstandingOrders(szLoginID, strDate);
    }

    public StatusResult getAllTrades() throws ServiceException, PacketException {
        return core.getConsolidateOrders();
    }

    public ClientSession getUser() {
        // The same ClientSession that getAnnouncementUrl reads for the user ID and auth context.
        return core.getSession();
    }

    public Map<String, QuoteRecord> getQuoteMap() {
        return core.getQuoteMap();
    }

    public StatusResult getOrderById(int nPlanID) throws ServiceException {
        // Looks up one plan by nPlanID; getTradeRecord passes the same kind of ID to
        // core.getOptionDntReturnRate instead.
        return core.getOptionDntPlan(nPlanID);
    }
}
