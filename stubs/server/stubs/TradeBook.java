/*
 * Stand-in state (not part of the app): the trade stand-in's accounts, sessions, positions,
 * settlements and limit orders, seeded from stubs/data/accounts.csv and trade_products.csv, priced
 * from the shared PriceFeed. P/L is in the branch currency (USD); sizes are in lots.
 */
package stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TradeBook {
	static final int BRANCH = 1;
	/** Change counters per account, in the order of ClientAccount's nChg* fields. */
	static final int DISCOUNT = 0, ACCOUNT = 1, PRODUCT = 2, ORDER = 3, SETTLE = 4, LIMIT_OPEN = 5, LIMIT_SETTLE = 6;
	static final int BUY = 0, SELL = 1;
	static final int LIMIT_EFFECTIVE = 9, LIMIT_DONE = 1, LIMIT_CANCELLED = 4;

	static final class Login {
		String loginId, password, pin, code, firstName, lastName;
		boolean agent;
		int twoFAMode, securityStatus, mmMode;
		String otpSecret;
		/** Account type, and the person (group) whose accounts of other types the login can switch to. */
		String accountType = "FX", group = "";
		final List<Account> accounts = new ArrayList<>();
		String session;
		boolean otpPassed;
	}

	static final class Account {
		String code, loginId, firstName, lastName, agentCode = "";
		/** deposit: the opening balance (accounts.csv) plus transfers in. */
		BigDecimal opening, deposit, withdrawal = BigDecimal.ZERO, pl = BigDecimal.ZERO, commission = BigDecimal.ZERO, credit;
		boolean active;
		int mmParam;
		boolean mmStatus;
		final long[] chg = new long[7];
		long stamp;
	}

	static final class Params {
		BigDecimal minLot, maxLot, lotStep, dayMargin, dayHedgeMargin, commission;
	}

	static final class Position {
		long id, limitOpenId;
		Account account;
		PriceFeed.Product product;
		int side, orderType;
		BigDecimal size, open, price, stopLoss, takeProfit;
		long time;
		String remark;
	}

	static final class Settlement {
		long id, limitSettleId;
		Position position;
		BigDecimal size, price, pl, commission;
		long time;
	}

	static final class Limit {
		long id, orderId, changeId;
		boolean settle;
		Account account;
		PriceFeed.Product product;
		Position position;
		int side, tif, status = LIMIT_EFFECTIVE;
		BigDecimal size, limit, stop, stopLoss, takeProfit;
		long time, reached;
	}

	final PriceFeed feed;
	final Map<String, Login> logins = new LinkedHashMap<>();
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<Integer, Params> params = new LinkedHashMap<>();
	final Map<String, Login> sessions = new LinkedHashMap<>();
	final List<Position> positions = new ArrayList<>();
	final List<Settlement> settlements = new ArrayList<>();
	final List<Limit> limits = new ArrayList<>();
	final long started = System.currentTimeMillis();
	long chgOverall = 1;
	private long nextId = 1000;
	private long lastStamp;
	private final SecureRandom random = new SecureRandom();

	TradeBook(PriceFeed feed, Path dataDir) throws IOException {
		this.feed = feed;
		for (String[] f : rows(dataDir.resolve("trade_products.csv"))) {
			Params p = new Params();
			p.minLot = new BigDecimal(f[1]);
			p.maxLot = new BigDecimal(f[2]);
			p.lotStep = new BigDecimal(f[3]);
			p.dayMargin = new BigDecimal(f[4]);
			p.dayHedgeMargin = new BigDecimal(f[5]);
			p.commission = new BigDecimal(f[6]);
			params.put(Integer.valueOf(f[0]), p);
		}
		List<String[]> agentsOf = new ArrayList<>();
		for (String[] f : rows(dataDir.resolve("accounts.csv"))) {
			Login l = new Login();
			l.agent = f[0].equals("agent");
			l.loginId = f[1];
			l.password = f[2];
			l.pin = f[3];
			l.code = f[4];
			l.firstName = f[5];
			l.lastName = f[6];
			l.twoFAMode = Integer.parseInt(f[10]);
			l.otpSecret = f[11].isEmpty() ? null : f[11];
			l.securityStatus = Integer.parseInt(f[12]);
			l.mmMode = Integer.parseInt(f[13]);
			if (f.length > 15) {
				l.accountType = f[14];
				l.group = f[15];
			}
			logins.put(l.loginId, l);
			if (!l.agent) {
				Account a = new Account();
				a.code = l.code;
				a.loginId = l.loginId;
				a.firstName = l.firstName;
				a.lastName = l.lastName;
				a.deposit = new BigDecimal(f[8]);
				a.opening = a.deposit;
				a.credit = BigDecimal.ZERO;
				a.mmParam = Integer.parseInt(f[9]);
				a.mmStatus = a.mmParam > 0;
				a.active = true;
				accounts.put(a.code, a);
				l.accounts.add(a);
				if (!f[7].isEmpty())
					agentsOf.add(new String[] { f[7], a.code });
			}
		}
		for (String[] link : agentsOf)
			for (Login l : logins.values())
				if (l.agent && l.code.equals(link[0])) {
					Account a = accounts.get(link[1]);
					a.agentCode = l.code;
					l.accounts.add(a);
				}
		for (Account a : accounts.values())
			touch(a, DISCOUNT, ACCOUNT, PRODUCT, ORDER, SETTLE, LIMIT_OPEN, LIMIT_SETTLE);
	}

	/** The logins of l's group (its accounts of every type), or l alone. */
	List<Login> group(Login l) {
		List<Login> out = new ArrayList<>();
		for (Login o : logins.values())
			if (o == l || (!l.group.isEmpty() && l.group.equals(o.group)))
				out.add(o);
		return out;
	}

	private static List<String[]> rows(Path file) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				out.add(line.split(",", -1));
		return out;
	}

	synchronized long nextId() {
		return ++nextId;
	}

	String newSessionId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
	}

	/** Marks kinds of an account's data as changed, for GET_CLIENT_UPDATE_MAP_LT. */
	void touch(Account a, int... kinds) {
		long now = Math.max(System.currentTimeMillis(), lastStamp + 1);
		lastStamp = now;
		a.stamp = now;
		for (int k : kinds)
			a.chg[k] = now;
	}

	Params params(PriceFeed.Product p) {
		return params.get(p.marketCode);
	}

	/** The price a new order of this side gets: buy at the ask, sell at the bid. */
	BigDecimal openPrice(PriceFeed.Product p, int side) {
		return side == BUY ? feed.ask(p) : feed.bid(p);
	}

	/** The price that closes a position of this side. */
	BigDecimal closePrice(PriceFeed.Product p, int side) {
		return side == BUY ? feed.bid(p) : feed.ask(p);
	}

	/** P/L in USD of closing size lots of a position at a price. */
	BigDecimal pl(Position pos, BigDecimal size, BigDecimal close) {
		BigDecimal diff = close.subtract(pos.price);
		if (pos.side == SELL)
			diff = diff.negate();
		BigDecimal quoteCcy = diff.multiply(size).multiply(BigDecimal.valueOf(pos.product.contractSize));
		String[] ccy = pos.product.description.split("/");
		if (ccy.length == 2 && !ccy[1].equals("USD") && ccy[0].equals("USD"))
			quoteCcy = quoteCcy.divide(close, 10, RoundingMode.HALF_UP);
		return quoteCcy.setScale(2, RoundingMode.HALF_UP);
	}

	BigDecimal floating(Position pos) {
		return pl(pos, pos.open, closePrice(pos.product, pos.side));
	}

	BigDecimal floating(Account a) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Position p : positions)
			if (p.account == a)
				sum = sum.add(floating(p));
		return sum;
	}

	BigDecimal margin(Account a) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Position p : positions)
			if (p.account == a)
				sum = sum.add(p.open.multiply(params(p.product).dayMargin));
		return sum.setScale(2, RoundingMode.HALF_UP);
	}

	BigDecimal balance(Account a) {
		return a.deposit.subtract(a.withdrawal).add(a.pl).subtract(a.commission);
	}

	/** Effective margin (equity): balance, credit and floating P/L. */
	BigDecimal equity(Account a) {
		return balance(a).add(a.credit).add(floating(a));
	}

	BigDecimal free(Account a) {
		return equity(a).subtract(margin(a));
	}

	/** Null when the size suits the product, otherwise why not. */
	String checkSize(PriceFeed.Product p, BigDecimal size) {
		Params pr = params(p);
		if (size == null || size.compareTo(pr.minLot) < 0 || size.compareTo(pr.maxLot) > 0)
			return "Invalid Lot Size";
		if (size.remainder(pr.lotStep).signum() != 0)
			return "Invalid Lot Size";
		return null;
	}

	Position open(Account a, PriceFeed.Product p, int side, BigDecimal size, BigDecimal price, int orderType) {
		Position pos = new Position();
		pos.id = nextId();
		pos.account = a;
		pos.product = p;
		pos.side = side;
		pos.size = pos.open = size;
		pos.price = price;
		pos.orderType = orderType;
		pos.time = System.currentTimeMillis();
		positions.add(pos);
		a.commission = a.commission.add(params(p).commission.multiply(size));
		touch(a, ORDER, ACCOUNT);
		return pos;
	}

	Settlement settle(Position pos, BigDecimal size, BigDecimal price) {
		Settlement s = new Settlement();
		s.id = nextId();
		s.position = pos;
		s.size = size;
		s.price = price;
		s.pl = pl(pos, size, price);
		s.commission = params(pos.product).commission.multiply(size);
		s.time = System.currentTimeMillis();
		settlements.add(s);
		pos.open = pos.open.subtract(size);
		if (pos.open.signum() <= 0) {
			positions.remove(pos);
			for (Limit l : limits)
				if (l.settle && l.position == pos && l.status == LIMIT_EFFECTIVE) {
					l.status = LIMIT_CANCELLED;
					touch(pos.account, LIMIT_SETTLE);
				}
		}
		Account a = pos.account;
		a.pl = a.pl.add(s.pl);
		a.commission = a.commission.add(s.commission);
		touch(a, ORDER, SETTLE, ACCOUNT);
		return s;
	}

	Position position(long id) {
		for (Position p : positions)
			if (p.id == id)
				return p;
		return null;
	}

	Limit limit(long id, boolean settle) {
		for (Limit l : limits)
			if (l.id == id && l.settle == settle)
				return l;
		return null;
	}

	/** Fills effective limit/stop orders whose price the quote has crossed, and SL/TP of positions. */
	synchronized void match() {
		for (Limit l : new ArrayList<>(limits)) {
			if (l.status != LIMIT_EFFECTIVE)
				continue;
			if (l.settle) {
				if (!positions.contains(l.position))
					continue;
				BigDecimal px = closePrice(l.product, l.position.side);
				if (crossed(l.position.side == BUY ? SELL : BUY, px, l.limit, l.stop)) {
					Settlement s = settle(l.position, l.size.min(l.position.open), px);
					s.limitSettleId = l.id;
					done(l, s.id, LIMIT_SETTLE);
				}
			} else {
				BigDecimal px = openPrice(l.product, l.side);
				if (crossed(l.side, px, l.limit, l.stop)) {
					Position pos = open(l.account, l.product, l.side, l.size, px, l.tif);
					pos.limitOpenId = l.id;
					pos.stopLoss = l.stopLoss;
					pos.takeProfit = l.takeProfit;
					done(l, pos.id, LIMIT_OPEN);
				}
			}
		}
		for (Position pos : new ArrayList<>(positions)) {
			BigDecimal px = closePrice(pos.product, pos.side);
			int closing = pos.side == BUY ? SELL : BUY;
			if (crossed(closing, px, pos.takeProfit, pos.stopLoss))
				settle(pos, pos.open, px);
		}
	}

	private void done(Limit l, long orderId, int kind) {
		l.status = LIMIT_DONE;
		l.orderId = orderId;
		l.reached = System.currentTimeMillis();
		touch(l.account, kind);
	}

	/**
	 * Whether a deal on this side at px reaches its limit (a better price) or its stop (a worse
	 * one): a buy's limit is reached at or below it, its stop at or above; a sell the other way.
	 */
	static boolean crossed(int side, BigDecimal px, BigDecimal limit, BigDecimal stop) {
		if (limit != null && (side == BUY ? px.compareTo(limit) <= 0 : px.compareTo(limit) >= 0))
			return true;
		return stop != null && (side == BUY ? px.compareTo(stop) >= 0 : px.compareTo(stop) <= 0);
	}

	/** RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a base32 secret at a time step. */
	static String totp(String base32Secret, long step) {
		try {
			String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
			java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
			int buffer = 0, bits = 0;
			for (char c : base32Secret.toUpperCase().replace("=", "").toCharArray()) {
				buffer = (buffer << 5) | alphabet.indexOf(c);
				bits += 5;
				if (bits >= 8) {
					key.write((buffer >> (bits - 8)) & 0xFF);
					bits -= 8;
				}
			}
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
			mac.init(new javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA1"));
			byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 0x0F;
			int code = ((h[o] & 0x7F) << 24 | (h[o + 1] & 0xFF) << 16 | (h[o + 2] & 0xFF) << 8 | (h[o + 3] & 0xFF)) % 1000000;
			return String.format("%06d", code);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a code matches the secret now or one 30 s step either side. */
	static boolean checkTotp(String secret, String code, long nowMillis) {
		long step = nowMillis / 30000;
		for (long s = step - 1; s <= step + 1; s++)
			if (totp(secret, s).equals(code))
				return true;
		return false;
	}
}
