/*
 * Stand-in option desk of the trade stand-in (not part of the app): option plans, return rates,
 * pricing, orders, early settlement and expiry for the app's option and PRI screens. Prices are
 * computed from the shared PriceFeed quote with a driftless lognormal model (10% volatility):
 * an up/down option pays amount x (1 + rate) when the quote ends beyond the strike, a
 * double-no-touch (DNT) pays when it stays between its barriers.
 */
package stubs;

import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import stubs.TradeBook.Account;
import stubs.TradeServer.Req;

final class Options {
	static final double VOL = 0.10, MARGIN = 0.9;
	static final int EFFECTIVE = 2, EXERCISED = 4, EXPIRED = 6, SETTLED = 8;
	/** Plan lengths in minutes; plan id = marketCode * 10 + index + 1, DNT struct id = marketCode * 10 + 5. */
	static final int[] MINUTES = { 5, 60 };
	static final int DNT_MINUTES = 1440;
	static final double[] DNT_WIDTHS = { 0.005, 0.01, 0.02 };
	/** Premium per lot of every product (numPremium of TradeServer.productParam): a long binary holds amount / UNIT lots. */
	static final BigDecimal UNIT = BigDecimal.TEN;

	static final class Option implements Cloneable {
		long id;
		Account account;
		PriceFeed.Product product;
		int planId, side, optionType, investSeq = 1;
		boolean dnt;
		BigDecimal amount, size, strike, rate, hi, lo, spot;
		/** The quote a PRI's barrier was touched at, or that an option ran to its expiry at; null otherwise. */
		BigDecimal hitPrice, expiryPrice;
		long time, expiry, closed, settleId;
		int status = EFFECTIVE;
		BigDecimal settledValue;

