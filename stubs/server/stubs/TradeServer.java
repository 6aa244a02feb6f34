/*
 * Stand-in trade server (not part of the app): replaces the application server (AS) the app's
 * client/ClientSession talks to. Framed TCP on 127.0.0.1, one reply per request: each request is
 * a FieldRow (tag 100 command, 101 reply kind, arguments from tag 0); replies are an int (1),
 * a status string (5), a Table (2) or a Record (6), with nested gzip blobs as trade/MessageCodec
 * reads them. State (accounts, sessions, positions, limit orders, balances) is in TradeBook,
 * prices come from the shared PriceFeed. Written from the app's request builders and readers.
 */
package stubs;

import com.zalrilio.i.tagged.CharsetResolver;
import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.FieldRow;
import com.zalrilio.i.tagged.IntTag;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.StringField;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.packet.Packet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import stubs.TradeBook.Account;
import stubs.TradeBook.Limit;
import stubs.TradeBook.Login;
import stubs.TradeBook.Position;
import stubs.TradeBook.Settlement;

public class TradeServer {

	/** One request: its argument row, the connection it came on and the login of its session. */
	static final class Req {
		final FieldRow row;
		final Conn conn;
		Login login;

		Req(FieldRow row, Conn conn) {
			this.row = row;
			this.conn = conn;
		}

		Object arg(int i) {
			try {
				return row.getValue(i);
			} catch (FieldNotFoundException e) {
				return null;
			}
		}

		String str(int i) {
			Object v = arg(i);
			return v == null ? null : v.toString();
		}

		int num(int i) {
			Object v = arg(i);
			return v instanceof Number ? ((Number) v).intValue() : v instanceof String ? Integer.parseInt((String) v) : 0;
		}

		long lng(int i) {
			Object v = arg(i);
			return v instanceof Number ? ((Number) v).longValue() : -1;
		}

		BigDecimal dec(int i) {
			Object v = arg(i);
			return v instanceof BigDecimal ? (BigDecimal) v : v instanceof Number ? new BigDecimal(v.toString()) : null;
		}

		boolean flag(int i) {
			Object v = arg(i);
			return Boolean.TRUE.equals(v) || v instanceof Number && ((Number) v).intValue() == 1;
		}
	}

	static final class Conn {
		Login login;
	}

	interface Handler {
		Object handle(Req q) throws Exception;
	}

	/** Where each command carries the session id; commands not listed use the connection's. */
	private static final Map<String, Integer> SESSION_ARG = new HashMap<>();
	/** Commands answered without a session. */
	private static final Set<String> OPEN = new HashSet<>(Arrays.asList("LOGIN_USER_BY_FRONT_END_EX2", "VERIFY_OTP",
			"SEND_EXCEPTION_LOG", "GET_USER_SESSION_OVERRIDE_CHECK_BY_AGENT"));
	static {
		for (String c : ("LOGOUT_USER GET_USER_CLIENT_CLUSTER_VIEW_GET LOGIN_USER_BY_AUTO_SWITCH LOGIN_USER_CLIENT_BY_AUTO_SWITCH"
				+ " AUTH_USER_EX GET_CLIENT_LIST_WITH_EFFECTIVE_MARGIN_BY_AGENT GET_MMMODE_TYPE GET_MMMODE SET_MMMODE"
				+ " GET_PRODUCT_SETTING_LIST GET_LATEST_SETTING_LIST GET_LATEST_DATA_LIST_EX GET_CLIENT_UPDATE_MAP_LT"
				+ " GET_CONSOLIDATE_ORDER GET_CONSOLIDATE_HISTORICAL_ORDER OPEN_MARKET_ORDER SETTLE_MARKET_ORDER"
				+ " COMBINE_HEDGE_SETTLE_MARKET_ORDER OPEN_OPTION_ORDER SET_LIMIT_OPEN_ORDER_SLTP SET_LIMIT_SETTLE_ORDER"
				+ " CANCEL_LIMIT_OPEN_ORDER CANCEL_LIMIT_SETTLE_ORDER GET_MARKET_ORDER_BATCH LOGIN_CLIENT LOGOUT_CLIENT"
				+ " SET_USER_PASSWORD SET_USER_AGENT_PASSWORD SET_CLIENT_FUNDEX SET_CLIENT_FUND_INTERNAL_TRANSFER GET_PAYOUT_RATE"
				+ " GET_GEN_OPTION_PLAN GET_GEN_OPTION_RETURN_RATE GET_GEN_OPTION_DNT_PLAN GET_GEN_OPTION_DNT_RETURN_RATE"
				+ " OPEN_GENERAL_OPTION_ORDER GENERAL_OPTION_EARLY_SETTLE").split(" "))
			SESSION_ARG.put(c, 0);
		SESSION_ARG.put("GET_FOREX_PRODUCT_LIST", 3);
		for (String c : "GET_ACCOUNT_OUTSTANDING_ORDER GET_ACCOUNT_STATEMENT_SETTLE_ORDER GET_ACCOUNT_CONSOLIDATE_OUTSTANDING_ORDER GET_ACCOUNT_STATEMENT_CONSOLIDATE_SETTLE_ORDER".split(" "))
			SESSION_ARG.put(c, 4);
	}

