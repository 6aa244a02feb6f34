/*
 * Stand-in market server (not part of the app): stands for the MS that
 * com.zalrilio.market.MarketClient talks to. Frames are com.zalrilio.packet.Packet with header and
 * crc, payloads com.zalrilio.i.tagged.FieldRow with int ids; lists travel as gzip of a RowSet.
 * Requests by type byte: 1 info (-> 1 ready), 2 subscribe news (-> 3, then 4 pushes), 3 unsubscribe
 * news, 4 story (-> 6), 6 subscribe chart (-> 7, then 8 pushes), 7 unsubscribe chart (-> 10),
 * 8 disconnect notice; anything else -> 99. Headlines and stories per news tag come from
 * stubs/data/news.tsv; addHeadline pushes a new one to that tag's subscribers. Chart bars and ticks
 * are aggregated from the PriceFeed's recorded history, and every price change pushes the current
 * bar (or tick) to that product's chart subscribers; the chart symbol (2002) is the quote feed's
 * symbol, which Chart looks live quotes up by.
 */
package stubs;

import com.zalrilio.i.tagged.FieldRow;
import com.zalrilio.i.tagged.FieldValue;
import com.zalrilio.i.tagged.FloatValue;
import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.packet.PacketListener;
import com.zalrilio.packet.PacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarketServer {

	static final int OK = 1, NOT_FOUND = 2;

	/** One headline; story null when it has no detail. */
	static final class News {
		final String tag, id, subject, story;
		final long time;

		News(String tag, String id, long time, String subject, String story) {
			this.tag = tag;
			this.id = id;
			this.time = time;
			this.subject = subject;
			this.story = story;
		}
	}

	private final PriceFeed feed;
	private final List<News> news = new ArrayList<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final PriceFeed.Listener listener = p -> {
		for (Conn c : conns)
			c.priceChanged(p);
	};
	private ServerSocket server;
	private int nextId = 1;

	public MarketServer(PriceFeed feed, Path dataDir) throws IOException {
		this.feed = feed;
		long now = System.currentTimeMillis();
		// tag <TAB> minutes ago <TAB> subject <TAB> story ("\n" for line breaks; empty = no detail)
		for (String line : Files.readAllLines(dataDir.resolve("news.tsv"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", 4);
			String story = f.length > 3 && !f[3].isBlank() ? f[3].replace("\\n", "\n") : null;
			news.add(new News(tag(f[0].trim()), "N" + nextId++, now - Long.parseLong(f[1].trim()) * 60000, f[2].trim(), story));
		}
	}

	/** The app's language codes as the news tags they stand for ("zh_TW" -> "zh_t"). */
	static String tag(String code) {
		switch (code) {
		case "zh_TW": return "zh_t";
		case "zh_GB": return "zh_s";
		case "ja": return "jp";
		default: return code;
		}
	}

	/** Adds a headline now and pushes it to that tag's subscribers; returns its news id. */
	public String addHeadline(String tag, String subject, String story) {
		News n;
		synchronized (news) {
			n = new News(tag(tag), "N" + nextId++, System.currentTimeMillis(), subject, story == null || story.isBlank() ? null : story);
			news.add(n);
		}
		for (Conn c : conns)
			c.newsArrived(n);
		return n.id;
	}

	public int start(int port) throws IOException {
		server = StubServers.listen(port, "MarketServer", conns, Conn::new);
		feed.addListener(listener);
		return server.getLocalPort();
	}

	public void stop() {
		feed.removeListener(listener);
		StubServers.closeQuietly(server);
		for (Conn c : conns)
			c.close();
	}

	/** Headlines of one tag, newest first, after since, at most count. */
	private List<News> headlines(String tag, long since, boolean detailOnly, int count) {
		List<News> out = new ArrayList<>();
		synchronized (news) {
			for (int i = news.size() - 1; i >= 0 && out.size() < count; i--) {
				News n = news.get(i);
				if (n.tag.equals(tag(tag)) && n.time > since && (!detailOnly || n.story != null))
					out.add(n);
			}
		}
		return out;
	}

	private boolean knownTag(String tag) {
		synchronized (news) {
			return news.stream().anyMatch(n -> n.tag.equals(tag(tag)));
		}
	}

	private News story(String id) {
		synchronized (news) {
			return news.stream().filter(n -> n.id.equals(id)).findFirst().orElse(null);
		}
	}

	/** Start of the bar holding time, the stamp Chart rolls the live bar over from: minute bars on the minute, others at UTC midnight. */
	static long barTime(long time, int interval) {
		if (interval != 1440 && interval != 32767 && interval != 31)
			return time - time % (interval * 60000L);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (interval == 31)
			c.set(Calendar.DAY_OF_MONTH, 1);
		else if (interval == 32767)
			c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));
		return c.getTimeInMillis();
	}

	/** Bars (or ticks for interval 0) of a product from the feed's history, newest first. */
	public List<FieldRow> chartRows(PriceFeed.Product p, int interval, int count, long since) {
		List<Object[]> hist = feed.history(p, since);
		List<FieldRow> rows = new ArrayList<>();
		if (interval == 0) {
			for (int i = hist.size() - 1; i >= 0 && rows.size() < count; i--)
				rows.add(row(new FloatValue(2041, ((BigDecimal) hist.get(i)[1]).floatValue())).addLongField(2040, (Long) hist.get(i)[0]));
			return rows;
		}
		long bar = -1;
		float open = 0, close = 0, high = 0, low = 0;
		for (int i = hist.size() - 1; i >= -1; i--) {
			long t = i >= 0 ? barTime((Long) hist.get(i)[0], interval) : -2;
			if (t != bar && bar != -1) {
				// MarketClient hands 2023 to the chart as the open and 2024 as the close
				rows.add(row(new FloatValue(2023, open), new FloatValue(2021, high), new FloatValue(2022, low),
						new FloatValue(2024, close)).addLongField(2020, bar));
				if (rows.size() == count)
					break;
			}
			if (i < 0)
				break;
			float v = ((BigDecimal) hist.get(i)[1]).floatValue();
			if (t != bar) {
				bar = t;
				close = high = low = v;
			}
			open = v; // walking back in time, the last price seen is the bar's first
			high = Math.max(high, v);
			low = Math.min(low, v);
		}
		return rows;
	}

	private static FieldRow row(FieldValue<?>... values) {
		return new FieldRow(new ArrayList<>(List.of(values)));
	}

	/** gzip of a RowSet: int32 rows, byte 0 (untagged), each row fully encoded. */
	static byte[] rowSet(List<FieldRow> rows) throws IOException {
		Packet p = new Packet(true, false, false, false, 1024, 4096, 1 << 20);
		p.writeInt(rows.size());
		p.writeByte((byte) 0);
		try {
			for (FieldRow r : rows)
				r.write(p);
		} catch (PacketException e) {
			throw new IOException(e);
		}
		byte[] body = new byte[p.getPayloadLength()];
		p.copyPayload(body, 0, body.length);
		return gzip(body);
	}

	static byte[] gzip(byte[] bytes) throws IOException {
		return new ByteArrayBuffer(bytes, bytes.length, true).compressed().toByteArray();
	}

	/** One client connection with its news and chart subscriptions. */
	private class Conn extends Thread implements PacketListener {
		private final Socket socket;
		private OutputStream out;
		private final Map<String, Integer> newsSubs = new ConcurrentHashMap<>(); // tag as sent -> request id
		private final Set<int[]> charts = ConcurrentHashMap.newKeySet(); // {requestId, product, interval, count}

		Conn(Socket socket) {
			super("MarketServer-" + socket.getPort());
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				PacketReader reader = new PacketReader(1024, 1024, 2048, this, false);
				while (!socket.isClosed() && reader.read(in) != -1) {
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}

		@Override
		public boolean onPacket(Packet p) {
			try {
				FieldRow f = FieldRow.read(p);
				int type = p.getMsgId();
				if (type == 8) {
					close();
					return false;
				}
				if (type == 1) {
					send(1, new FieldRow());
					return true;
				}
				int req = f.<Integer>getValue(2);
				f.getValue(1); // every request carries the user (session id)
				switch (type) {
				case 2: {
					String tag = f.getValue(1000);
					boolean ok = knownTag(tag);
					FieldRow r = new FieldRow().addIntField(2, req).addString(1000, tag).addString(1007, "News")
							.addIntField(800000, ok ? OK : NOT_FOUND);
					if (ok) {
						r.addBytes(1003, rowSet(newsRows(headlines(tag, f.<Long>getValue(1010), f.<Boolean>getValue(1012), f.<Integer>getValue(1002)))));
						newsSubs.put(tag, req);
					}
					send(3, r);
					return true;
				}
				case 3: {
					String tag = f.getValue(1000); // raw language code or news tag
					newsSubs.keySet().removeIf(k -> tag(k).equals(tag(tag)));
					return true;
				}
				case 4: {
					String id = f.getValue(1001);
					News n = story(id);
					FieldRow r = new FieldRow().addIntField(2, req).addString(1020, id).addString(1021, "UTF-8")
							.addIntField(800000, n != null && n.story != null ? OK : NOT_FOUND);
					if (n != null && n.story != null)
						r.addBytes(1022, gzip(n.story.getBytes(StandardCharsets.UTF_8)));
					send(6, r);
					return true;
				}
				case 6: {
					int[] sub = { req, f.<Integer>getValue(2001), f.<Integer>getValue(2003), f.<Integer>getValue(2004) };
					charts.removeIf(c -> c[0] == req);
					PriceFeed.Product p0 = sub[2] >= 0 && sub[3] > 0 ? feed.productByCode(sub[1]) : null;
					send(7, chart(sub, p0, f.<Long>getValue(2007), sub[3]));
					if (p0 != null)
						charts.add(sub);
					return true;
				}
				case 7: {
					int product = f.getValue(2001), interval = f.getValue(2003), count = f.getValue(2004);
					boolean had = charts.removeIf(c -> c[0] == req);
					send(10, new FieldRow().addIntField(2, req).addIntField(2001, product).addIntField(2003, interval)
							.addIntField(2004, count).addIntField(800000, had ? OK : NOT_FOUND));
					return true;
				}
				default:
					send(99, new FieldRow().addIntField(2, req).addIntField(990000, 1).addString(990001, "Unknown request " + type));
					return true;
				}
			} catch (Exception e) {
				// a request missing a field, or the connection failing
				try {
					send(99, new FieldRow().addIntField(2, -1).addIntField(990000, 2).addString(990001, String.valueOf(e.getMessage())));
					return true;
				} catch (IOException ex) {
					close();
					return false;
				}
			}
		}

		@Override
		public void onError(PacketException e) {
			close();
		}

		private List<FieldRow> newsRows(List<News> list) {
			List<FieldRow> rows = new ArrayList<>();
			for (News n : list)
				rows.add(new FieldRow().addString(1001, n.id).addTimestamp(1004, new Timestamp(n.time))
						.addTimestamp(1005, new Timestamp(n.time)).addString(1006, n.subject).addBool(1009, n.story != null));
			return rows;
		}

		/** Chart reply or push: {request, product, interval, count}. */
		private FieldRow chart(int[] sub, PriceFeed.Product p, long since, int count) throws IOException {
			FieldRow r = new FieldRow().addIntField(2, sub[0]).addIntField(2001, sub[1]).addString(2002, p == null ? "" : p.qsSymbol)
					.addIntField(2003, sub[2]).addIntField(2004, sub[3]).addIntField(800000, p != null ? OK : NOT_FOUND);
			if (p != null)
				r.addBytes(2005, rowSet(chartRows(p, sub[2], count, since)));
			return r;
		}

		void priceChanged(PriceFeed.Product p) {
			for (int[] sub : charts)
				if (sub[1] == p.marketCode)
					try {
						// only the bar (or tick) the change belongs to
						long now = feed.time(p);
						send(8, chart(sub, p, sub[2] == 0 ? now : barTime(now, sub[2]), 1));
					} catch (IOException e) {
						close();
					}
		}

		void newsArrived(News n) {
			newsSubs.forEach((tag, req) -> {
				if (tag(tag).equals(n.tag))
					try {
						send(4, new FieldRow().addIntField(2, req).addString(1000, tag).addString(1007, "News")
								.addIntField(800000, OK).addBytes(1003, rowSet(newsRows(List.of(n)))));
					} catch (IOException e) {
						close();
					}
			});
		}

		private void send(int type, FieldRow row) throws IOException {
			Packet p = new Packet(false, false, true, true, 256, 1024, 1 << 16);
			try {
				p.setMsgId((byte) type);
				row.write(p);
			} catch (PacketException e) {
				throw new IOException(e);
			}
			p.finalizeMessage();
			synchronized (socket) {
				out.write(p.toByteArray(false));
				out.flush();
			}
		}

		void close() {
			conns.remove(this);
			StubServers.closeQuietly(socket);
		}
	}
}
