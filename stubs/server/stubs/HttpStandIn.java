/*
 * Stand-in HTTP host (not part of the app): stands for the settings server the app's
 * R.string.server_properties_url names, and for the announcement host. Serves, from files in
 * stubs/data read on every request:
 *   /server.properties        server.properties with {httpPort} {tradePort} {quotePort} {marketPort}
 *                             filled in (ServerConfig.load)
 *   /quoteonly.properties     quoteonly.properties with {quotePort}, and {productlist} and
 *                             {productpipette} from products.csv (QuoteOnly.loadConfig)
 *   /announcement/announcement.asp
 *                             announcement.html with an AnnouncementID header, the CRC of the file,
 *                             so it changes when the file does; when sLastID already equals it, the
 *                             reply has no id and no body (CheckAndShowAnnouncementTask)
 *   / and /whatsnew.xml       whatsnew.xml, Login's "What's New" feed (news.Announcement)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class HttpStandIn {

	private final Path dataDir;
	private final int tradePort, quotePort, marketPort;
	private HttpServer server;

	public HttpStandIn(Path dataDir, int tradePort, int quotePort, int marketPort) {
		this.dataDir = dataDir;
		this.tradePort = tradePort;
		this.quotePort = quotePort;
		this.marketPort = marketPort;
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			switch (path) {
			case "/server.properties":
				reply(ex, 200, "text/plain; charset=ISO-8859-1", fill(read("server.properties")).getBytes(StandardCharsets.ISO_8859_1));
				break;
			case "/quoteonly.properties":
				reply(ex, 200, "text/plain; charset=ISO-8859-1", fill(read("quoteonly.properties")).getBytes(StandardCharsets.ISO_8859_1));
				break;
			case "/announcement/announcement.asp":
				announcement(ex);
				break;
			case "/":
			case "/whatsnew.xml":
				reply(ex, 200, "text/xml; charset=UTF-8", read("whatsnew.xml").getBytes(StandardCharsets.UTF_8));
				break;
			default:
				reply(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void announcement(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (q.getOrDefault("SessionID", "").isEmpty()) {
			reply(ex, 400, "text/plain", "SessionID missing".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] page = Files.readAllBytes(dataDir.resolve("announcement.html"));
		CRC32 crc = new CRC32();
		crc.update(page);
		String id = Long.toString(crc.getValue());
		if (id.equals(q.get("sLastID"))) {
			reply(ex, 200, "text/html; charset=UTF-8", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("AnnouncementID", id);
		reply(ex, 200, "text/html; charset=UTF-8", page);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private String read(String name) throws IOException {
		return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8);
	}

	/** Fills the port placeholders, and the quote-only product lists from products.csv. */
	private String fill(String template) throws IOException {
		StringBuilder products = new StringBuilder(), pipettes = new StringBuilder();
		for (String line : Files.readAllLines(dataDir.resolve("products.csv"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split(",");
			products.append(products.length() > 0 ? "+" : "").append(f[2].trim());
			pipettes.append(pipettes.length() > 0 ? "+" : "").append(f[3].trim());
		}
		return template.replace("{httpPort}", String.valueOf(server.getAddress().getPort()))
				.replace("{tradePort}", String.valueOf(tradePort)).replace("{quotePort}", String.valueOf(quotePort))
				.replace("{marketPort}", String.valueOf(marketPort)).replace("{productlist}", products)
				.replace("{productpipette}", pipettes);
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
