/*
 * Stand-in for the game's ranking server, which can't be had here. It listens on this machine;
 * the game reaches it through the JVM settings http.proxyHost and http.proxyPort. It reads the
 * posted line MAXX/R/<name>/<table>/<score> (spaces sent as underscores), keeps the scores it was
 * sent by table, and answers the acknowledgement the game expects, or an error text to anything
 * else. Run: java stubs/ranking/RankingServer.java [port] (default 8089).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RankingServer {
	public static final String ACK = "INF/Wynik_zostal_wprowadzony.";
	public static final String ERROR = "ERR/Bad_request.";

	/** The scores received, by table: each entry is "name/score". */
	public final Map<String, List<String>> tables = new ConcurrentHashMap<>();
	private final HttpServer server;

	public RankingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String line = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			byte[] reply = accept(line).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	private String accept(String line) {
		String[] parts = line.split("/", -1);
		if (parts.length != 5 || !parts[0].equals("MAXX") || !parts[1].equals("R") || parts[2].isEmpty()
				|| parts[3].isEmpty() || !parts[4].matches("\\d{1,9}")) {
			return ERROR;
		}
		tables.computeIfAbsent(parts[3], t -> new ArrayList<>()).add(parts[2].replace('_', ' ') + "/" + parts[4]);
		return ACK;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		new RankingServer(port);
		System.out.println("Ranking stand-in listening on 127.0.0.1:" + port);
	}
}
