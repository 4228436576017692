/*
 * Stand-in for the tournament's servers (results pages and app config, subscription service,
 * photo upload, app REST service): one JDK HTTP server on 127.0.0.1:80 and an HTTPS one on
 * 127.0.0.1:443. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and the trust store
 * that the build makes. It builds its answers from the data files in stubs/data and records what
 * the app sends in StubServer.records.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	public static final String HOST = "http://results.tournament-host.example";
	/** What the app sent: "subscribe 11 <address>", "upload 101 <bytes>", "push <json>", … */
	public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	/** The uploaded photos (JPEG bytes) by match id. */
	public static final Map<String, byte[]> photos = Collections.synchronizedMap(new HashMap<String, byte[]>());

	private static HttpServer http;
	private static HttpsServer https;

	private static final Pattern CUP_PAGE = Pattern.compile("/(\\d+),(\\d+),(\\w+)(/.*)");

	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore keys = KeyStore.getInstance("JKS");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", new StubServer());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** Stops both servers: the app then finds no connection. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
	}

	static File data(String name) {
		return new File(System.getProperty("stubs.dir", "stubs"), "data/" + name);
	}

	/** The rows of a data file, split at ';', without comments. */
	static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(data(name).toPath(), StandardCharsets.UTF_8)) {
			if (line.length() > 0 && !line.startsWith("#")) {
				rows.add(line.split(";", -1));
			}
		}
		return rows;
	}

	static Map<String, String> query(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			byte[] body = read(exchange.getRequestBody());
			Matcher cup = CUP_PAGE.matcher(path);
			if (path.endsWith(",service/mobile.GetAppDataService")) {
				send(exchange, 200, "text/xml", Files.readAllBytes(data("config.xml").toPath()));
			} else if (path.contains("/SubscribeService") || path.contains("/UnsubscribeService")) {
				subscription(exchange, path.contains("/SubscribeService") ? "subscribe" : "unsubscribe", params);
			} else if (path.endsWith("/website.UploadMatchImageService")) {
				upload(exchange, params, body);
			} else if (path.startsWith("/rest/app/")) {
				rest(exchange, path.substring("/rest/app/".length()), new String(body, StandardCharsets.UTF_8));
			} else if (path.startsWith("/news/") && path.endsWith(".rss")) {
				send(exchange, 200, "application/rss+xml", Pages.rss(path.substring(6, path.length() - 4)));
			} else if (path.equals("/partner")) {
				send(exchange, 200, "text/html", Pages.page("Our partner", "<p>Welcome to the partner of the cup.</p>"));
			} else if (cup.matches()) {
				String page = Pages.cupPage(HOST + "/" + cup.group(1) + "," + cup.group(2) + "," + cup.group(3),
						cup.group(4), params);
				if (page == null) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The code must be the first 3 hex digits of abs(address.hashCode()). */
	private void subscription(HttpExchange exchange, String kind, Map<String, String> params) throws IOException {
		String address = params.get("address");
		String code = params.get("code");
		Matcher team = Pattern.compile("2 (\\d+)\\?").matcher(String.valueOf(params.get("request")));
		if (address == null || code == null || !team.find()
				|| !code.equals(Integer.toHexString(Math.abs(address.hashCode())).substring(0, 3))) {
			send(exchange, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
			return;
		}
		records.add(kind + " " + team.group(1) + " " + address);
		send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	/** A multipart POST whose file part is a JPEG, for a match, with a sign-in token. */
	private void upload(HttpExchange exchange, Map<String, String> params, byte[] body) throws IOException {
		String matchId = params.get("matchId");
		String token = params.get("auth_token");
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
		if (matchId == null || !matchId.matches("\\d+") || matchId.equals("0") || token == null || token.equals("null")
				|| type == null || !type.startsWith("multipart/form-data; boundary=") || start < 4
				|| body.length < start + 2 || (body[start] & 0xff) != 0xFF || (body[start + 1] & 0xff) != 0xD8) {
			send(exchange, 400, "text/plain", "Bad upload".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String boundary = "\r\n--" + type.substring(type.indexOf('=') + 1);
		int end = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), start);
		byte[] jpeg = new byte[end - start];
		System.arraycopy(body, start, jpeg, 0, jpeg.length);
		photos.put(matchId, jpeg);
		records.add("upload " + matchId + " " + jpeg.length);
		send(exchange, 200, "application/json", "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8));
	}

	/** install (POST), push (PUT) and pushReceived (POST), each from a known app token. */
	private void rest(HttpExchange exchange, String call, String json) throws IOException {
		String token = exchange.getRequestHeaders().getFirst("X-ObneNix-AppToken");
		String method = exchange.getRequestMethod();
		String needs = call.equals("auth/install") && method.equals("POST") ? "\"uuid\""
				: call.equals("push") && method.equals("PUT") ? "\"pushToken\""
				: call.equals("pushReceived") && method.equals("POST") ? "\"pushNotificationId\"" : null;
		if (token == null || needs == null || !json.contains(needs)) {
			send(exchange, 400, "application/json", "{\"status\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		records.add(call + " " + token + " " + json);
		send(exchange, 200, "application/json", "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8));
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The feed date of an item published that many days ago. */
	static String rfc822(int daysAgo) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		return format.format(new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000));
	}
}
