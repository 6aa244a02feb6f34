/*
 * Builds option-related requests, sends each through the given ClientSession, decodes the reply
 * into a Table with MessageCodec.readMessageList, logs it at level 1 and returns it. Every method
 * takes the same path: create a RequestBuilder with a command name, add the arguments in a fixed
 * sequence, call session.sendCommand, then decode. Most requests begin with session.getUserId().
 * The two pricing calls do not: priceGeneralOptionOrder sends no user id, and
 * priceGeneralOptionSettle takes it as an int argument. Nothing is kept between calls, and
 * ServiceException and PacketException from sending or decoding pass straight to the caller.
 */
package com.zalrilio.client;

import com.zalrilio.exception.ServiceException;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.RequestBuilder;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Has no fields and is used only through its static methods, each doing one request and reply per
 * call.
 */
public class OptionOrders {


	/**
	 * Sends the session's user id and the duration as GET_GEN_OPTION_DNT_PLAN. The decoded table
	 * is also concatenated into the level-1 log text, so its string form ends up in the session
	 * log.
	 */
	public static Table getGenOptionDntPlan(final ClientSession session, final int duration)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_GEN_OPTION_DNT_PLAN", (byte) 2);
		builder.addString(session.getUserId());
		builder.addInt(duration);

		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Get Gen Option DNT Plan " + msg);
		return msg;

	}

	/**
	 * Has the same request shape as getGenOptionDntPlan, but the int after the user id is the bank
	 * argument and the command differs.
	 */
	public static Table getGenOptionDntReturnRate(final ClientSession session, final int bank)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_GEN_OPTION_DNT_RETURN_RATE", (byte) 2);
		builder.addString(session.getUserId());
		builder.addInt(bank);

		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Get Gen Option DNT Plan Return Rate " + msg);
		return msg;

	}

	/**
	 * Sends the user id, duration and multiplier, then the expiry text only when one is given.
	 */
	public static Table getOptionPlanList(final ClientSession session, final int duration, final int multiplier,
			final String expireDateTime) throws ServiceException, PacketException {

		final RequestBuilder builder = new RequestBuilder("GET_GEN_OPTION_PLAN", (byte) 2);
		builder.addString(session.getUserId());
		builder.addInt(duration);
		builder.addInt(multiplier);
		// When expireDateTime is null the field is left out entirely rather than sent empty, so
		// that request carries one value fewer.
		if (expireDateTime != null) {
			builder.addString(expireDateTime);
		}

		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Get Option Plan List " + msg);
		return msg;

	}

	/**
	 * The two plan ids are boxed and go through addInteger, which also accepts null
	 * (buildOpenMarketOrder passes it null), so either can be passed as null. The other three ids
	 * are primitives and always carry a number.
	 */
	public static Table getGenOptionReturnRate(final ClientSession session, final Integer addedGuaranteePlanID,
			final Integer resetFrequencyID, final int productGroupID, final int productID, final int isBordererCase)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_GEN_OPTION_RETURN_RATE", (byte) 2);
		builder.addString(session.getUserId());
		builder.addInteger(addedGuaranteePlanID);
		builder.addInteger(resetFrequencyID);
		builder.addInt(productGroupID);
		builder.addInt(productID);
		builder.addInt(isBordererCase);

		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Get Gen Option Plan Return Rate " + msg);
		return msg;

	}

	/**
	 * Prices a prospective option order using only the arguments, with no session user id.
	 * Seventeen values are sent: the expiry is formatted as text and isEuropean goes as a flag.
	 */
	public static Table priceGeneralOptionOrder(final ClientSession session, final int productGroupID,
			final int productID, final int duration, final int priceType, final int priceMode, final Date expireDateTime,
			final BigDecimal gearing, final BigDecimal floorRate, final BigDecimal capRate, final BigDecimal comissionRate,
			final BigDecimal tenorBased, final BigDecimal totalAmount, final BigDecimal resetFrequencyMonths, final int clientID,
			final String effectDate, final int parity, final boolean isEuropean)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GENERAL_OPTION_ORDER_PRICING", (byte) 2);
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
		// shared between concurrent callers. The English locale fixes the month abbreviation
		// whatever the machine's default locale is.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);

		builder.addInt(productGroupID);
		builder.addInt(productID);
		builder.addInt(duration);
		builder.addInt(priceType);
		builder.addInt(priceMode);
		// expireDateTime must not be null because it is formatted here. The text is the day, a
		// three-letter English month, a four-digit year and 24-hour time with no seconds, so any
		// seconds in the Date are dropped.
		builder.addString(sdf.format(expireDateTime));
		builder.addDecimal(gearing);
		builder.addDecimal(floorRate);
		builder.addDecimal(capRate);
		builder.addDecimal(comissionRate);
		builder.addDecimal(tenorBased);
		builder.addDecimal(totalAmount);
		builder.addDecimal(resetFrequencyMonths);
		builder.addInt(clientID);
		// Unlike the expiry, effectDate is passed through unformatted, so the caller must already
		// supply it as text.
		builder.addString(effectDate);
		builder.addInt(parity);
		builder.addFlag(isEuropean);
		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Get Option Pricing " + msg);
		return msg;

	}
	
	/**
	 * Prices the settlement of an existing contract. The user id is an int argument rather than
	 * the session's string id, and the contract number goes as a long.
	 */
	public static Table priceGeneralOptionSettle(final ClientSession session, final int userId, final String said,
			final long contractNo, final BigDecimal amount, final BigDecimal totalCredit, final BigDecimal pnl)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GENERAL_OPTION_ORDER_SETTLE_PRICING", (byte) 2);
		builder.addInt(userId);
		builder.addString(said);
		builder.addLong(contractNo);
		builder.addDecimal(amount);
		builder.addDecimal(totalCredit);
		builder.addDecimal(pnl);
		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Get Option Settle Pricing " + msg);
		return msg;
	}

	/**
	 * Opens an option order from the session user id followed by every other argument. Boxed
	 * Integer arguments go through addInteger, and the boxed account number through addLongValue.
	 * Primitives use addInt, addLong and addFlag.
	 */
	public static Table openGeneralOptionOrder(final ClientSession session, final Long accountNoOfBuyer, final int branchIdOfBuyer,
			final String tradeIdOfBuyer, final boolean fromDepositAmount, final int duration, final int clientAuthorizeID,
			final int isManualConfirm, final int productGroupID, final int productID,
			final Integer priceCheckRange, final BigDecimal orderRate, final Timestamp expiry, final int laboCoPayorID,
			final Timestamp zeroTimeHour, final BigDecimal initialUnderlyingRate, final BigDecimal maturityAmount,
			final BigDecimal gearing, final BigDecimal barrierRate, final BigDecimal spotRate, final BigDecimal floorRate,
			final BigDecimal capRate, final BigDecimal cashOut, final BigDecimal participationRate, final BigDecimal rebateRate,
			final BigDecimal skipCaseStrike, final BigDecimal btMargin, final BigDecimal orderAmountUSD,
			final String securityRate, final String hedgePricingRate, final Integer nLowerPrice, final int clientCreditType,
			final int clientOptionSellerID, final BigDecimal orderTurnOver,
			final Integer clientPortfolioID, final Integer propertyID, final BigDecimal orderMargin, final Integer clientOptionSellerAcctNo,
			final Integer clientID, final BigDecimal maxLot, final BigDecimal minLot, final BigDecimal closingPrice,
			final BigDecimal hedgeRate, final BigDecimal initialEntryPrice, final BigDecimal maxEntryPrice,
			final BigDecimal minEntryPrice,
			final long clientAvailPnL, final int clientType)
			throws ServiceException, PacketException {

		final RequestBuilder builder = new RequestBuilder("OPEN_GENERAL_OPTION_ORDER", (byte) 2);
		builder.addString(session.getUserId());
		builder.addLongValue(accountNoOfBuyer);
		builder.addInt(branchIdOfBuyer);
		builder.addString(tradeIdOfBuyer);
		builder.addFlag(fromDepositAmount);
		builder.addInt(duration);
		builder.addInt(clientAuthorizeID);
		builder.addInt(isManualConfirm);
		builder.addInt(productGroupID);
		builder.addInt(productID);
		builder.addInteger(priceCheckRange);
		builder.addDecimal(orderRate);
		builder.addTimestamp(expiry);
		builder.addInt(laboCoPayorID);
		builder.addTimestamp(zeroTimeHour);
		builder.addDecimal(initialUnderlyingRate);
		builder.addDecimal(maturityAmount);
		builder.addDecimal(gearing);
		builder.addDecimal(barrierRate);
		builder.addDecimal(spotRate);
		builder.addDecimal(floorRate);
		builder.addDecimal(capRate);
		builder.addDecimal(cashOut);
		builder.addDecimal(participationRate);
		builder.addDecimal(rebateRate);
		builder.addDecimal(skipCaseStrike);
		builder.addDecimal(btMargin);
		builder.addDecimal(orderAmountUSD);
		builder.addString(securityRate);
		builder.addString(hedgePricingRate);
		builder.addInteger(nLowerPrice);
		builder.addInt(clientCreditType);
		builder.addInt(clientOptionSellerID);
		builder.addDecimal(orderTurnOver);
		builder.addInteger(clientPortfolioID);
		builder.addInteger(propertyID);
		builder.addDecimal(orderMargin);
		builder.addInteger(clientOptionSellerAcctNo);
		builder.addInteger(clientID);
		
		// The entry prices are added as max, then min, then initial, which differs from the
		// parameter order (initial, max, min). Keep this sequence so each value stays in the slot
		// it occupies now.
		builder.addDecimal(maxLot);
		builder.addDecimal(minLot);
		builder.addDecimal(closingPrice);
		builder.addDecimal(hedgeRate);
		builder.addDecimal(maxEntryPrice);
		builder.addDecimal(minEntryPrice);
		builder.addDecimal(initialEntryPrice);
		
		// clientAvailPnL is a whole-number long here, not a BigDecimal like the other amounts.
		builder.addLong(clientAvailPnL);
		builder.addInt(clientType);
		
		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Open Gen Option Order " + msg);
		return msg;

	}

	/**
	 * Requests early settlement: the session user id, client id and said, then the side as an int
	 * and a run of nine decimals.
	 */
	public static Table earlySettleGeneralOption(final ClientSession session, final int clientID, final String said, final boolean isBuy,
			final long contractNoOfBuyer, final BigDecimal lastestInternalDate, final BigDecimal spotRate, final BigDecimal printStatus, 
			final BigDecimal bt_issuer_credit, final BigDecimal product_limit, final BigDecimal sys_issuer_credit, final BigDecimal namTurnover,
			final BigDecimal premiumRebateLegal, final BigDecimal client_credit) throws ServiceException, PacketException {

		final RequestBuilder builder = new RequestBuilder("GENERAL_OPTION_EARLY_SETTLE", (byte) 2);
		builder.addString(session.getUserId());
		builder.addInt(clientID);
		builder.addString(said);
		// The side is sent as the int 1 for buy and 0 otherwise, not through addFlag as in the
		// order-opening requests.
		builder.addInt(isBuy ? 1 : 0);
		builder.addLong(contractNoOfBuyer);
		builder.addDecimal(lastestInternalDate);
		builder.addDecimal(spotRate);
		builder.addDecimal(printStatus); 
		builder.addDecimal(bt_issuer_credit); 
		builder.addDecimal(product_limit); 
		builder.addDecimal(sys_issuer_credit);
		builder.addDecimal(namTurnover); 
		builder.addDecimal(premiumRebateLegal); 
		builder.addDecimal(client_credit); 
		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Settle Gen Option Order " + msg);
		return msg;

	}
}