	private final PriceFeed feed;
	final TradeBook book;
	private final Options options;
	private final Map<String, Handler> handlers = new HashMap<>();
	private final List<Record> exceptionLogs = Collections.synchronizedList(new ArrayList<>());
	private final PriceFeed.Listener matcher;
	private ServerSocket server;
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());

	public TradeServer(PriceFeed feed, Path dataDir) throws IOException {
		this.feed = feed;
		this.book = new TradeBook(feed, dataDir);
		this.options = new Options(book);
		this.matcher = p -> {
			synchronized (book) {
				book.match();
				options.expire();
			}
		};
		register();
		options.register(handlers);
	}

	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		feed.addListener(matcher);
		Thread t = new Thread(this::acceptLoop, "trade-stand-in");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() {
		feed.removeListener(matcher);
		StubServers.closeQuietly(server);
		synchronized (sockets) {
			for (Socket s : sockets)
				StubServers.closeQuietly(s);
			sockets.clear();
		}
	}

	/** Whether the login holds a session (logged in and neither logged out nor taken over). */
	public boolean hasSession(String loginId) {
		synchronized (book) {
			Login l = book.logins.get(loginId);
			return l != null && l.session != null && book.sessions.get(l.session) == l;
		}
	}

	/** The exception-log records SEND_EXCEPTION_LOG has received, oldest first. */
	public List<Record> getExceptionLogs() {
		synchronized (exceptionLogs) {
			return new ArrayList<>(exceptionLogs);
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				sockets.add(s);
				Thread t = new Thread(() -> serve(s), "trade-stand-in-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		Conn conn = new Conn();
		try (Socket sock = s; InputStream in = sock.getInputStream(); OutputStream out = sock.getOutputStream()) {
			DataInputStream din = new DataInputStream(in);
			while (true) {
				int flags = din.read();
				if (flags < 0)
					return;
				boolean wide = (flags & 0x01) != 0;
				byte[] len = new byte[wide ? 4 : 2];
				din.readFully(len);
				int total = 0;
				for (byte b : len)
					total = (total << 8) | (b & 0xFF);
				byte[] frame = new byte[total];
				frame[0] = (byte) flags;
				System.arraycopy(len, 0, frame, 1, len.length);
				din.readFully(frame, 1 + len.length, total - 1 - len.length);
				Packet p = new Packet(true, false, true, true, 1024, 1024, 1024);
				p.parse(frame, total);
				Packet reply = reply(answer(FieldRow.read(p), conn));
				out.write(reply.toByteArray(false));
				out.flush();
			}
		} catch (Exception e) {
			// connection closed or a frame that does not parse: drop the connection
		} finally {
			sockets.remove(s);
		}
	}

	/** Runs one request: session check, then its handler, under the book's lock. */
	Object answer(FieldRow row, Conn conn) {
		Req q = new Req(row, conn);
		String cmd;
		try {
			cmd = row.getValue(100);
		} catch (FieldNotFoundException e) {
			return "Error!";
		}
		Handler h = handlers.get(cmd);
		if (h == null)
			return "Error!";
		synchronized (book) {
			book.match();
			options.expire();
			if (!OPEN.contains(cmd)) {
				Integer at = SESSION_ARG.get(cmd);
				Login who = at != null ? book.sessions.get(q.str(at)) : conn.login;
				if (who == null || who.session == null || book.sessions.get(who.session) != who)
					return invalidSession(cmd);
				conn.login = who;
				q.login = who;
			}
			try {
				return h.handle(q);
			} catch (Exception e) {
				return "Error!";
			}
		}
	}

	private static Object invalidSession(String cmd) {
		if (cmd.equals("GET_CLIENT_UPDATE_MAP_LT"))
			return Wire.rec("serverTime", new Timestamp(System.currentTimeMillis()), "isSessionValid", "0");
		if (cmd.equals("AUTH_USER_EX"))
			return Collections.singletonList(Wire.rec("sReturn", "Invalid Session!", "nLoginOverrideStatus", 1));
		return "Not Yet Authenticated!";
	}

	@SuppressWarnings("unchecked")
	private static Packet reply(Object result) throws Exception {
		Packet p = new Packet(true, false, true, true, 1024, 1024, 1024);
		CharsetResolver cs = new CharsetResolver();
		if (result instanceof Integer) {
			p.setMsgId((byte) 1);
			new IntTag("", (Integer) result).encode(p, cs, false);
		} else if (result instanceof String) {
			p.setMsgId((byte) 5);
			new StringField("", (String) result).encode(p, cs, false);
		} else if (result instanceof Record) {
			p.setMsgId((byte) 6);
			((Record) result).write(p, cs);
		} else {
			p.setMsgId((byte) 2);
			Table t = result instanceof Table ? (Table) result : Wire.table((List<Record>) result);
			t.write(p, cs);
		}
		p.finalizeMessage();
		return p;
	}

	// ---------------------------------------------------------------- helpers

	static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	static Timestamp tradeDate() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/** The session's account with this code, or its first one when the code names none of them. */
	static Account account(Login l, String code) {
		for (Account a : l.accounts)
			if (a.code.equals(code) || a.loginId.equals(code))
				return a;
		return l.accounts.isEmpty() ? null : l.accounts.get(0);
	}

	private PriceFeed.Product product(Req q, int i) {
		Object v = q.arg(i);
		if (v instanceof Number)
			return feed.productByCode(((Number) v).intValue());
		PriceFeed.Product p = v == null ? null : feed.product(v.toString());
		if (p == null && v != null)
			for (PriceFeed.Product x : feed.products())
				if (x.qsSymbol.equals(v.toString()))
					p = x;
		return p;
	}

	private static Record orderReply(int reply, String message, Object... more) {
		List<Object> kv = new ArrayList<>(Arrays.asList("nResult", reply == 1 ? 1 : 0, "nReply", reply, "sMessage", message));
		kv.addAll(Arrays.asList(more));
		return Wire.rec(kv.toArray());
	}

	// ---------------------------------------------------------------- records

	private Record clientAccount(Account a) {
		return Wire.record(Wire.CLIENT, Wire.map("sObjName", "FXClient", "bLite", false, "sClientCode", a.code, "nBranchCode",
				TradeBook.BRANCH, "dtChgTimestamp", new Timestamp(a.stamp), "sAgentCode", a.agentCode, "sLoginID", a.loginId,
				"sFirstName", a.firstName, "sLastName", a.lastName, "nClientStatusType", 1, "nChgDiscount", a.chg[0],
				"nChgAccount", a.chg[1], "nChgProductParam", a.chg[2], "nChgOrder", a.chg[3], "nChgOrderSettle", a.chg[4],
				"nChgLimitOpen", a.chg[5], "nChgLimitSettle", a.chg[6]));
	}

	private List<Record> clientList(Login l) {
		List<Record> out = new ArrayList<>();
		for (Account a : listed(l)) {
			out.add(withParameterMap(clientAccount(a)));
		}
		return out;
	}

	/** l's accounts in its client list: a client logged in on its own leaves its agent's list (TabMain's override alert). */
	private List<Account> listed(Login l) {
		List<Account> out = new ArrayList<>(l.accounts);
		if (l.agent)
			out.removeIf(a -> book.logins.get(a.loginId).session != null);
		return out;
	}

	/** ClientAccount reads parameterMap (as MessageCodec.putParameterMap writes it) after the counters. */
	private static Record withParameterMap(Record r) {
		return withParameterMap(r, null);
	}

	/** params (string values) as the nested record MessageCodec.extractParameterMap reads; null sends none. */
	private static Record withParameterMap(Record r, Record params) {
		ArrayList<com.zalrilio.i.tagged.Tag> f = new ArrayList<>();
		for (int i = 0; i < r.size(); i++)
			f.add(r.getFieldAt(i));
		f.add(new com.zalrilio.i.tagged.BytesValue("parameterMap", params == null ? null : Wire.blob(params)));
		return new Record(f);
	}

	private Record loginRecord(Login l, String loginId, int status) {
		boolean ok = l != null && (status == 1 || status == 2);
		List<Object> kv = new ArrayList<>(Arrays.asList("sLoginID", l != null ? l.loginId : loginId, "nLoginStatus", status,
				"sSessionID", ok ? l.session : "", "bAgent", l != null && l.agent, "sUserCode", l != null ? l.code : "",
				"nBranchCode", TradeBook.BRANCH, "sFirstName", l != null ? l.firstName : "", "sLastName", l != null ? l.lastName : "",
				"sBranchCompanyName", "Stand-in Branch", "sBranchCurrency", "USD", "nSecurityStatus", l != null ? l.securityStatus : 0,
				"nAgentGroupType", 0, "dtCurrentTrade", tradeDate(), "nErrorLoginType", 0,
				"serverGMT", (long) TimeZone.getDefault().getRawOffset(), "serverTimeZone", TimeZone.getDefault().getID(),
				"n2FAMode", l != null ? l.twoFAMode : 0));
		if (ok)
			kv.addAll(Arrays.asList("clientList", Wire.blob(clientList(l))));
		if (ok && l.twoFAMode == 1)
			kv.addAll(Arrays.asList("sOTPSecret", l.otpSecret));
		return Wire.rec(kv.toArray());
	}

	private Map<String, Object> orderFields(Position p) {
		BigDecimal fl = book.floating(p);
		return Wire.map("nOrder", (int) p.id, "nTicket", (int) p.id, "nID", (int) p.id, "dtCreate", new Timestamp(p.time),
				"dtCreateTrade", tradeDate(), "dtOutstanding", new Timestamp(p.time), "dtOutstandingTrade", tradeDate(),
				"dtProcessed", new Timestamp(p.time), "dtProcessedTrade", tradeDate(), "sClientCode", p.account.code,
				"nBranchCode", TradeBook.BRANCH, "sAgentCode", p.account.agentCode, "nMarketCode", p.product.marketCode,
				"nSide", p.side, "nSize", p.open, "nOrgOrderSize", p.size, "nOutstandingSize", p.open, "numPrice", p.price,
				"numPreRequotePrice", p.price, "nOrderType", p.orderType, "nOrderStatusType", 1, "sProductName",
				p.product.description, "nDecimal", p.product.decimals, "nUnitContractSize", p.product.contractSize,
				"numDayMarginMBP", book.params(p.product).dayMargin, "numDayHedgeMarginMBP", book.params(p.product).dayHedgeMargin,
				"numFloatingPL", fl, "numStopLoss", p.stopLoss, "numTakeProfit", p.takeProfit, "numMarketPrice",
				book.closePrice(p.product, p.side), "numOpenPrice", p.price, "nOpenOrder", (int) p.id, "nOpenSize", p.size,
				"dtOpenOutstandingTrade", tradeDate(), "nLimitOpenID", (int) p.limitOpenId, "nType", 1, "sRefID", p.remark);
	}

	private Record orderOpen(Position p) {
		Map<String, Object> m = orderFields(p);
		m.put("sObjName", "FXOrderOpen");
		return Wire.record(Wire.ORDER_OPEN, m);
	}

	private Map<String, Object> settleFields(Settlement s) {
		Position p = s.position;
		return Wire.map("sObjName", "FXOrderSettle", "nID", (int) s.id, "nOpenID", (int) p.id, "nSettleID", (int) s.id,
				"nOrder", (int) s.id, "nSettleOrder", (int) s.id, "nTicket", (int) s.id, "sClientCode", p.account.code,
				"nBranchCode", TradeBook.BRANCH, "nMarketCode", p.product.marketCode, "nSettleSide", 1 - p.side, "nOpenSide", p.side,
				"nSide", 1 - p.side, "nSize", s.size, "nOrgOrderSize", p.size, "numPrice", s.price, "numSettlePrice", s.price,
				"numPreRequotePrice", s.price, "nOrderSettleType", 1, "nOrderSettleStatusType", 1, "nOrderType", 1,
				"nOrderStatusType", 2, "dtCreate", new Timestamp(s.time), "dtExecute", new Timestamp(s.time), "dtProcessed",
				new Timestamp(s.time), "nOpenOrder", (int) p.id, "nOSOrder", (int) p.id, "numOpenPrice", p.price, "numOSPrice",
				p.price, "dtOpenTrade", new Timestamp(p.time), "dtOutstandingTrade", new Timestamp(p.time), "dtOpenOutstandingTrade",
				new Timestamp(p.time), "numPL", s.pl, "numOrderPL", s.pl, "numCommission", s.commission, "sAgentCode",
				p.account.agentCode, "sProductName", p.product.description, "nDecimal", p.product.decimals, "nUnitContractSize",
				p.product.contractSize, "nOpenSize", p.size, "nLimitStopID", (int) s.limitSettleId, "nType", 2, "nOrgOrderSize", p.size, "nOptionType", null);
	}

	private Map<String, Object> limitFields(Limit l) {
		Position p = l.position;
		BigDecimal filled = l.status == TradeBook.LIMIT_DONE ? l.size : BigDecimal.ZERO;
		return Wire.map("sObjName", l.settle ? "FXLimitSettle" : "FXLimitOpen", "nLimitOpenID", (int) l.id, "nLimitStopID",
				(int) l.id, "nID", l.settle ? (int) p.id : (int) l.id, "nOrder", (int) (l.settle ? p.id : l.orderId), "nTicket",
				(int) (l.settle ? p.id : l.id), "dtCreate", new Timestamp(l.time), "dtOutstanding", new Timestamp(l.time),
				"dtExecute", new Timestamp(l.time), "dtProcessed", new Timestamp(l.time), "sClientCode", l.account.code,
				"nBranchCode", TradeBook.BRANCH, "nMarketCode", l.product.marketCode, "nSide", l.side, "nOpenSide",
				l.settle ? p.side : l.side, "nSettleSide", l.settle ? 1 - p.side : l.side, "nSize", l.size, "nOrderSize", l.size,
				"nOrgOrderSize", l.size, "nFilledSize", filled, "nRemainSize", l.size.subtract(filled), "nOrderType", l.tif,
				"nOrderSettleType", l.tif, "numLimitPrice", l.limit, "numStopPrice", l.stop, "numStopLoss", l.stopLoss,
				"numTakeProfit", l.takeProfit, "nOrderStatusType", l.settle ? limitSettleStatus(l.status) : l.status, "nOrderSettleStatusType", l.status, "dtLimitReached",
				l.reached == 0 ? null : new Timestamp(l.reached), "dtActivated", new Timestamp(l.time), "sProductName",
				l.product.description, "nDecimal", l.product.decimals, "numPrice", l.limit != null ? l.limit : l.stop, "numOpenPrice",
				l.settle ? p.price : null, "sAgentCode", l.account.agentCode, "nChangeID", (int) l.changeId, "nType", l.settle ? 4 : 3,
				"nUnitContractSize", l.product.contractSize, "nOutstandingSize", l.size.subtract(filled));
	}

	/** A limit settle row's status in the app's table for that kind (trade.DealerHoldStatus: 1 effective, 2 done, 3 cancelled). */
	private static int limitSettleStatus(int status) {
		return status == TradeBook.LIMIT_EFFECTIVE ? 1 : status == TradeBook.LIMIT_DONE ? 2 : 3;
	}

	private Record limitRecord(Limit l) {
		return Wire.record(l.settle ? Wire.LIMIT_SETTLE : Wire.LIMIT_OPEN, limitFields(l));
	}

	/**
	 * The day's orders of an account (the pending list the client watches for order results): its
	 * limit open orders, status 6 while waiting, 1 once filled (nothing left outstanding), 4 cancelled.
	 */
	private List<Record> dailyOrders(Account a) {
		List<Record> rows = new ArrayList<>();
		for (Limit l : book.limits)
			if (l.account == a && !l.settle) {
				boolean waiting = l.status == TradeBook.LIMIT_EFFECTIVE;
				rows.add(Wire.record(Wire.ORDER_OPEN, Wire.map("sObjName", "FXOrderOpen", "nOrder", (int) l.id, "nTicket", (int) l.id,
						"nID", (int) l.id, "dtCreate", new Timestamp(l.time), "sClientCode", a.code, "nMarketCode", l.product.marketCode,
						"nSide", l.side, "nSize", l.size, "nOrgOrderSize", l.size, "nOutstandingSize", waiting ? l.size : BigDecimal.ZERO,
						"numPrice", l.limit != null ? l.limit : l.stop, "nOrderType", 2, "nOrderStatusType", waiting ? 6
								: l.status == TradeBook.LIMIT_DONE ? 1 : 4, "sProductName", l.product.description,
						"nDecimal", l.product.decimals)));
			}
		return rows;
	}

	private Record productParam(Account a, PriceFeed.Product p) {
		TradeBook.Params pr = book.params(p);
		return Wire.record(Wire.PRODUCT_PARAM, Wire.map("sObjName", "FXClientProductParam", "sClientCode", a == null ? "" : a.code,
				"nMarketCode", p.marketCode, "sDescription", p.description, "sQSDescription", p.qsSymbol, "nMarketType", 1,
				"nBidSide", 1, "nAskSide", 1, "nDecimal", p.decimals, "nPipette", p.decimals,
				"nPriceSpread", p.spread.movePointRight(p.decimals).intValue(), "nOCOLimit", 10, "nOCOStop", 10,
				"nPriceLimitVariationLimit", 10, "nPriceStopVariationLimit", 10, "nSLTPVariationLimit", 10, "nInterestDayCount", 360,
				"nForexProductCode", p.marketCode, "nContractSize", p.contractSize, "numDayCommission", pr.commission,
				"numDayMargin", pr.dayMargin, "numDayHedgeMargin", pr.dayHedgeMargin, "nMarginType", 1, "sCategory", "FX",
				// time in force bits (OrderListUtil.tifNamesFromFlags): 8 Daily, 16 GTF, 32 GTC
				"sName", p.description, "nLimitOpenPerm", 56, "nLimitStopPerm", 56, "nMinChange", 1, "nConversionType", 1,
				"nCurrencyType", 3, "nSort", p.marketCode, "numRescaleRatio", BigDecimal.ONE, "sUnit", "Lot", "nType", 1,
				"sTypeName", "FX", "sNameEn", p.description, "sNameZhS", p.description, "sNameZhTw", p.description,
				// tradability/visibility are bit sets: 1 quote board, 2 chart (Quote and Chart read them so)
				"nTradability", 3, "nVisibility", 3, "nBOTradability", 1, "numMinTrade", pr.minLot, "bMinTradeBySize", false,
				"numMinTradeMultiple", pr.lotStep, "numMaxTrade", pr.maxLot, "nDecimalTrade", pr.lotStep.scale(), "nMasterType", 1,
				// option desk (Options): option id = market code, the quote symbol for the option screens, premium per lot
				// and the order types offered (2 option, 8 long binary, 11 PRI, 12 short binary)
				"nOptionID", p.marketCode, "sPayoutName", p.qsSymbol, "numPremium", BigDecimal.TEN, "sOptionList", "2,8,11,12"));
	}

	private Map<String, Object> balanceFields(Account a) {
		BigDecimal floating = book.floating(a), margin = book.margin(a), balance = book.balance(a);
		return Wire.map("sObjName", "FXClientAccount", "sClientCode", a.code, "dtDate", tradeDate(), "dtRecordTrade", tradeDate(),
				"numCommission", a.commission, "numPL", a.pl, "numBalance", balance, "numMarginDeposit", a.deposit,
				"numMarginWithdrawal", a.withdrawal, "numDeposit", a.deposit, "numWithdrawal", a.withdrawal, "nCalcDecimal", 2,
				"numCredit", a.credit, "numFloatingPL", floating, "numNecessaryMargin", margin, "numProjectedMargin", margin,
				"numEM", book.equity(a), "sCurrencyDescription", "USD", "sFirstName", a.firstName, "sLastName", a.lastName,
				"sBranchName", "Stand-in Branch");
	}

	private Record branch() {
		Map<String, Object> m = Wire.map("nBranchCode", TradeBook.BRANCH, "sBranchName", "Stand-in Branch", "nBranchCurrencyType", 3,
				"nBranchType", 1, "nMarketType", 1, "sPhone", "", "sCurrentTradeDate", new SimpleDateFormat("MM/dd/yyyy").format(tradeDate()),
				"nOutstandingSizeLimit", new BigDecimal(500), "nMinSize", new BigDecimal("0.1"), "nMaxSize", new BigDecimal(50),
				"nOCOLimit", 10, "nPriceLimitVariationLimit", 10, "nPriceStopVariationLimit", 10, "nPriceLimitOpenVariationLimit", 10,
				"nSLTPVariationLimit", 10, "nAutoRejectLimit", 0, "nAutoSizeLimit", new BigDecimal(50), "bFXQuote", true,
				"bAutoAccept", true, "nChgOverall", book.chgOverall, "numUSDRate", BigDecimal.ONE, "dtDate", tradeDate(),
				"bEnableStopLossTakeProfit", true);
		for (String pair : new String[] { "JPY:USD/JPY", "AUDUSD:AUD/USD", "EUR:EUR/USD", "GBP:GBP/USD" }) {
			PriceFeed.Product p = feed.product(pair.split(":")[1]);
			if (p != null)
				m.put("num" + pair.split(":")[0] + "Rate", feed.bid(p));
		}
		// branch settings the account screens read: minimum withdrawal/transfer, PIN length range, the
		// Margin Deposit link to the settings' PaymentSite
		return withParameterMap(Wire.record(Wire.BRANCH, m), Wire.rec("nMarginOutMultiply", "100",
				"nClientServicePasswordMinLength", "4", "nClientServicePasswordMaxLength", "6", "nPaymentEnable", "1"));
	}

	// ---------------------------------------------------------------- handlers

	private void on(String cmd, Handler h) {
		handlers.put(cmd, h);
	}

	private void register() {
		// ---- login and session
		on("LOGIN_USER_BY_FRONT_END_EX2", q -> {
			Login l = book.logins.get(q.str(0));
			if (l == null || !l.password.equals(q.str(1)))
				return loginRecord(null, q.str(0), 10);
			if (l.session != null && book.sessions.containsKey(l.session) && !q.flag(2))
				return loginRecord(l, l.loginId, 13);
			if (l.session != null)
				book.sessions.remove(l.session);
			l.session = book.newSessionId();
			l.otpPassed = false;
			book.sessions.put(l.session, l);
			q.conn.login = l;
			return loginRecord(l, l.loginId, l.agent ? 1 : 2);
		});
		on("LOGIN_USER_BY_AUTO_SWITCH", q -> {
			// [session, login id of the account switched to, agent flag, current account type, 6]
			Login to = book.logins.get(q.str(1));
			if (to == null || to == q.login || !book.group(q.login).contains(to))
				return loginRecord(q.login, q.login.loginId, q.login.agent ? 1 : 2);
			book.sessions.remove(q.login.session);
			q.login.session = null;
			to.session = book.newSessionId();
			book.sessions.put(to.session, to);
			q.conn.login = to;
			return loginRecord(to, to.loginId, to.agent ? 1 : 2);
		});
		on("LOGOUT_USER", q -> {
			book.sessions.remove(q.login.session);
			q.login.session = null;
			q.conn.login = null;
			return 1;
		});
		// a reconnect's re-auth (answer() checked the session): the app keeps the change stamps it last
		// polled, so its next poll fetches what changed while it was away
		on("AUTH_USER_EX", q -> "Done!");
		on("GET_USER_CLIENT_CLUSTER_VIEW_GET", q -> {
			List<Record> rows = new ArrayList<>();
			if (q.login.agent)
				for (Account a : q.login.accounts)
					rows.add(Wire.rec("nBranchCode", TradeBook.BRANCH, "sClientLoginID", a.loginId, "sClientCode", a.code,
							"sAgentLoginID", q.login.loginId, "sAgentCode", a.agentCode, "sAccountType", q.login.accountType,
							"sServerName", "stand-in", "bCurrent", true, "sLastAccountType", q.login.accountType));
			else // one row per account type of the person, the logged-in one current
				for (Login l : book.group(q.login))
					rows.add(Wire.rec("nBranchCode", TradeBook.BRANCH, "sClientLoginID", l.loginId, "sClientCode", l.code,
							"sAgentLoginID", "", "sAgentCode", "", "sAccountType", l.accountType,
							"sServerName", "stand-in", "bCurrent", l == q.login, "sLastAccountType", q.login.accountType));
			return rows;
		});
		on("GET_USER_SESSION_OVERRIDE_CHECK_BY_AGENT", q -> {
			int status = 0;
			for (String id : q.str(0).split(";")) { // the client codes the agent's list dropped
				Account a = book.accounts.get(id);
				if (a != null && book.logins.get(a.loginId).session != null)
					status = 3; // the client logged in on its own
			}
			return Collections.singletonList(Wire.rec("nLoginOverrideStatus", status));
		});
		on("VERIFY_OTP", q -> {
			Login l = book.logins.get(q.str(0));
			boolean ok = l != null && l.otpSecret != null && q.str(2) != null
					&& TradeBook.checkTotp(l.otpSecret, q.str(2).trim(), System.currentTimeMillis());
			if (ok)
				l.otpPassed = true;
			return Collections.singletonList(Wire.rec("nResult", ok ? 1 : 0, "sMessage", ok ? "Success" : "Invalid One-time Password"));
		});
		on("GET_SECURITY_SETTING", q -> Collections.singletonList(Wire.rec("nLoginFailLock", 5, "nPasswordAgeDay", 90,
				"nPasswordRemindDay", 7, "nPasswordMinLength", 6, "nPasswordKeep", 1, "nPasswordDisabled", 0)));
		on("SET_USER_PASSWORD", q -> {
			// the app's callers pass the old and new password in either order: the one equal to the current password is the old one
			String a = q.str(2), b = q.str(3);
			String fresh = q.login.password.equals(b) ? a : q.login.password.equals(a) ? b : null;
			if (fresh == null || fresh.length() < 6)
				return 10;
			if (fresh.equals(q.login.password))
				return 12;
			q.login.password = fresh;
			if (q.login.securityStatus == -1 || q.login.securityStatus == -3)
				q.login.securityStatus = 0;
			return 1;
		});
		on("SET_USER_AGENT_PASSWORD", q -> {
			String a = q.str(1), b = q.str(2);
			String fresh = q.login.pin.equals(a) ? b : q.login.pin.equals(b) ? a : null;
			if (fresh == null || fresh.isEmpty())
				return 10;
			if (fresh.equals(q.login.pin))
				return 12;
			q.login.pin = fresh;
			if (q.login.securityStatus == -4 || q.login.securityStatus == -1)
				q.login.securityStatus = 0;
			return 1;
		});
		on("LOGIN_CLIENT", q -> {
			// [session, client code, branch, the client's password]: a wrong password is status 11
			Account a = account(q.login, q.str(1));
			return a != null && a.code.equals(q.str(1)) && !book.logins.get(a.loginId).password.equals(q.str(3)) ? 11
					: setActive(q, q.str(1), true);
		});
		on("LOGOUT_CLIENT", q -> setActive(q, q.str(1), false));
		on("LOGIN_USER_CLIENT_BY_AUTO_SWITCH", q -> {
			int n = 0;
			for (String c : q.str(1).split(";"))
				if (!c.isEmpty() && setActive(q, c, true) == 1)
					n++;
			return n;
		});

		// ---- accounts, products, lists
		on("GET_CLIENT_LIST_WITH_EFFECTIVE_MARGIN_BY_AGENT", q -> {
			List<Record> rows = new ArrayList<>();
			for (Account a : q.login.accounts)
				rows.add(Wire.rec("sClientCode", a.code, "sAgentCode", a.agentCode, "numEffMargin", book.equity(a),
						"numNecessaryMargin", book.margin(a), "numFloatingPL", book.floating(a), "numBalance", book.balance(a),
						"nLoginStatus", a.active ? 1 : 0, "nAgentGroupType", 0));
			return rows;
		});
		on("GET_FOREX_PRODUCT_LIST", q -> {
			List<Record> rows = new ArrayList<>();
			for (PriceFeed.Product p : feed.products()) {
				TradeBook.Params pr = book.params(p);
				rows.add(Wire.rec("nMarketCode", p.marketCode, "nContractSize", p.contractSize, "sForexProductDescription",
						p.description, "numDayMargin", pr.dayMargin, "numDayHedgeMargin", pr.dayHedgeMargin, "nMarginType", 1));
			}
			return rows;
		});
		on("GET_ACCOUNT_BALANCE", q -> {
			Account a = account(q.login, q.str(0));
			// AccountBalance adds the day's movements to numBalance: send the opening balance and, as
			// deposits, only what came in since; a day over before the stand-in started had none of them
			Map<String, Object> m = balanceFields(a);
			m.put("numBalance", a.opening);
			m.put("numDeposit", a.deposit.subtract(a.opening));
			m.put("numMarginDeposit", a.deposit.subtract(a.opening));
			if (dayAsked(q) + 86400000L <= book.started) {
				for (String k : "numDeposit numMarginDeposit numWithdrawal numMarginWithdrawal numPL numCommission numFloatingPL numNecessaryMargin numProjectedMargin".split(" "))
					m.put(k, BigDecimal.ZERO);
				m.put("numEM", a.opening);
			}
			return Collections.singletonList(Wire.record(Wire.ACCOUNT_BALANCE, m));
		});
		on("GET_ACCOUNT_OUTSTANDING_ORDER", q -> {
			List<Record> rows = new ArrayList<>();
			for (Position p : book.positions)
				if (p.account == account(q.login, q.str(0)))
					rows.add(orderOpen(p));
			return rows;
		});
		on("GET_ACCOUNT_CONSOLIDATE_OUTSTANDING_ORDER", q -> {
			// the open positions already opened by the end of the day asked
			long end = dayAsked(q) + 86400000L;
			List<Record> rows = new ArrayList<>();
			for (Position p : book.positions)
				if (p.account == account(q.login, q.str(0)) && p.time < end)
					rows.add(Wire.record(Wire.TRADE, orderFields(p)));
			return rows;
		});
		on("GET_ACCOUNT_STATEMENT_SETTLE_ORDER", q -> statement(q, Wire.ORDER_SETTLE));
		on("GET_ACCOUNT_STATEMENT_CONSOLIDATE_SETTLE_ORDER", q -> statement(q, Wire.ORDER_RECORD));
		on("GET_CONSOLIDATE_ORDER", q -> {
			List<Record> rows = new ArrayList<>();
			for (Position p : book.positions)
				if (q.login.accounts.contains(p.account))
					rows.add(Wire.record(Wire.TRADE, orderFields(p)));
			for (Limit l : book.limits)
				if (q.login.accounts.contains(l.account) && l.status == TradeBook.LIMIT_EFFECTIVE)
					rows.add(Wire.record(Wire.TRADE, limitFields(l)));
			for (Options.Option o : options.options)
				if (q.login.accounts.contains(o.account) && o.status == Options.EFFECTIVE)
					rows.add(Wire.record(Wire.TRADE + Wire.OPTION_TRADE, options.fields(o)));
			return rows;
		});
		on("GET_CONSOLIDATE_HISTORICAL_ORDER", q -> {
			// the client adds its zone's raw offset to both bounds (ConsolidateOrderRequests)
			long offset = TimeZone.getDefault().getRawOffset();
			long from = q.arg(1) instanceof Timestamp ? ((Timestamp) q.arg(1)).getTime() - offset : 0;
			long to = q.arg(2) instanceof Timestamp ? ((Timestamp) q.arg(2)).getTime() - offset : Long.MAX_VALUE - 86400000L;
			List<Record> rows = new ArrayList<>();
			for (Settlement s : book.settlements)
				if (q.login.accounts.contains(s.position.account) && s.time >= from && s.time <= to + 86400000L)
					rows.add(Wire.record(Wire.ORDER_RECORD, settleFields(s)));
			for (Options.Option o : options.options)
				if (q.login.accounts.contains(o.account) && o.status != Options.EFFECTIVE && o.closed >= from && o.closed <= to + 86400000L)
					rows.add(Wire.record(Wire.ORDER_RECORD, options.fields(o)));
			return rows;
		});
		on("GET_LATEST_SETTING_LIST", q -> {
			List<Record> products = new ArrayList<>(), balances = new ArrayList<>();
			for (Account a : q.login.accounts) {
				for (PriceFeed.Product p : feed.products())
					products.add(productParam(a, p));
				balances.add(Wire.record(Wire.DAILY_BALANCE, balanceFields(a)));
			}
			Record agent = q.login.agent ? withParameterMap(Wire.rec("nBranchCode", TradeBook.BRANCH, "sAgentCode", q.login.code, "sLoginID",
					q.login.loginId), Wire.rec()) : null; // an empty parameter map (a nested null is not written)
			return Wire.rec("branch", Wire.blob(branch()), "products", Wire.blob(products), "accounts", Wire.blob(balances),
					"agent", Wire.blob(agent));
		});
		on("GET_LATEST_DATA_LIST_EX", q -> {
			List<Record> open = new ArrayList<>(), lo = new ArrayList<>(), ls = new ArrayList<>(), settles = new ArrayList<>();
			for (Position p : book.positions)
				if (q.login.accounts.contains(p.account))
					open.add(orderOpen(p));
			for (Options.Option o : options.options)
				if (q.login.accounts.contains(o.account) && o.status == Options.EFFECTIVE)
					open.add(Wire.record(Wire.ORDER_OPEN, options.fields(o)));
			for (Limit l : book.limits)
				if (q.login.accounts.contains(l.account) && l.status == TradeBook.LIMIT_EFFECTIVE)
					(l.settle ? ls : lo).add(limitRecord(l));
			List<Record> pending = new ArrayList<>();
			for (Settlement s : book.settlements)
				if (q.login.accounts.contains(s.position.account) && s.time >= tradeDate().getTime())
					settles.add(Wire.record(Wire.ORDER_SETTLE, settleFields(s)));
			for (Account a : q.login.accounts)
				pending.addAll(dailyOrders(a));
			return Wire.rec("openOrders", Wire.blob(open), "limitOpen", Wire.blob(lo), "limitSettle", Wire.blob(ls), "pending",
					Wire.blob(pending), "settleOrders", Wire.blob(settles));
		});
		on("GET_PRODUCT_SETTING_LIST", q -> {
			List<com.zalrilio.i.tagged.Tag> matrix = new ArrayList<>(), rebase = new ArrayList<>(), prev = new ArrayList<>(),
					today = new ArrayList<>();
			String date = new SimpleDateFormat("MM/dd/yyyy").format(tradeDate());
			for (PriceFeed.Product p : feed.products()) {
				String key = String.valueOf(p.marketCode);
				prev.add(Wire.tag(key, date + "!@#" + p.start.toPlainString()));
				today.add(Wire.tag(key, p.start.toPlainString()));
				// a USD/xxx product's P/L is in xxx: divide by its own price (currency 0) to get USD
				int op = p.description.startsWith("USD/") ? 2 : 0;
				matrix.add(Wire.tag(key, Wire.blob(Arrays.asList(Wire.rec("sObjName", "MatrixPLKey", "nBranchCurrency", 3,
						"nProductCurrency", 0, "nMarketCode", p.marketCode), Wire.rec("sObjName", "MatrixPL", "nMatrixID",
						p.marketCode, "nBranchCurrency", 3, "nProductCurrency", 0, "nMarketCode", p.marketCode, "nOperator1", op,
						"nCurrency1", 0, "nOperator2", 0, "nCurrency2", 0)))));
				rebase.add(Wire.tag(key, Wire.blob(Arrays.asList(Wire.rec("sObjName", "MatrixRebaseKey", "nBranchCurrency", 3,
						"nProductCurrency", 0, "nMarketCode", p.marketCode), Wire.rec("sObjName", "MatrixRebase", "nMatrixID",
						p.marketCode, "nBranchCurrency", 3, "nProductCurrency", 0, "nMarketCode", p.marketCode, "nOperator1", op,
						"nCurrency1", 0, "nOperator2", 0, "nCurrency2", 0)))));
			}
			return Wire.rec("exchangeRates", Wire.blob(new Record(new ArrayList<>(matrix))), "prevClosing",
					Wire.blob(new Record(new ArrayList<>(prev))), "todayClosing", Wire.blob(new Record(new ArrayList<>(today))),
					"rebase", Wire.blob(new Record(new ArrayList<>(rebase))), "dtLastUpdate", new Timestamp(book.started));
		});
		on("GET_LATEST_CLOSING_LIST", q -> closing(q, true));
		on("GET_OPEN_PRICE", q -> closing(q, false));
		on("GET_LATEST_CLOSE_EXCHANGE_LIST", q -> unchanged(q) ? Wire.rec("dtMaxUpdate", new Timestamp(book.started))
				: Wire.rec("dtLastUpdate", new Timestamp(book.started)));
		on("GET_CLIENT_UPDATE_MAP_LT", this::updateMap);

		// ---- orders
		on("OPEN_MARKET_ORDER", q -> {
			Account a = account(q.login, q.str(2));
			PriceFeed.Product p = product(q, 4);
			int side = q.num(6);
			BigDecimal size = q.dec(7);
			if (p == null || a == null)
				return Collections.singletonList(orderReply(2, "Invalid Product"));
			String bad = book.checkSize(p, size);
			if (bad != null)
				return Collections.singletonList(orderReply(2, bad));
			BigDecimal price = book.openPrice(p, side);
			if (book.free(a).compareTo(size.multiply(book.params(p).dayMargin)) < 0)
				return Collections.singletonList(orderReply(420, "Insufficient EM, Cancelled"));
			Position pos = book.open(a, p, side, size, price, 1);
			pos.stopLoss = q.dec(10);
			pos.takeProfit = q.dec(11);
			pos.remark = q.str(12);
			return Collections.singletonList(orderReply(1, "Success", "nTicket", (int) pos.id, "nOrder", (int) pos.id,
					"bManual", false, "nLimitVariation", 0, "numOrderPrice", price, "sSettleExecutions", ""));
		});
		on("SETTLE_MARKET_ORDER", q -> {
			Position pos = book.position(q.lng(2));
			BigDecimal size = q.dec(8);
			if (pos == null || !q.login.accounts.contains(pos.account))
				return Collections.singletonList(orderReply(2, "Order Not Found"));
			if (size == null || size.signum() <= 0 || size.compareTo(pos.open) > 0)
				size = pos.open;
			BigDecimal price = book.closePrice(pos.product, pos.side);
			Settlement s = book.settle(pos, size, price);
			return Collections.singletonList(orderReply(1, "Success", "nTicket", (int) s.id, "nOrder", (int) s.id, "bManual",
					false, "nLimitVariation", 0, "numSettlePrice", price));
		});
		on("COMBINE_HEDGE_SETTLE_MARKET_ORDER", q -> {
			String[] refs = q.str(7) == null ? new String[0] : q.str(7).split(";");
			String[] lots = q.str(8) == null ? new String[0] : q.str(8).split(";");
			BigDecimal last = null;
			long lastId = 0;
			// the client's lists start and end with ';' (";t1;t2;"): empty entries are skipped
			for (int i = 0; i < refs.length; i++) {
				if (refs[i].trim().isEmpty())
					continue;
				Position pos = book.position(Long.parseLong(refs[i].trim()));
				if (pos == null || !q.login.accounts.contains(pos.account))
					return Collections.singletonList(orderReply(2, "Order Not Found"));
				BigDecimal size = i < lots.length && !lots[i].isEmpty() ? new BigDecimal(lots[i].trim()).min(pos.open) : pos.open;
				last = book.closePrice(pos.product, pos.side);
				lastId = book.settle(pos, size, last).id;
			}
			if (last == null)
				return Collections.singletonList(orderReply(2, "Order Not Found"));
			return Collections.singletonList(orderReply(1, "Success", "bManual", false, "nOrder", (int) lastId, "numSettlePrice", last));
		});
		on("SET_LIMIT_OPEN_ORDER_SLTP", q -> {
			Limit l = q.arg(2) == null ? null : book.limit(q.lng(2), false);
			if (q.arg(2) != null && (l == null || l.status != TradeBook.LIMIT_EFFECTIVE || !q.login.accounts.contains(l.account)))
				return Collections.singletonList(orderReply(2, "Order Not Found"));
			if (l == null) {
				l = new Limit();
				l.id = book.nextId();
				l.account = account(q.login, q.str(3));
				l.product = product(q, 5);
				l.side = q.num(6);
				l.time = System.currentTimeMillis();
			}
			BigDecimal size = q.dec(7);
			if (l.product == null || l.account == null)
				return Collections.singletonList(orderReply(2, "Invalid Product"));
			String bad = book.checkSize(l.product, size);
			if (bad != null)
				return Collections.singletonList(orderReply(2, bad));
			if (q.dec(9) == null && q.dec(10) == null)
				return Collections.singletonList(orderReply(2, "Invalid Limit Price"));
			l.size = size;
			l.tif = q.num(8);
			l.limit = q.dec(9);
			l.stop = q.dec(10);
			l.stopLoss = q.dec(11);
			l.takeProfit = q.dec(12);
			l.changeId++;
			if (!book.limits.contains(l))
				book.limits.add(l);
			book.touch(l.account, TradeBook.LIMIT_OPEN);
			book.match();
			return Collections.singletonList(orderReply(1, "Success", "nTicket", (int) l.id, "nLimitVariation", 0));
		});
		on("SET_LIMIT_SETTLE_ORDER", q -> {
			Position pos = book.position(q.lng(2));
			if (pos == null || !q.login.accounts.contains(pos.account))
				return Collections.singletonList(orderReply(2, "Order Not Found"));
			Limit l = q.arg(3) == null ? null : book.limit(q.lng(3), true);
			if (q.arg(3) != null && (l == null || l.status != TradeBook.LIMIT_EFFECTIVE))
				return Collections.singletonList(orderReply(2, "Order Not Found"));
			if (l == null) {
				l = new Limit();
				l.id = book.nextId();
				l.settle = true;
				l.position = pos;
				l.account = pos.account;
				l.product = pos.product;
				l.side = 1 - pos.side;
				l.time = System.currentTimeMillis();
			}
			BigDecimal size = q.dec(8);
			l.size = size == null || size.signum() <= 0 || size.compareTo(pos.open) > 0 ? pos.open : size;
			l.tif = q.num(9);
			l.limit = q.dec(10);
			l.stop = q.dec(11);
			if (l.limit == null && l.stop == null)
				return Collections.singletonList(orderReply(2, "Invalid Limit Price"));
			l.changeId++;
			if (!book.limits.contains(l))
				book.limits.add(l);
			book.touch(l.account, TradeBook.LIMIT_SETTLE);
			book.match();
			return Collections.singletonList(orderReply(1, "Success", "nTicket", (int) l.id, "nLimitVariation", 0));
		});
		on("CANCEL_LIMIT_OPEN_ORDER", q -> cancel(q, book.limit(q.lng(2), false)));
		on("CANCEL_LIMIT_SETTLE_ORDER", q -> cancel(q, book.limit(q.lng(3), true)));
		on("GET_MARKET_ORDER_BATCH", q -> Collections.singletonList(Wire.rec("nBatchID", (int) book.nextId())));

		// ---- money and settings
		on("SET_CLIENT_FUNDEX", q -> {
			// a withdrawal request: the amount leaves the margin account if its free margin covers it
			Account a = account(q.login, q.str(2));
			BigDecimal amount = q.dec(4);
			if (a == null || amount == null || amount.signum() <= 0 || book.free(a).compareTo(amount) < 0)
				return 0;
			a.withdrawal = a.withdrawal.add(amount);
			book.touch(a, TradeBook.ACCOUNT);
			return 1;
		});
		on("SET_CLIENT_FUND_INTERNAL_TRANSFER", q -> {
			// from the account in slot 2 to the same person's account of the type in slot 4
			Account a = account(q.login, q.str(2)), to = null;
			for (Login l : book.group(q.login))
				if (l != q.login && l.accountType.equals(q.str(4)))
					to = l.accounts.get(0);
			BigDecimal amount = q.dec(5);
			if (a == null || to == null || amount == null || amount.signum() <= 0 || book.free(a).compareTo(amount) < 0)
				return 0;
			a.withdrawal = a.withdrawal.add(amount);
			to.deposit = to.deposit.add(amount);
			book.touch(a, TradeBook.ACCOUNT);
			book.touch(to, TradeBook.ACCOUNT);
			return 1;
		});
		on("GET_MMMODE_TYPE", q -> Collections.singletonList(Wire.rec("nMMMode", q.login.mmMode)));
		on("GET_MMMODE", q -> {
			List<Record> rows = new ArrayList<>();
			for (Account a : q.login.accounts)
				rows.add(Wire.rec("sClientCode", a.code, "nParam", a.mmParam, "nStatus", a.mmStatus ? 1 : 0, "nClientActive",
						a.active ? 1 : 0));
			return rows;
		});
		on("SET_MMMODE", q -> {
			String[] codes = q.str(1).split(";"), ps = q.str(2).split(";"), st = q.str(3).split(";");
			int n = 0;
			for (int i = 0; i < codes.length; i++) {
				Account a = codes[i].isEmpty() ? null : account(q.login, codes[i]);
				if (a == null || !a.code.equals(codes[i]))
					return Collections.singletonList(Wire.rec("nResult", -1));
				a.mmParam = i < ps.length && !ps[i].isEmpty() ? Integer.parseInt(ps[i].trim()) : 0;
				a.mmStatus = i < st.length && st[i].trim().equals("1");
				n++;
			}
			return Collections.singletonList(Wire.rec("nResult", n));
		});
		on("SEND_EXCEPTION_LOG", q -> {
			Table t = Wire.readTableBlob((byte[]) q.arg(0));
			if (t == null)
				return Wire.rec("nResult", 0);
			for (int i = 0; i < t.getRecordCount(); i++)
				exceptionLogs.add(t.getRecord(i));
			return Wire.rec("nResult", 1);
		});
	}

	private int setActive(Req q, String code, boolean active) {
		Account a = account(q.login, code);
		if (a == null || !(a.code.equals(code) || a.loginId.equals(code)))
			return 10;
		a.active = active;
		book.touch(a, TradeBook.ACCOUNT);
		return 1;
	}

	private int cancel(Req q, Limit l) {
		if (l == null || l.status != TradeBook.LIMIT_EFFECTIVE || !q.login.accounts.contains(l.account))
			return 2;
		l.status = TradeBook.LIMIT_CANCELLED;
		book.touch(l.account, l.settle ? TradeBook.LIMIT_SETTLE : TradeBook.LIMIT_OPEN);
		return 1;
	}

	/** The start of the trade date asked in slot 2 ("MM/dd/yyyy 00:00:00.000"). */
	private static long dayAsked(Req q) throws Exception {
		return new SimpleDateFormat("MM/dd/yyyy").parse(q.str(2)).getTime();
	}

	/** Settlements of an account on the trade date asked. */
	private List<Record> statement(Req q, String schema) throws Exception {
		Account a = account(q.login, q.str(0));
		long from = dayAsked(q);
		List<Record> rows = new ArrayList<>();
		for (Settlement s : book.settlements)
			if (s.position.account == a && s.time >= from && s.time < from + 86400000L)
				rows.add(Wire.record(schema, settleFields(s)));
		return rows;
	}

	private boolean unchanged(Req q) {
		return q.arg(1) instanceof Timestamp && ((Timestamp) q.arg(1)).getTime() >= book.started;
	}

	/** Previous closing ("date!@#price") or today's opening price per market code, since the feed started. */
	private Record closing(Req q, boolean previous) {
		if (unchanged(q))
			return Wire.rec("dtMaxUpdate", new Timestamp(book.started));
		List<Object> kv = new ArrayList<>();
		String date = new SimpleDateFormat("MM/dd/yyyy").format(tradeDate());
		for (PriceFeed.Product p : feed.products()) {
			kv.add(String.valueOf(p.marketCode));
			kv.add(previous ? date + "!@#" + p.start.toPlainString() : p.start.toPlainString());
		}
		kv.add("dtLastUpdate");
		kv.add(new Timestamp(book.started));
		return Wire.rec(kv.toArray());
	}

	/**
	 * The poll: the first (lite) call says whether any of the caller's accounts changed since the
	 * change stamps it holds; the full call returns the lists whose counters differ, and the client
	 * list with the new counters, which the client sends back on its next poll.
	 */
	private Record updateMap(Req q) throws Exception {
		Table sent = Wire.readTableBlob((byte[]) q.arg(2));
		Map<String, Record> theirs = new HashMap<>();
		for (int i = 0; sent != null && i < sent.getRecordCount(); i++)
			theirs.put(sent.getRecord(i).getString("sClientCode"), sent.getRecord(i));
		List<Object> kv = new ArrayList<>(Arrays.asList("serverTime", now(), "isSessionValid", "1"));
		List<Account> listed = listed(q.login);
		boolean changed = listed.size() != theirs.size();
		List<Account> accountsChanged = new ArrayList<>();
		boolean[] kinds = new boolean[7];
		for (Account a : listed) {
			Record r = theirs.get(a.code);
			boolean lite = r == null || Boolean.TRUE.equals(r.getBoolean("bLite"));
			if (r == null || r.getDate("dtChgTimestamp") == null || r.getDate("dtChgTimestamp").getTime() != a.stamp)
				changed = true;
			if (!lite) {
				String[] names = { "nChgDiscount", "nChgAccount", "nChgProductParam", "nChgOrder", "nChgOrderSettle", "nChgLimitOpen", "nChgLimitSettle" };
				for (int k = 0; k < 7; k++) {
					Long v = r.getLong(names[k]);
					if (v == null || v != a.chg[k]) {
						kinds[k] = true;
						if (!accountsChanged.contains(a))
							accountsChanged.add(a);
					}
				}
			} else if (r == null) {
				Arrays.fill(kinds, true);
				accountsChanged.add(a);
			}
		}
		if (q.lng(3) != book.chgOverall)
			kv.addAll(Arrays.asList("branchSetting", Wire.blob(branch())));
		boolean lite = sent == null || sent.getRecordCount() == 0 || Boolean.TRUE.equals(sent.getRecord(0).getBoolean("bLite"));
		if (lite) {
			kv.addAll(Arrays.asList("isClientUpdated", changed ? 1 : 0));
			return Wire.rec(kv.toArray());
		}
		kv.addAll(Arrays.asList("isClientUpdated", 0, "clientList", Wire.blob(clientList(q.login))));
		List<Record> bal = new ArrayList<>(), prod = new ArrayList<>(), open = new ArrayList<>(), settles = new ArrayList<>(),
				lo = new ArrayList<>(), ls = new ArrayList<>(), daily = new ArrayList<>();
		for (Account a : accountsChanged) {
			daily.addAll(dailyOrders(a));
			bal.add(Wire.record(Wire.DAILY_BALANCE, balanceFields(a)));
			for (PriceFeed.Product p : feed.products())
				prod.add(productParam(a, p));
			for (Position p : book.positions)
				if (p.account == a)
					open.add(orderOpen(p));
			for (Options.Option o : options.options)
				if (o.account == a && o.status == Options.EFFECTIVE)
					open.add(Wire.record(Wire.ORDER_OPEN, options.fields(o)));
			for (Settlement s : book.settlements)
				if (s.position.account == a && s.time >= tradeDate().getTime())
					settles.add(Wire.record(Wire.ORDER_SETTLE, settleFields(s)));
			for (Limit l : book.limits)
				if (l.account == a && l.status == TradeBook.LIMIT_EFFECTIVE)
					(l.settle ? ls : lo).add(limitRecord(l));
		}
		if (kinds[TradeBook.ACCOUNT])
			kv.addAll(Arrays.asList("clientAccountList", Wire.blob(bal)));
		if (kinds[TradeBook.PRODUCT])
			kv.addAll(Arrays.asList("clientProductParamList", Wire.blob(prod)));
		if (kinds[TradeBook.ORDER])
			kv.addAll(Arrays.asList("outstandingOrderList", Wire.blob(open)));
		if (kinds[TradeBook.SETTLE])
			kv.addAll(Arrays.asList("dailyOrderSettleList", Wire.blob(settles)));
		if (kinds[TradeBook.LIMIT_OPEN])
			kv.addAll(Arrays.asList("limitOpenList", Wire.blob(lo), "dailyOrderList", Wire.blob(daily)));
		if (kinds[TradeBook.LIMIT_SETTLE])
			kv.addAll(Arrays.asList("limitSettleList", Wire.blob(ls)));
		return Wire.rec(kv.toArray());
	}
}
