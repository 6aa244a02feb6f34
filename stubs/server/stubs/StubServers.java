/*
 * Stand-in launcher (not part of the app): starts the PriceFeed (seeded walk, one step every
 * 500 ms) and every stand-in server on 127.0.0.1: TradeServer (the AS), QuoteServer (the QS),
 * MarketServer (the MS) and HttpStandIn (settings and announcements). main() uses the fixed ports
 * of the app's settings (HTTP 18080, AS 18081, QS 18082, MS 18083) and runs until stdin closes or
 * the process is killed; a stdin line "tag|subject|story" pushes that headline as news.
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

public class StubServers {

	public static final long SEED = 20240601L;
	public static final long STEP_MS = 500;

	private final PriceFeed feed;
	private final TradeServer trade;
	private final QuoteServer quote;
	private final MarketServer market;
	private HttpStandIn http;
	private final Timer timer = new Timer("PriceFeed-step", true);
	private int tradePort, quotePort, marketPort, settingsPort;

	private StubServers(Path dataDir) throws IOException {
		feed = new PriceFeed(dataDir.resolve("products.csv"), SEED);
		trade = new TradeServer(feed, dataDir);
		quote = new QuoteServer(feed);
		market = new MarketServer(feed, dataDir);
	}

	/** Starts all; fixedPorts takes 18081-18083 for AS, QS and MS, else free ports. */
	public static StubServers start(Path dataDir, int settingsPort, boolean fixedPorts) throws IOException {
		StubServers s = new StubServers(dataDir);
		try {
			s.tradePort = s.trade.start(fixedPorts ? 18081 : 0);
			s.quotePort = s.quote.start(fixedPorts ? 18082 : 0);
			s.marketPort = s.market.start(fixedPorts ? 18083 : 0);
			s.http = new HttpStandIn(dataDir, s.tradePort, s.quotePort, s.marketPort);
			s.settingsPort = s.http.start(settingsPort);
		} catch (IOException | RuntimeException e) {
			s.stop();
			throw e;
		}
		s.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					s.feed.step();
				} catch (RuntimeException e) {
					e.printStackTrace(); // keep the walk going
				}
			}
		}, STEP_MS, STEP_MS);
		return s;
	}

	public void stop() {
		timer.cancel();
		if (http != null)
			http.stop();
		market.stop();
		quote.stop();
		trade.stop();
	}

	public PriceFeed getFeed() { return feed; }
	public TradeServer getTradeServer() { return trade; }
	public QuoteServer getQuoteServer() { return quote; }
	public MarketServer getMarketServer() { return market; }
	public HttpStandIn getHttpStandIn() { return http; }
	public int getTradePort() { return tradePort; }
	public int getQuotePort() { return quotePort; }
	public int getMarketPort() { return marketPort; }
	public int getSettingsPort() { return settingsPort; }

	/**
	 * What QuoteServer and MarketServer share: a listener on 127.0.0.1:port whose accept loop runs
	 * each client on a daemon thread kept in clients, until the listener is closed.
	 */
	static <T extends Thread> ServerSocket listen(int port, String name, List<T> clients, Function<Socket, T> newClient) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					T c = newClient.apply(server.accept());
					clients.add(c);
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
		return server;
	}

	/** Closes a listener or socket (null: nothing), ignoring a failure. */
	static void closeQuietly(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException ignored) {
		}
	}

	/** Optional argument: the data directory (default stubs/data). */
	public static void main(String[] args) throws IOException {
		StubServers s = start(Paths.get(args.length > 0 ? args[0] : "stubs/data"), 18080, true);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Stand-ins up: settings http://127.0.0.1:" + s.settingsPort + "/server.properties, AS "
				+ s.tradePort + ", QS " + s.quotePort + ", MS " + s.marketPort + " (close stdin or kill to stop)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\\|", 3);
			if (f.length >= 2)
				System.out.println("news " + s.market.addHeadline(f[0].trim(), f[1].trim(), f.length > 2 ? f[2] : null));
		}
		s.stop();
		System.exit(0);
	}
}
