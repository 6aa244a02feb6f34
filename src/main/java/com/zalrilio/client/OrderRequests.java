/*
 * Builds and sends market and option order requests over a ClientSession, returning each reply
 * decoded by MessageCodec.readMessageList and logged at level 1. For opening a market order the
 * work is split: buildOpenMarketOrder only assembles the RequestBuilder, and openMarketOrder sends
 * it and decodes the reply. buildOpenMarketOrder sends a non-positive limit, stop-loss or
 * take-profit as an empty value and maps validity to a code; settleMarketOrder applies the same
 * sign rule to its limit only. openOptionOrder sends its arguments unchanged and takes the user
 * and branch ids from the session.
 */
package com.zalrilio.client;

import com.zalrilio.exception.ServiceException;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.RequestBuilder;

import java.math.BigDecimal;

public class OrderRequests {

	/**
	 * Combines a hedge with a settlement in one request. The user id comes from the argument
	 * rather than the session, and the price and rate strings are sent exactly as given.
	 */
	public static Table combineHedgeSettleMarketOrder(final ClientSession session, final String userId, final boolean isSettle,final int nOrderID, 
			final String filledID, final int hedgeLot, final BigDecimal hedgePrice, final BigDecimal filledPrice,
			 final String transPrice, final String securityRate, final String hedgePricingRate, final String settleSecurityRate, final String settleHedgePricingRate)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("COMBINE_HEDGE_SETTLE_MARKET_ORDER", (byte) 2);
		builder.addString(userId);
		builder.addFlag(isSettle);

		builder.addInt(nOrderID);
		builder.addString(filledID);

		builder.addInt(hedgeLot);

		builder.addDecimal(hedgePrice);
		builder.addDecimal(filledPrice);
		builder.addString(transPrice);