		Option copy() {
			try {
				return (Option) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private final TradeBook book;
	final List<Option> options = new ArrayList<>();

	Options(TradeBook book) {
		this.book = book;
	}

	// ---------------------------------------------------------------- model

	static double cdf(double x) {
		// Abramowitz-Stegun 26.2.17
		double t = 1 / (1 + 0.2316419 * Math.abs(x));
		double d = 0.3989423 * Math.exp(-x * x / 2);
		double p = d * t * (0.3193815 + t * (-0.3565638 + t * (1.781478 + t * (-1.821256 + t * 1.330274))));
		return x >= 0 ? 1 - p : p;
	}

	static double years(long millis) {
		return Math.max(millis, 1000) / (365.0 * 24 * 3600 * 1000);
	}

	/** Chance an up (side 0) or down (side 1) option ends in the money. */
	static double chance(double spot, double strike, int side, long millisLeft) {
		double d = Math.log(spot / strike) / (VOL * Math.sqrt(years(millisLeft)));
		return side == 0 ? cdf(d) : cdf(-d);
	}

	/** Chance the quote stays inside [lo, hi] (first term of the reflection series). */
	static double stayChance(double spot, double lo, double hi, long millisLeft) {
		double s = VOL * Math.sqrt(years(millisLeft));
		double up = 1 - cdf(Math.log(hi / spot) / s), down = cdf(Math.log(lo / spot) / s);
		return Math.max(0.01, 1 - 2 * (up + down));
	}

	/** The return rate offered for a chance: fair odds less the desk's margin. */
	static BigDecimal rate(double chance) {
		double p = Math.min(Math.max(chance, 0.05), 0.95);
		return BigDecimal.valueOf(MARGIN * (1 - p) / p).setScale(4, RoundingMode.HALF_UP);
	}

	/** The return rate the desk quotes for a plan (an even chance), which a short binary is booked at. */
	static final BigDecimal PLAN_RATE = rate(0.5);

	/** What an order costs: an option (2) is ordered in lots, each at the product's premium; the other types by the amount invested. */
	static BigDecimal premium(int optionType, BigDecimal amount) {
		return optionType == 2 ? amount.multiply(UNIT) : amount;
	}

	/** numPayoutRate as the records' reader takes it (FxOptionTrade.getAdjustedStrike): per cent, the premium included but for a PRI. */
	static BigDecimal payoutRate(Option o) {
		return (o.optionType == 11 ? o.rate : BigDecimal.ONE.add(o.rate)).movePointRight(2);
	}

	private double mid(PriceFeed.Product p) {
		return book.feed.bid(p).add(book.feed.ask(p)).doubleValue() / 2;
	}

	double chance(Option o, long now) {
		return o.dnt ? stayChance(mid(o.product), o.lo.doubleValue(), o.hi.doubleValue(), o.expiry - now)
				: chance(mid(o.product), o.strike.doubleValue(), o.side, o.expiry - now);
	}

	/** What the desk pays now to take an effective option back. */
	BigDecimal value(Option o, long now) {
		BigDecimal payout = o.amount.multiply(BigDecimal.ONE.add(o.rate));
		return payout.multiply(BigDecimal.valueOf(chance(o, now) * 0.95)).setScale(2, RoundingMode.HALF_UP);
	}

	static long expiry(int minutes, long now) {
		long step = minutes * 60000L;
		return (now / step + 1) * step + (now % step > step - 60000 ? step : 0);
	}

	PriceFeed.Product planProduct(int planId) {
		return book.feed.productByCode(planId / 10);
	}

	int minutes(int planId) {
		int i = planId % 10 - 1;
		return planId % 10 == 5 ? DNT_MINUTES : i >= 0 && i < MINUTES.length ? MINUTES[i] : MINUTES[0];
	}

	Option open(Account a, PriceFeed.Product p, int planId, int side, BigDecimal amount, BigDecimal strike, boolean dnt, BigDecimal lbDelta,
			BigDecimal ubDelta) {
		long now = System.currentTimeMillis();
		Option o = new Option();
		o.id = book.nextId();
		o.account = a;
		o.product = p;
		o.planId = planId;
		o.side = side;
		o.dnt = dnt;
		o.optionType = dnt ? 11 : 12;
		o.amount = o.size = amount;
		o.spot = BigDecimal.valueOf(mid(p)).setScale(p.decimals, RoundingMode.HALF_UP);
		o.strike = strike == null || strike.signum() <= 0 ? o.spot : strike;
		o.time = now;
		o.expiry = expiry(minutes(planId), now);
		if (dnt) {
			// barriers: spot plus the chosen return plan's deltas in price (numLBDelta < 0 < numUBDelta)
			BigDecimal w = width(p, 0);
			o.hi = o.spot.add(ubDelta == null ? w : ubDelta);
			o.lo = o.spot.add(lbDelta == null ? w.negate() : lbDelta);
		}
		o.rate = rate(chance(o, now));
		options.add(o);
		a.pl = a.pl.subtract(amount);
		book.touch(a, TradeBook.ORDER, TradeBook.ACCOUNT);
		return o;
	}

	/** The i-th NTL distance of a product in price, from its start price so that it stays the same for a renewal. */
	static BigDecimal width(PriceFeed.Product p, int i) {
		return BigDecimal.valueOf(DNT_WIDTHS[i]).multiply(p.start).setScale(p.decimals - 2, RoundingMode.HALF_UP);
	}

	void close(Option o, int status, BigDecimal value) {
		o.status = status;
		o.settledValue = value;
		o.closed = System.currentTimeMillis();
		o.settleId = book.nextId();
		o.account.pl = o.account.pl.add(value);
		book.touch(o.account, TradeBook.ORDER, TradeBook.SETTLE, TradeBook.ACCOUNT);
	}

	/** Expires due options: a DNT pays unless a barrier was touched, an up/down option if beyond its strike. */
	void expire() {
		long now = System.currentTimeMillis();
		for (Option o : options) {
			if (o.status != EFFECTIVE)
				continue;
			double px = mid(o.product);
			BigDecimal price = BigDecimal.valueOf(px).setScale(o.product.decimals, RoundingMode.HALF_UP);
			if (o.dnt && (px >= o.hi.doubleValue() || px <= o.lo.doubleValue())) {
				o.hitPrice = price;
				close(o, EXPIRED, BigDecimal.ZERO);
			} else if (now >= o.expiry) {
				o.expiryPrice = price;
				boolean win = o.dnt || (o.side == 0 ? px > o.strike.doubleValue() : px < o.strike.doubleValue());
				close(o, win ? EXERCISED : EXPIRED, win ? o.amount.multiply(BigDecimal.ONE.add(o.rate)).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);
			}
		}
	}

	/** The effective option of the id (its settled shares keep the id). */
	Option find(long id, Req q) {
		for (Option o : options)
			if (o.id == id && o.status == EFFECTIVE && q.login.accounts.contains(o.account))
				return o;
		return null;
	}

	// ---------------------------------------------------------------- records

	Map<String, Object> fields(Option o) {
		long now = System.currentTimeMillis();
		boolean open = o.status == EFFECTIVE;
		BigDecimal value = open ? value(o, now) : o.settledValue, pl = value.subtract(o.amount);
		// a closed option goes as its settle record (nType 2), with the P/L realized
		return Wire.map("sObjName", "FXOrderOpen", "nOrder", (int) o.id, "nOpenOrder", (int) o.id, "nTicket", (int) o.id, "nID", (int) o.id, "nSettleID", (int) o.settleId, "dtCreate",
				new Timestamp(o.time), "dtOutstanding", new Timestamp(o.time), "dtProcessed", new Timestamp(open ? o.time : o.closed),
				"sClientCode", o.account.code, "nBranchCode", TradeBook.BRANCH, "sAgentCode", o.account.agentCode,
				"nMarketCode", o.product.marketCode, "nSide", o.side, "nSize", o.size, "nOrgOrderSize", o.size,
				"nOutstandingSize", open ? o.size : BigDecimal.ZERO, "numPrice", o.spot, "numOpenPrice", o.spot,
				"nOrderType", 8, "nOrderStatusType", open ? 1 : 2, "nType", open ? 1 : 2, "numPremium", o.amount, "numOptPremium", o.amount,
				"numOptPremiumOpen", o.amount, "numInvest", o.amount, "numInvestmentAmount", o.amount, "nOptionExpiryType",
				minutes(o.planId), "dtOptionExpiry", new Timestamp(o.expiry), "numPayoutRate", payoutRate(o), "numPayout",
				o.amount.multiply(BigDecimal.ONE.add(o.rate)).setScale(2, RoundingMode.HALF_UP), "numStrikeLevel", o.strike,
				"numStrikePrice", o.strike, "numSpotPrice", o.spot, "sExpiryDesc", minutes(o.planId) + " Minutes",
				"nOptionStatusType", o.status, "nOptionType", o.optionType, "sProductName", o.product.description, "nDecimal",
				o.product.decimals, "nUnitContractSize", 1, "numFloatingPL", pl, "numHiTrigger", o.hi,
				"numLoTrigger", o.lo, "dtOptionHit", o.hitPrice == null ? null : new Timestamp(o.closed), "numOptionHitPrice", o.hitPrice,
				"numExpirePrice", o.expiryPrice, "nStructID", o.planId, "nInvestID", (int) o.id, "nInvestSeq", o.investSeq, "sPeriodDuration",
				minutes(o.planId) + "M", "nReturnRateDecimal", 4, "nDeliveryType", 1, "bRenewable", o.optionType == 11 && open, "nPeriodDuration", minutes(o.planId), "nPeriod", 1, "sDurationType", "M", "nStrategy", o.side, "nTimeSpanSecond",
				(int) Math.max(0, (o.expiry - now) / 1000), "numPL", pl, "numOrderPL", pl, "numTakeProfit", open ? BigDecimal.ZERO : pl);
	}

	private Record snapshot(PriceFeed.Product p, BigDecimal price, BigDecimal premium, BigDecimal floating, BigDecimal rate,
			double chance, long millisLeft) {
		double t = Math.sqrt(years(millisLeft));
		double density = Math.exp(-Math.pow(cdfInverseish(chance), 2) / 2) / Math.sqrt(2 * Math.PI);
		return Wire.rec("dtOptionExpiryTrade", TradeServer.tradeDate(), "nCalcDecimal", p.decimals, "numPrice", price,
				"numSettlePrice", price, "numOptPremium", premium, "numFloatingPL", floating, "numPayoutRate", rate,
				"numOutDelta", BigDecimal.valueOf(density / (VOL * t * price.doubleValue())).setScale(6, RoundingMode.HALF_UP),
				"numOutVega", BigDecimal.valueOf(-density * cdfInverseish(chance) / VOL).setScale(6, RoundingMode.HALF_UP),
				"numOutVolity", BigDecimal.valueOf(VOL), "numOptPremiumRaw", premium, "numMarkupPct1", BigDecimal.valueOf(1 - MARGIN),
				"numMarkupPct2", BigDecimal.ZERO, "numMarkupPct3", BigDecimal.ZERO, "numExchangeRate1", BigDecimal.ONE,
				"numExchangeRate2", BigDecimal.ONE, "nTimestamp", (int) (System.currentTimeMillis() / 1000),
				"nPremiumTimeHash", (price.toPlainString() + rate.toPlainString() + System.currentTimeMillis() / 1000).hashCode());
	}

	/** The d whose cdf is the chance, by bisection (enough for greeks of a stand-in). */
	private static double cdfInverseish(double c) {
		double lo = -8, hi = 8;
		for (int i = 0; i < 50; i++) {
			double m = (lo + hi) / 2;
			if (cdf(m) < c)
				lo = m;
			else
				hi = m;
		}
		return (lo + hi) / 2;
	}

	private static int side(String action) {
		if (action == null)
			return 0;
		String a = action.trim().toUpperCase();
		return a.startsWith("S") || a.startsWith("P") || a.startsWith("D") || a.equals("1") ? 1 : 0;
	}

	private static Record reply(int reply, String message, Option o) {
		if (o == null)
			return Wire.rec("nReply", reply, "sMessage", message);
		return Wire.rec("nReply", reply, "sMessage", message, "nOrder", (int) o.id, "nTicket", (int) o.id, "sClientCode",
				o.account.code, "nBranchCode", TradeBook.BRANCH, "sAgentCode", o.account.agentCode, "nID", o.id, "dtProcessed",
				new Timestamp(o.time), "dtProcessedTrade", TradeServer.tradeDate(), "nMarketCode", o.product.marketCode,
				"numCommission", BigDecimal.ZERO, "sProductName", o.product.description, "nDecimal", o.product.decimals,
				"nBigDecimal", o.product.decimals, "numInvestmentAmount", o.amount, "nStructID", o.planId, "sPeriodDuration",
				o.dnt ? "1D" : "" + o.planId % 10, "nInvestID", (int) o.id, "nInvestSeq", o.investSeq, "dtOptionExpiry",
				new Timestamp(o.expiry), "numPayoutRate", o.rate, "numPayout", o.amount.multiply(BigDecimal.ONE.add(o.rate)),
				"numHiTrigger", o.hi, "numLoTrigger", o.lo, "nOptionStatusType", o.status, "nRenewable", 0, "nOptionType",
				o.optionType, "nReturnRateBigDecimal", 4, "numStrikePrice", o.strike, "numStrikeLevel", o.strike, "nResult", 1,
				"bManual", false);
	}

	// ---------------------------------------------------------------- handlers

	void register(Map<String, TradeServer.Handler> h) {
		h.put("GET_GEN_OPTION_PLAN", q -> {
			List<Record> rows = new ArrayList<>();
			long now = System.currentTimeMillis();
			// as the app sends it: the market code in slot 1, the option type in slot 2, a plan id in slot 3
			PriceFeed.Product p = book.feed.productByCode(q.num(1));
			if (p != null)
				for (int i = 0; i < MINUTES.length; i++) {
					int id = p.marketCode * 10 + i + 1;
					if (q.str(3) != null && !q.str(3).isEmpty() && !q.str(3).equals(String.valueOf(id)))
						continue;
					Calendar cut = Calendar.getInstance();
					cut.setTimeInMillis(expiry(MINUTES[i], now));
					rows.add(Wire.rec("nPlanID", id, "nStructID", id, "nMarketCode", p.marketCode, "nOptionType", q.num(2), "nPeriod", 1,
							"nPeriodDuration", MINUTES[i], "sDurationType", "M", "dtOptionExpiryTrade", new Timestamp(cut.getTimeInMillis()),
							"nCutTime", cut.get(Calendar.HOUR_OF_DAY) * 100 + cut.get(Calendar.MINUTE), "sStructName",
							p.description + " " + MINUTES[i] + "M", "sAvailableStrikePcts", "0;0.1;0.2", "bAllowOpenBuy", true,
							"bAllowOpenSell", true, "nDeliveryType", 1, "nReturnRateDecimal", 4, "nUnderlyingProduct", p.marketCode));
				}
			return rows;
		});
		h.put("GET_GEN_OPTION_RETURN_RATE", q -> {
			int plan = q.num(5);
			PriceFeed.Product p = planProduct(plan);
			if (p == null)
				return new ArrayList<Record>();
			long now = System.currentTimeMillis(), exp = expiry(minutes(plan), now);
			Calendar cut = Calendar.getInstance();
			cut.setTimeInMillis(exp);
			return Collections.singletonList(Wire.rec("nPlanID", plan, "nHour", cut.get(Calendar.HOUR_OF_DAY), "nMinute",
					cut.get(Calendar.MINUTE), "nSecond", cut.get(Calendar.SECOND), "numReturnRate", PLAN_RATE, "nStrategy", 1,
					"nDisallowTime", 0, "nDisallowBeforeCutTimeSecond", 60, "nReturnRateDecimal", 4));
		});
		h.put("GENERAL_OPTION_ORDER_PRICING", q -> {
			int plan = q.num(2);
			PriceFeed.Product p = planProduct(plan);
			if (p == null)
				return new ArrayList<Record>();
			long now = System.currentTimeMillis(), left = expiry(minutes(plan), now) - now;
			BigDecimal amount = q.dec(6) == null ? BigDecimal.ZERO : q.dec(6);
			BigDecimal premium = premium(q.num(1), amount); // slot 1 the order type
			BigDecimal spot = BigDecimal.valueOf(mid(p)).setScale(p.decimals, RoundingMode.HALF_UP);
			BigDecimal strike = q.dec(7) == null || q.dec(7).signum() <= 0 ? spot : q.dec(7);
			double c = chance(spot.doubleValue(), strike.doubleValue(), side(q.str(13)), left);
			return Collections.singletonList(snapshot(p, spot, premium, BigDecimal.ZERO, rate(c), c, left));
		});
		h.put("OPEN_GENERAL_OPTION_ORDER", q -> {
			// As the app sends it: slot 6 the option type; PRI (11) has its structure in slot 5 and its
			// lower/upper deltas in 17/18, the other types the side in slot 5 and the plan in slot 7.
			boolean dnt = q.num(6) == 11;
			int plan = dnt ? q.num(5) : q.num(7);
			PriceFeed.Product p = planProduct(plan);
			Account a = TradeServer.account(q.login, null);
			BigDecimal amount = q.dec(11);
			if (amount == null || amount.signum() <= 0)
				return Collections.singletonList(reply(12, "The size is below the minimum.", null));
			if (p == null || a == null)
				return Collections.singletonList(reply(19, "The transaction failed.", null));
			BigDecimal premium = premium(q.num(6), amount);
			if (book.free(a).compareTo(premium) < 0)
				return Collections.singletonList(reply(420, "Insufficient EM, Cancelled", null));
			Option o = open(a, p, plan, dnt ? 0 : q.num(5), premium, dnt ? null : q.dec(15), dnt, q.dec(17), q.dec(18));
			o.optionType = q.num(6);
			if (o.optionType == 8)
				o.size = amount.divide(UNIT);
			if (o.optionType == 2)
				o.size = amount;
			if (o.optionType == 12)
				o.rate = PLAN_RATE;
			BigDecimal asked = q.dec(33);
			if (asked != null && asked.signum() > 0 && asked.compareTo(o.rate.add(new BigDecimal("0.05"))) > 0) {
				options.remove(o);
				a.pl = a.pl.add(premium);
				book.touch(a, TradeBook.ORDER, TradeBook.ACCOUNT);
				return Collections.singletonList(reply(5, "Rate Changed", null));
			}
			// a PRI renewal (the renewed order's id in slot 1, its next invest seq in 31): the position is
			// taken back at its value and goes on under its id with the new terms
			Option renewed = dnt ? find(q.lng(1), q) : null;
			if (renewed != null) {
				options.remove(renewed);
				a.pl = a.pl.add(value(renewed, o.time));
				o.id = renewed.id;
				o.investSeq = q.num(31);
			}
			return Collections.singletonList(reply(1, "Success", o));
		});
		h.put("GENERAL_OPTION_ORDER_SETTLE_PRICING", q -> {
			Option o = find(q.lng(2), q);
			if (o == null)
				return new ArrayList<Record>();
			long now = System.currentTimeMillis();
			BigDecimal v = value(o, now);
			BigDecimal spot = BigDecimal.valueOf(mid(o.product)).setScale(o.product.decimals, RoundingMode.HALF_UP);
			return Collections.singletonList(snapshot(o.product, spot, v, v.subtract(o.amount), o.rate, chance(o, now), o.expiry - now));
		});
		h.put("GENERAL_OPTION_EARLY_SETTLE", q -> {
			Option o = find(q.lng(4), q);
			if (o == null)
				return Collections.singletonList(reply(2, "Order Not Found", null));
			// slot 5 the lots settled: a share of the option, closed as an option of its own; the rest stays effective
			BigDecimal lots = q.dec(5), value = value(o, System.currentTimeMillis());
			if (lots != null && lots.signum() > 0 && lots.compareTo(o.size) < 0) {
				BigDecimal left = o.size.subtract(lots), kept = o.amount.multiply(left).divide(o.size, 2, RoundingMode.HALF_UP);
				Option share = o.copy();
				share.size = lots;
				share.amount = o.amount.subtract(kept);
				options.add(share);
				close(share, SETTLED, value.multiply(lots).divide(o.size, 2, RoundingMode.HALF_UP));
				o.amount = kept;
				o.size = left;
			} else
				close(o, SETTLED, value);
			return Collections.singletonList(reply(1, "Success", o));
		});
		h.put("GET_GEN_OPTION_DNT_PLAN", q -> {
			List<Record> rows = new ArrayList<>();
			long exp = expiry(DNT_MINUTES, System.currentTimeMillis());
			for (PriceFeed.Product p : book.feed.products()) {
				int id = p.marketCode * 10 + 5;
				rows.add(Wire.rec("nStructID", id, "nMarketCode", p.marketCode, "nPlanID", id, "sStructName", p.description + " DNT",
						"nPeriodDuration", 1, "sDurationType", "D", "nPeriod", 1, "dtOptionExpiryTrade", new Timestamp(exp),
						"nCutTime", 0));
			}
			return rows;
		});
		h.put("GET_GEN_OPTION_DNT_RETURN_RATE", q -> {
			int id = q.num(1);
			PriceFeed.Product p = planProduct(id);
			List<Record> rows = new ArrayList<>();
			if (p == null)
				return rows;
			long now = System.currentTimeMillis(), left = expiry(DNT_MINUTES, now) - now;
			double spot = mid(p);
			for (int i = 0; i < DNT_WIDTHS.length; i++) {
				BigDecimal w = width(p, i);
				rows.add(Wire.rec("nPlanID", id, "nLBSeq", i + 1, "nUBSeq", i + 1, "numLBDelta", w.negate(),
						"numUBDelta", w, "numReturnRate", rate(stayChance(spot, spot - w.doubleValue(), spot + w.doubleValue(), left)),
						"nReturnRateDecimal", 4, "dtReturnUpdate", TradeServer.now()));
			}
			return rows;
		});
		h.put("GET_PAYOUT_RATE", q -> {
			PriceFeed.Product p = book.feed.productByCode(q.num(1));
			List<Record> rows = new ArrayList<>();
			if (p == null)
				return rows;
			long now = System.currentTimeMillis();
			for (int i = 0; i < MINUTES.length; i++) {
				long exp = expiry(MINUTES[i], now);
				Calendar cut = Calendar.getInstance();
				cut.setTimeInMillis(exp);
				int cutTime = cut.get(Calendar.HOUR_OF_DAY) * 100 + cut.get(Calendar.MINUTE);
				// the app adds the strike level to the quote and the cut time to the cut day
				cut.set(Calendar.HOUR_OF_DAY, 0);
				cut.set(Calendar.MINUTE, 0);
				rows.add(Wire.rec("numStrikeLevel", BigDecimal.ZERO.setScale(p.decimals), "sExpiryDesc", MINUTES[i] + " Minutes",
						"numPayoutRate", PLAN_RATE, "nOptionExpiryType", i + 1, "nDecimal", p.decimals, "dtLastUpdate", TradeServer.now(),
						"dtCut", new Timestamp(cut.getTimeInMillis()), "nCutTime", cutTime));
			}
			return rows;
		});
		h.put("OPEN_OPTION_ORDER", q -> {
			PriceFeed.Product p = book.feed.productByCode(q.num(4));
			Account a = TradeServer.account(q.login, q.str(2));
			BigDecimal lots = q.dec(6);
			if (lots == null || lots.signum() <= 0)
				return Collections.singletonList(Wire.rec("nResult", 0, "nReply", 12, "sMessage", "The size is below the minimum.", "bManual", false));
			if (p == null || a == null)
				return Collections.singletonList(Wire.rec("nResult", 0, "nReply", 19, "sMessage", "The transaction failed.", "bManual", false));
			BigDecimal amount = premium(2, lots); // as OpenOptionOrder shows it
			if (book.free(a).compareTo(amount) < 0)
				return Collections.singletonList(Wire.rec("nResult", 0, "nReply", 420, "sMessage", "Insufficient EM, Cancelled", "bManual", false));
			int plan = p.marketCode * 10 + Math.max(1, Math.min(q.num(8), MINUTES.length));
			// slot 7 the quote, slot 9 the strike level the app adds to it
			Option o = open(a, p, plan, q.num(5), amount, q.dec(7) == null ? null : q.dec(7).add(q.dec(9)), false, null, null);
			o.optionType = 2;
			o.size = lots;
			o.rate = PLAN_RATE; // the rate of the payout list's rows
			return Collections.singletonList(Wire.rec("nResult", 1, "nReply", 1, "sMessage", "Success", "nTicket", (int) o.id,
					"bManual", false, "nOrder", (int) o.id, "numStrikePrice", o.strike, "numStrikeLevel", q.dec(9)));
		});
	}
}
