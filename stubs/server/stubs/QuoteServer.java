/*
 * Stand-in quote server (not part of the app): stands for the QS, the live price stream that
 * com.zalrilio.quote.QuoteStreamConnector reads. Commands end in "~" and split on "|":
 * REQUEST_QUOTE_STREAM_START (text lines, answered with a snapshot line),
 * REQUEST_QUOTE_STREAM_BINARY_START (QuoteOnly's checksummed binary frames, no answer line),
 * REQUEST_QUOTE_STREAM_MOBILE_CHANGE (new interval; a fresh snapshot follows) and
 * REQUEST_QUOTE_STREAM_STOP. Prices come from the PriceFeed and go to every subscriber as they
 * change, at most once per requested interval; "noData" (text) or 01 00 (binary) heartbeats fill
 * quiet spells so the client's 5 s read timeout never fires.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class QuoteServer {

	static final long HEARTBEAT_MS = 2000;

	private final PriceFeed feed;
	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
	private final PriceFeed.Listener listener = p -> {
		for (Subscriber s : subscribers)
			s.changed(p);
	};
	private ServerSocket server;

	public QuoteServer(PriceFeed feed) {
		this.feed = feed;
	}

	public int start(int port) throws IOException {
		server = StubServers.listen(port, "QuoteServer", subscribers, Subscriber::new);
		feed.addListener(listener);
		return server.getLocalPort();
	}

	public void stop() {
		feed.removeListener(listener);
		StubServers.closeQuietly(server);
		for (Subscriber s : subscribers)
			s.close();
	}

	/** One client connection: reads its commands and streams to it once started. */
	private class Subscriber extends Thread {
		private final Socket socket;
		private OutputStream out;
		private final Set<PriceFeed.Product> dirty = new LinkedHashSet<>();
		private volatile boolean streaming, binary;
		private volatile long interval = 500;
		private volatile long lastSent;

		Subscriber(Socket socket) {
			super("QuoteServer-" + socket.getPort());
			this.socket = socket;
		}

		void changed(PriceFeed.Product p) {
			synchronized (dirty) {
				dirty.add(p);
			}
		}

		@Override
		public void run() {
			try {
				out = socket.getOutputStream();
				Thread pusher = new Thread(this::push, getName() + "-push");
				pusher.setDaemon(true);
				pusher.start();
				InputStream in = socket.getInputStream();
				StringBuilder cmd = new StringBuilder();
				for (int c; (c = in.read()) != -1;) {
					if (c != '~') {
						cmd.append((char) c);
						continue;
					}
					if (!command(cmd.toString().trim().split("\\|", -1)))
						break;
					cmd.setLength(0);
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}

		/** Handles one command; false ends the connection. */
		private boolean command(String[] f) throws IOException {
			switch (f[0]) {
			case "REQUEST_QUOTE_STREAM_START":
			case "REQUEST_QUOTE_STREAM_BINARY_START":
				binary = f[0].contains("BINARY");
				// type|A,C,D|session|mode|interval|dayEnd|highLow|time|active|updateMode|
				Long iv = f.length >= 10 ? interval(f[4]) : null;
				if (iv == null || !f[1].matches("[ACD]") || f[2].isEmpty()) {
					if (!binary)
						send("Invalid_Request");
					return false;
				}
				interval = iv;
				snapshot();
				streaming = true;
				return true;
			case "REQUEST_QUOTE_STREAM_MOBILE_CHANGE":
				// MOBILE_CHANGE|mode|updateMode|interval[|extra][|FeedUpdate=x]
				Long ch = f.length >= 4 ? interval(f[3]) : null;
				if (ch == null) {
					send("Invalid_Change|interval " + (f.length >= 4 ? f[3] : "missing"));
					return true;
				}
				interval = ch;
				snapshot();
				return true;
			case "REQUEST_QUOTE_STREAM_STOP":
				return false;
			default:
				if (!binary && !streaming)
					send("Invalid_Request");
				return false;
			}
		}

		private Long interval(String s) {
			if (s.equals("TICK") || s.equals("0"))
				return 0L;
			try {
				long v = Long.parseLong(s);
				return v > 0 ? v : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private void snapshot() throws IOException {
			synchronized (dirty) {
				dirty.clear();
			}
			sendQuotes(feed.products());
		}

		/** Sends what changed once per interval (ticks at 100 ms), else a heartbeat when quiet. */
		private void push() {
			try {
				while (!socket.isClosed()) {
					Thread.sleep(Math.max(100, Math.min(interval, HEARTBEAT_MS)));
					if (!streaming)
						continue;
					List<PriceFeed.Product> changed;
					synchronized (dirty) {
						changed = List.copyOf(dirty);
						dirty.clear();
					}
					if (!changed.isEmpty())
						sendQuotes(changed);
					else if (System.currentTimeMillis() - lastSent >= HEARTBEAT_MS) {
						if (binary)
							write(new byte[] { 1, 0 });
						else
							send("noData");
					}
				}
			} catch (IOException | InterruptedException e) {
				close();
			}
		}

		private void sendQuotes(List<PriceFeed.Product> products) throws IOException {
			if (binary) {
				write(frame(products));
				return;
			}
			StringBuilder line = new StringBuilder();
			for (PriceFeed.Product p : products) {
				if (line.length() > 0)
					line.append('^');
				// symbol|bid|ask|highBid|lowBid|x|flag|time|productId (QuoteRecord's positions)
				line.append(p.qsSymbol).append('|').append(feed.bid(p).toPlainString()).append('|')
						.append(feed.ask(p).toPlainString()).append('|').append(feed.high(p).toPlainString())
						.append('|').append(feed.low(p).toPlainString()).append("|0|")
						.append(feed.isActive(p) ? 'A' : 'I').append('|').append(feed.time(p)).append('|')
						.append(p.marketCode);
			}
			send(line.toString());
		}

		/** 02, total length (2 bytes), records (BinaryDecoder codes), XOR of the payload % 11. */
		private byte[] frame(List<PriceFeed.Product> products) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (PriceFeed.Product p : products) {
				byte[] name = p.qsSymbol.getBytes(StandardCharsets.ISO_8859_1);
				b.write(1);
				b.write(p.marketCode >> 8);
				b.write(p.marketCode);
				b.write(2);
				b.write(name.length);
				b.write(name, 0, name.length);
				b.write(3);
				b.write(p.decimals);
				uint24(b, 4, feed.bid(p), p.decimals);
				uint24(b, 5, feed.ask(p), p.decimals);
				uint24(b, 7, feed.high(p), p.decimals);
				uint24(b, 8, feed.low(p), p.decimals);
				b.write(6);
				long t = feed.time(p);
				for (int i = 7; i >= 0; i--)
					b.write((int) (t >>> (8 * i)));
				b.write(feed.isActive(p) ? 9 : 10);
			}
			byte[] payload = b.toByteArray();
			int length = payload.length + 4, x = 0;
			for (byte v : payload)
				x ^= v;
			byte[] f = new byte[length];
			f[0] = 2;
			f[1] = (byte) (length >> 8);
			f[2] = (byte) length;
			System.arraycopy(payload, 0, f, 3, payload.length);
			f[length - 1] = (byte) (x % 11);
			return f;
		}

		private void uint24(ByteArrayOutputStream b, int code, BigDecimal price, int decimals) {
			int v = price.movePointRight(decimals).intValue();
			b.write(code);
			b.write(v >> 16);
			b.write(v >> 8);
			b.write(v);
		}

		private void send(String line) throws IOException {
			write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}

		private void write(byte[] bytes) throws IOException {
			synchronized (socket) {
				out.write(bytes);
				out.flush();
				lastSent = System.currentTimeMillis();
			}
		}

		void close() {
			streaming = false;
			subscribers.remove(this);
			StubServers.closeQuietly(socket);
		}
	}
}