		builder.addString(securityRate);
		builder.addString(hedgePricingRate);
		builder.addString(settleSecurityRate);
		builder.addString(settleHedgePricingRate);

		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Combine Hedge Settle Market Order " + msg);
		return msg;
	}
	
	/**
	 * Delegates building to buildOpenMarketOrder, so the request sent is exactly what that method
	 * produced.
	 */
	public static Table openMarketOrder(final ClientSession session, final String userId, final boolean isBuy, final String criteriaData, final int quantity,
			final int duration, final int accountType,  final BigDecimal margin, final BigDecimal limitPoint, final int validity, final BigDecimal stopLoss,
			final BigDecimal takeProfit, final String closeOption, final int argHeightenDiff1, final int argHeightenDiff2, final int contigentUsedPnl)
					throws ServiceException, PacketException {
		Packet result = session.sendCommand(buildOpenMarketOrder(userId, isBuy, criteriaData, quantity, duration, accountType, margin, limitPoint, validity, stopLoss, takeProfit, closeOption, argHeightenDiff1, argHeightenDiff2, contigentUsedPnl));
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Open Market Order " + msg);
		return msg;
	}
	
	
	/**
	 * limitPoint, stopLoss and takeProfit must be non-null, since signum() is called on each; a
	 * null throws NullPointerException before anything is sent.
	 */
	private static RequestBuilder buildOpenMarketOrder(final String userId, final boolean isBuy, final String criteriaData, final int quantity,
			final int duration, final int accountType,  final BigDecimal margin, final BigDecimal limitPoint, final int validity, final BigDecimal stopLoss,
			final BigDecimal takeProfit, final String closeOption, final int argHeightenDiff1, final int argHeightenDiff2, final int contigentUsedPnl) {
		final RequestBuilder builder = new RequestBuilder("OPEN_MARKET_ORDER", (byte) 2);
		builder.addString(userId);
		builder.addFlag(isBuy);
		builder.addString(criteriaData);

		builder.addInt(quantity);
		builder.addInt(duration);
		// This flag is always true for this request and depends on no argument.
		builder.addFlag(true);
		builder.addInt(accountType);
		
		builder.addDecimal(margin);
		// Only a strictly positive limit is sent. For example, 0 and -1.5 both become an empty
		// value, so zero serves as "no limit".
		builder.addDecimal((limitPoint.signum() > 0) ? limitPoint : null);
		// validity 1..3 is sent as code 3..5, anything else as 3
		switch (validity) {
		// The default label shares a branch with case 1 and falls through into it, which is why
		// unlisted values such as 0 or 9 produce code 3.
		default:
		case 1:
			builder.addInt(3);
			break;
		case 2:
			builder.addInt(4);
			break;
		case 3:
			builder.addInt(5);
			break;
		}
		// Stop-loss and take-profit follow the same rule as the limit: positive values pass
		// through, while 0 and negatives are sent empty.
		builder.addDecimal((stopLoss.signum() > 0) ? stopLoss : null);
		builder.addDecimal((takeProfit.signum() > 0) ? takeProfit : null);
		builder.addString(closeOption);

		// -1 is sent as an empty value
		if (argHeightenDiff1 == -1) {
			builder.addInteger(null);
		} else {
			builder.addInt(argHeightenDiff1);
		}
		
		// These four values are always sent empty in this request, between argHeightenDiff1 and
		// argHeightenDiff2.
		builder.addString(null);
		builder.addDecimal(null);
		builder.addDecimal(null);
		builder.addString(null);
		
		// argHeightenDiff2 has no -1 mapping, unlike argHeightenDiff1, so -1 here is sent as the
		// number -1.
		builder.addInt(argHeightenDiff2);
		builder.addInt(contigentUsedPnl);
		return builder;
	}
	
	/**
	 * Sends validity, limit, stop-loss and take-profit exactly as given, with no code mapping or
	 * sign check. The session's branch id is inserted right after the criteria data.
	 */
	public static Table openOptionOrder(final ClientSession session, final boolean isBuy, final String criteriaData, final int quantity,
			final int validity, final BigDecimal margin, final BigDecimal limitPoint, final int duration, final BigDecimal stopLoss,
			final BigDecimal takeProfit, final String closeOption)
					throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("OPEN_OPTION_ORDER", (byte) 2);
		builder.addString(session.getUserId());
		builder.addFlag(isBuy);
		builder.addString(criteriaData);

		builder.addInt(session.getBranchId());

		builder.addInt(quantity);
		builder.addInt(validity);
		builder.addDecimal(margin);
		builder.addDecimal(limitPoint);
		builder.addInt(duration);
		builder.addDecimal(stopLoss);
		builder.addDecimal(takeProfit);
		builder.addString(closeOption);
		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Open Option Order " + msg);
		return msg;
	}
	
	/**
	 * Settles against an existing contract and is logged as a close. Only the limit is
	 * sign-checked; stop-loss and take-profit arrive as strings and pass through unchanged.
	 */
	public static Table settleMarketOrder(final ClientSession session, final String userId, final boolean isBuy, final long contractNo,
			final String criteriaData, final int quantity, final int duration, final int accountType, final BigDecimal presentPrice,
			final BigDecimal limitPoint, final boolean isOpenQtyFirst, final String stopLoss, final String takeProfit,
			final String closeOption, final int argHeightenDiff1, final int argHeightenDiff2)
					throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("SETTLE_MARKET_ORDER", (byte) 2);
		builder.addString(userId);
		builder.addFlag(isBuy);
		builder.addLong(contractNo);
		builder.addString(criteriaData);
		builder.addInt(quantity);
		builder.addInt(duration);
		builder.addFlag(true);
		builder.addInt(accountType);
		builder.addDecimal(presentPrice);
		// limitPoint must not be null. A value of zero or less is sent empty: for example, 0 goes
		// as no value and 1.25 goes as 1.25.
		if (limitPoint.signum() <= 0) {
			builder.addDecimal(null);
		} else {
			builder.addDecimal(limitPoint);
		}
		builder.addFlag(isOpenQtyFirst);
		builder.addString(stopLoss);
		builder.addString(takeProfit);
		builder.addString(closeOption);
		// An always-empty string sits between closeOption and the two trailing ints.
		// argHeightenDiff1 is sent as is here, so -1 is not turned into an empty value as it is in
		// buildOpenMarketOrder.
		builder.addString(null);
		builder.addInt(argHeightenDiff1);
		builder.addInt(argHeightenDiff2);

		final Packet result = session.sendCommand(builder);
		final Table msg = MessageCodec.readMessageList(result);
		session.logMessage(1, "Close Market Order " + msg);
		return msg;
	}
	
	
}
