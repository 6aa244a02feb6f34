/*
 * Queries the server for client, market and security data through a ClientSession and turns the
 * replies into maps, records or the session's client profile. Most methods build a request, call
 * session.sendCommand and decode a single Record with MessageCodec; refreshSecuritySetting and
 * getMarketOrderBatch read a ResultSetWrapper instead. getClientUpdateMap serialises the caller's
 * order list into bytes, sends it with sendRequestCore and unpacks a set of optional nested lists.
 * refreshSecuritySetting is the only method that stores its result on the session, through
 * setClientProfile.
 */
package com.zalrilio.client;

import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.trade.BaseRecord;
import com.zalrilio.trade.BranchInfo;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.RequestBuilder;
import com.zalrilio.trade.ResultSetWrapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class TradeQueries {

	/**
	 * Returns a map holding only the fields the reply contains, each under its own field name. An
	 * absent field means no key at all, so test containsKey rather than expecting null values.
	 */
	public static HashMap getClientUpdateMap(final ClientSession session, final String userList, final boolean isSettle, final ArrayList orderMap,
			final long latestUpdatedDate, final boolean isCNY) throws ServiceException {
		try {
			final RequestBuilder builder = new RequestBuilder("GET_CLIENT_UPDATE_MAP_LT", (byte) 6);
			// The caller's orderMap is encoded to a Table, with isCNY passed to the encoder, then
			// serialised so the whole list travels as one binary field.
			final Table list = MessageCodec.encodeAll(orderMap, isCNY);
			// The string concatenation sits inside this check, so the table is not rendered as
			// text when logging is off.
			if (session.isLoggingEnabled())
				session.logMessage(0, "Check client update " + list);
			final byte[] data = MessageCodec.serializeList(list);

			builder.addString(userList);
			builder.addFlag(isSettle);
			builder.addBytes(data);
			builder.addLong(latestUpdatedDate);

			final HashMap map = new HashMap();
			// Unlike the other queries, this goes through sendRequestCore with the built packet
			// and two fixed flags rather than sendCommand.
			Packet result = session.sendRequestCore(builder.build(),false, true);
			final Record record = MessageCodec.readRecord(result);
			if (record.hasField("serverTime"))
				map.put("serverTime", (Timestamp) record.getValueByName("serverTime"));
			if (record.hasField("isSessionValid"))
				map.put("isSessionValid", (String) record.getValueByName("isSessionValid"));
			// isClientUpdated is unboxed to int and reboxed by put. A present field holding null
			// therefore throws NullPointerException, which the generic catch turns into a null
			// return.
			if (record.hasField("isClientUpdated"))
				map.put("isClientUpdated", ((Integer) record.getValueByName("isClientUpdated")).intValue());
			if (record.hasField("nLoginOverrideStatus"))
				map.put("nLoginOverrideStatus", (Integer) record.getValueByName("nLoginOverrideStatus"));
			if (record.hasField("branchSetting")) {
				// The branch setting arrives as bytes holding one message, which is parsed and
				// wrapped in a BranchInfo.
				final byte[] settingT = (byte[]) record.getValueByName("branchSetting");
				BranchInfo b = new BranchInfo(MessageCodec.parseMessage(settingT));
				map.put("branchSetting", b);
			}
			// Each list field is bytes holding a message list. clientList is converted with
			// parseItems; every other list is converted with parseOrders.
			if (record.hasField("clientList"))
				map.put("clientList", MessageCodec.parseItems(MessageCodec.parseMessageList((byte[]) record.getValueByName("clientList"))));
			if (record.hasField("clientAccountList"))
				map.put("clientAccountList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("clientAccountList"))));
			if (record.hasField("clientDiscountList"))
				map.put("clientDiscountList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("clientDiscountList"))));
			if (record.hasField("clientProductParamList"))
				map.put("clientProductParamList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("clientProductParamList"))));
			if (record.hasField("outstandingOrderList"))
				map.put("outstandingOrderList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("outstandingOrderList"))));
			if (record.hasField("dailyOrderList"))
				map.put("dailyOrderList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("dailyOrderList"))));
			if (record.hasField("dailyOrderSettleList"))
				map.put("dailyOrderSettleList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("dailyOrderSettleList"))));
			if (record.hasField("limitOpenList"))
				map.put("limitOpenList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("limitOpenList"))));
			if (record.hasField("limitSettleList"))
				map.put("limitSettleList", MessageCodec.parseOrders(MessageCodec.parseMessageList((byte[]) record.getValueByName("limitSettleList"))));
			return map;
		} catch (final IOException e) {
			session.logError(3, "Invaild client list", e);
			throw new ServiceException("Invaild client list", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This query and the next two differ only in command name and the meaning of the int. Each
	 * sends an int and a timestamp and converts the reply Record with MessageCodec.toStringMap.
	 */
	public static HashMap getLatestCloseExchangeList(final ClientSession session, int settleType, Timestamp lastUpdate)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_LATEST_CLOSE_EXCHANGE_LIST", (byte) 6);
		builder.addInt(settleType);
		builder.addTimestamp(lastUpdate);
		final Packet result = session.sendCommand(builder);
		final Record list = MessageCodec.readRecord(result);
		return MessageCodec.toStringMap(list);
	}

	public static HashMap getLatestClosingList(final ClientSession session, int listType, Timestamp lastUpdate)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_LATEST_CLOSING_LIST", (byte) 6);
		builder.addInt(listType);
		builder.addTimestamp(lastUpdate);
		final Packet result = session.sendCommand(builder);
		final Record list = MessageCodec.readRecord(result);
		return MessageCodec.toStringMap(list);
	}

	public static HashMap getOpenPrice(final ClientSession session, int productType, Timestamp lastUpdate)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_OPEN_PRICE", (byte) 6);
		builder.addInt(productType);
		builder.addTimestamp(lastUpdate);
		final Packet result = session.sendCommand(builder);
		final Record list = MessageCodec.readRecord(result);
		return MessageCodec.toStringMap(list);
	}

	/**
	 * Expects exactly five entries in the reply record. Six is logged at level 3 and still
	 * returned, while four is logged and throws IllegalStateException.
	 */
	public static Record getLatestDataListEx(final ClientSession session, final String userList, final boolean isSettle)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_LATEST_DATA_LIST_EX", (byte) 6);
		builder.addString(userList);
		builder.addFlag(isSettle);

		final Packet result = session.sendCommand(builder);
		final Record list = MessageCodec.readRecord(result);

		final int size = list.size();
		if (size != 5) {
			session.logMessage(3, "Expected 5 items while getting latest data list, now: " + size);
			if (size < 5)
				throw new IllegalStateException("Expected 5 items while getting latest data list, now: " + size);
		}
		return list;
	}

	/**
	 * Applies the same five-entry check as getLatestDataListEx to the product setting reply.
	 */
	public static Record getProductSettingList(final ClientSession session, final String userList, final boolean isBuy, final int productType)
			throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_PRODUCT_SETTING_LIST", (byte) 6);
		builder.addString(userList);
		builder.addFlag(isBuy);
		builder.addInt(productType);

		final Packet result = session.sendCommand(builder);
		final Record list = MessageCodec.readRecord(result);

		final int size = list.size();
		if (size != 5) {
			session.logMessage(3, "Expected 5 items while getting product setting, now: " + size);
			if (size < 5)
				throw new IllegalStateException("Expected 5 items while getting product setting, now: " + size);
		}
		return list;
	}
	
	/**
	 * Fetches the branch's security settings and stores them on the session as a BaseRecord. Its
	 * id is branchId, its name is userId, and each setting is copied into a generic slot.
	 */
	public static void refreshSecuritySetting(final ClientSession session, final int branchId, final String userId) throws ServiceException, PacketException {
		final RequestBuilder builder = new RequestBuilder("GET_SECURITY_SETTING", (byte) 2);
		builder.addInt(branchId);
		builder.addString(userId);
		final Packet result = session.sendCommand(builder);
		final ResultSetWrapper list = MessageCodec.readWrapper(result);
		
		BaseRecord b = new BaseRecord();
		b.setId(branchId);
		b.setName(userId);
		// The record is logged before any setting is copied in, so the log reflects it with only
		// id and name set.
		session.logMessage(1, "Refresh Security Setting: " + b.toString());
		// With no row every setting keeps the record's default.
		final Record r = list.next() ? list.getRow() : new Record();
		// A setting is copied only when the field exists and is non-null, and it must then be an
		// Integer or the cast fails. The fields map in turn to reserved1 to reserved4 and then
		// sortOrder.
		if (r.hasField("nLoginFailLock")) {
			final Object v = r.getValueByName("nLoginFailLock");
			if (v != null) 
				b.setReserved1(((Integer)v).intValue());
		}
		if (r.hasField("nPasswordAgeDay")) {
			final Object v = r.getValueByName("nPasswordAgeDay");
			if (v != null) 
				b.setReserved2(((Integer)v).intValue());
		}
		if (r.hasField("nPasswordRemindDay")) {
			final Object v = r.getValueByName("nPasswordRemindDay");
			if (v != null) 
				b.setReserved3(((Integer)v).intValue());
		}
		if (r.hasField("nPasswordMinLength")) {
			final Object v = r.getValueByName("nPasswordMinLength");
			if (v != null) 
				b.setReserved4(((Integer)v).intValue());
		}
		if (r.hasField("nPasswordKeep")) {
			final Object v = r.getValueByName("nPasswordKeep");
			if (v != null) 
				b.setSortOrder(((Integer)v).intValue());
		}
		Object disabled;
		// nPasswordDisabled is handled differently: when it is missing or null, the type is set to
		// 0 explicitly rather than left unchanged.
		if (r.hasField("nPasswordDisabled") && (disabled = r.getValueByName("nPasswordDisabled")) != null) {
			b.setType(((Integer)disabled).intValue());
		} else {
			b.setType(0);
		}
		// The record reaches the session only after every available setting has been filled in.
		session.setClientProfile(b);
	}

	/**
	 * Unlike the rest, this is an instance method. A PacketException while decoding is printed and
	 * yields null instead of propagating, so callers must handle a null wrapper.
	 */
	public ResultSetWrapper getMarketOrderBatch(final String userId, final int isBuy, final int settle, final int nLowerPrice, BigDecimal lmtRate,
			final String productList, final String strRate, final ClientSession session) throws ServiceException, RetryableException {
		final RequestBuilder builder = new RequestBuilder("GET_MARKET_ORDER_BATCH", (byte) 2);
		builder.addString(userId);
		builder.addInt(isBuy);
		builder.addInt(settle);
		builder.addInt(nLowerPrice);
		builder.addDecimal(lmtRate);
		builder.addString(productList);
		builder.addString(strRate);

		final Packet result = session.sendCommand(builder);
		ResultSetWrapper tb = null;
		try {
			tb = MessageCodec.readWrapper(result);
		} catch (final PacketException ex) {
			ex.printStackTrace();
		}
		return tb;
	}
	
}
