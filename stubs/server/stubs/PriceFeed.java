/*
 * Stand-in price source (not part of the app): the quote server's and trade server's shared view
 * of the market. Each product of stubs/data/products.csv moves on a seeded, bounded random walk;
 * the quote stand-in streams these prices and the trade stand-in fills orders at them.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PriceFeed {

	/** One product as the stand-ins know it. */
	public static final class Product {
		public final int marketCode;
		public final String description;
		public final String qsSymbol;
		public final int decimals;
		public final BigDecimal start;
		public final BigDecimal spread;
		public final int contractSize;
		BigDecimal bid;
		BigDecimal high;
		BigDecimal low;
		boolean active = true;
		long time;

		Product(String[] f) {
			marketCode = Integer.parseInt(f[0].trim());
			description = f[1].trim();
			qsSymbol = f[2].trim();
			decimals = Integer.parseInt(f[3].trim());
			start = new BigDecimal(f[4].trim());
			spread = new BigDecimal(f[5].trim());
			contractSize = Integer.parseInt(f[6].trim());
			bid = high = low = start;
		}
	}

	/** A price change of one product, as a listener hears it. */
	public interface Listener {
		void onPrice(Product p);
	}

	private final Map<String, Product> byDescription = new LinkedHashMap<>();
	private final Random random;
	private final List<Listener> listeners = new ArrayList<>();
	/** Every tick of every product, oldest first: time, product code, bid. */
	private final List<long[]> ticks = new ArrayList<>();
	private final List<BigDecimal> tickBids = new ArrayList<>();
	private volatile boolean held;

	public PriceFeed(Path products, long seed) throws IOException {
		this(Files.newInputStream(products), seed);
	}

	public PriceFeed(InputStream products, long seed) throws IOException {
		random = new Random(seed);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(products, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				Product p = new Product(line.split(","));
				byDescription.put(p.description, p);
			}
		}
		long now = System.currentTimeMillis();
		for (Product p : byDescription.values())
			record(p, now);
	}

	public synchronized List<Product> products() {
		return new ArrayList<>(byDescription.values());
	}

	public synchronized Product product(String description) {
		return byDescription.get(description);
	}

	public synchronized Product productByCode(int marketCode) {
		for (Product p : byDescription.values())
			if (p.marketCode == marketCode)
				return p;
		return null;
	}

	public synchronized BigDecimal bid(Product p) {
		return p.bid;
	}

	public synchronized BigDecimal ask(Product p) {
		return p.bid.add(p.spread);
	}

	public synchronized BigDecimal high(Product p) {
		return p.high;
	}

	public synchronized BigDecimal low(Product p) {
		return p.low;
	}

	public synchronized boolean isActive(Product p) {
		return p.active;
	}

	public synchronized long time(Product p) {
		return p.time;
	}

	/** Sets a price by hand (tests move the market to fill limit orders). */
	public void set(Product p, BigDecimal bid) {
		synchronized (this) {
			p.bid = bid.setScale(p.decimals, RoundingMode.HALF_UP);
			record(p, System.currentTimeMillis());
		}
		fire(p);
	}

	/** Holds every price where it is (a still market), or lets the walk go on. */
	public void hold(boolean held) {
		this.held = held;
	}

	/** Moves every product one step of its walk, at most 1% away from its start. */
	public void step() {
		if (held)
			return;
		List<Product> moved;
		synchronized (this) {
			moved = new ArrayList<>(byDescription.values());
			long now = System.currentTimeMillis();
			for (Product p : moved) {
				BigDecimal pip = BigDecimal.ONE.movePointLeft(p.decimals - 1);
				BigDecimal next = p.bid.add(pip.multiply(BigDecimal.valueOf(random.nextInt(5) - 2)));
				BigDecimal limit = p.start.movePointLeft(2);
				if (next.subtract(p.start).abs().compareTo(limit) > 0)
					next = p.bid.subtract(next.subtract(p.bid));
				p.bid = next.setScale(p.decimals, RoundingMode.HALF_UP);
				record(p, now);
			}
		}
		for (Product p : moved)
			fire(p);
	}

	private void record(Product p, long now) {
		p.time = now;
		if (p.bid.compareTo(p.high) > 0)
			p.high = p.bid;
		if (p.bid.compareTo(p.low) < 0)
			p.low = p.bid;
		ticks.add(new long[] { now, p.marketCode });
		tickBids.add(p.bid);
	}

	/** The recorded bids of one product since a time, oldest first, as {time, bid}. */
	public synchronized List<Object[]> history(Product p, long since) {
		List<Object[]> out = new ArrayList<>();
		for (int i = 0; i < ticks.size(); i++) {
			long[] t = ticks.get(i);
			if (t[1] == p.marketCode && t[0] >= since)
				out.add(new Object[] { t[0], tickBids.get(i) });
		}
		return Collections.unmodifiableList(out);
	}

	public synchronized void addListener(Listener l) {
		listeners.add(l);
	}

	public synchronized void removeListener(Listener l) {
		listeners.remove(l);
	}

	private void fire(Product p) {
		List<Listener> copy;
		synchronized (this) {
			copy = new ArrayList<>(listeners);
		}
		for (Listener l : copy)
			l.onPrice(p);
	}
}
