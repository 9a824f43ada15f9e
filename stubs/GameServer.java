/*
 * Stand-in for the game's server, which is not rebuilt here: a small HTTP server for the Global
 * time trial. It lists the online races from the game's own track files (1.dat, 2.dat, ... on its
 * class path) five to a page, answers each race's track, records the times submitted to it (in
 * memory) and answers the fastest one for each race. It runs beside the phone, not in the MIDlet jar:
 *   java -cp target/classes GameServer 8080
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {
	static final String PATH = "/games/racer/";
	static final int PAGE = 5;

	private final Hashtable fastest = new Hashtable();
	private HttpServer server;

	/** Serves on this port of the loopback address; port 0 takes a free one. */
	public static GameServer start(int port) throws Exception {
		GameServer game = new GameServer();
		game.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		game.server.createContext("/", game);
		game.server.start();
		return game;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		GameServer game = start(Integer.parseInt(args[0]));
		System.out.println("Game server stand-in on port " + game.port());
	}

	public void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		Hashtable query = parse(exchange.getRequestURI().getRawQuery());
		String body = null;
		if (path.equals(PATH + "list.php")) {
			body = list("list.php", "More races", "race.php", query);
		} else if (path.equals(PATH + "timelist.php")) {
			body = list("timelist.php", "More tracks", "time.php", query);
		} else if (path.equals(PATH + "race.php")) {
			body = track(number(query, "id"));
		} else if (path.equals(PATH + "time.php")) {
			String[] best = (String[]) fastest.get(new Integer(number(query, "id")));
			body = best == null ? "" : best[0] + "\n" + best[1] + "\n" + best[2] + "\n";
		} else if (path.equals(PATH + "submit.php")) {
			body = submit(query);
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** One page of entries label^id^url^, and an id -1 entry for the next page when there is one. */
	private String list(String self, String more, String item, Hashtable query) {
		int page = Math.max(1, number(query, "page"));
		StringBuffer entries = new StringBuffer();
		int id = (page - 1) * PAGE + 1;
		for (; id <= page * PAGE && track(id) != null; id++) {
			entries.append("Track " + id + "^" + id + "^" + PATH + item + "?id=" + id + "^");
		}
		if (track(id) != null) {
			entries.append(more + "^-1^" + PATH + self + "?page=" + (page + 1) + "^");
		}
		return entries.toString();
	}

	/** The race's track file, or null when there is none. */
	private String track(int id) {
		InputStream in = GameServer.class.getResourceAsStream("/" + id + ".dat");
		if (id < 1 || in == null) return null;
		StringBuffer text = new StringBuffer();
		try {
			for (int c; (c = in.read()) != -1;) text.append((char) c);
			in.close();
		} catch (java.io.IOException e) {
			return null;
		}
		return text.toString();
	}

	/** Keeps the time (c) for the race (d) when it beats the fastest, with the location (b) and name (a). */
	private String submit(Hashtable query) {
		Integer race = new Integer(number(query, "d"));
		long time = Long.parseLong((String) query.get("c"));
		synchronized (fastest) {
			String[] best = (String[]) fastest.get(race);
			if (best == null || time < Long.parseLong(best[2])) {
				fastest.put(race, new String[] { (String) query.get("b"), (String) query.get("a"), "" + time });
			}
		}
		return "OK";
	}

	private static int number(Hashtable query, String name) {
		try {
			return Integer.parseInt((String) query.get(name));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static Hashtable parse(String raw) throws UnsupportedEncodingException {
		Hashtable query = new Hashtable();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int equals = pairs[i].indexOf('=');
			if (equals > 0) {
				query.put(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
			}
		}
		return query;
	}
}
