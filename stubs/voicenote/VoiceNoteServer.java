// Stand-in for the voice-message web service (msg/upload_file.php, msg/makemsg.php) and the listing
// server (get_listing): a small HTTP server on 127.0.0.1 that stores uploads, makes messages with new
// ids and links, and keeps a credit count per device. The start and the tests run it in-process.
package voicenote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceNoteServer {

	/** Uploaded files by their id. */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	/** The fields of each message made, by its id. */
	public final Map<String, Map<String, String>> messages = new ConcurrentHashMap<String, Map<String, String>>();

	private final Map<String, Integer> credits = new HashMap<String, Integer>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final int startCredits;
	private final List<String> channels;
	private final HttpServer server;

	/** Starts on a free port; each new device gets startCredits and each message made uses one. */
	public VoiceNoteServer(int startCredits, String... channels) throws IOException {
		this.startCredits = startCredits;
		this.channels = Arrays.asList(channels);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/msg/upload_file.php", this::upload);
		server.createContext("/msg/makemsg.php", this::makeMessage);
		server.createContext("/get_listing", this::listing);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void upload(HttpExchange exchange) throws IOException {
		byte[] file = filePart(exchange.getRequestBody().readAllBytes(),
				exchange.getRequestHeaders().getFirst("Content-Type"));
		if (file == null) {
			answer(exchange, "error: no file received");
			return;
		}
		String id = "and" + nextId.getAndIncrement();
		uploads.put(id, file);
		answer(exchange, id);
	}

	private void makeMessage(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String mid = form.get("mid");
		String device = form.getOrDefault("device_id", "");
		if (device.isEmpty()) {
			answer(exchange, "{\"response_msg\":\"fail\",\"reason_fail\":\"Unknown device\"}");
			return;
		}
		if (mid != null && !uploads.containsKey(mid)) {
			answer(exchange, "{\"response_msg\":\"fail\",\"reason_fail\":\"Uploaded file not found\"}");
			return;
		}
		if (mid == null)
			mid = "and" + nextId.getAndIncrement();
		messages.put(mid, form);
		synchronized (credits) {
			credits.put(device, Math.max(0, credits.getOrDefault(device, startCredits) - 1));
		}
		answer(exchange, "{\"response_msg\":\"success\",\"tiny_url\":\"" + base() + "/m/" + mid
				+ "\",\"mid\":\"" + mid + "\"}");
	}

	private void listing(HttpExchange exchange) throws IOException {
		String device = form(exchange).getOrDefault("device_id", "");
		int left;
		synchronized (credits) {
			left = credits.computeIfAbsent(device, d -> startCredits);
		}
		StringBuilder json = new StringBuilder("{\"credits\":" + left + ",\"channels\":[");
		for (int i = 0; i < channels.size(); i++)
			json.append(i > 0 ? "," : "").append('"')
					.append(channels.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		answer(exchange, json.append("]}").toString());
	}

	/** The bytes of the first part that carries a filename, or null when there is none. */
	private static byte[] filePart(byte[] body, String contentType) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			return null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int name = text.indexOf("filename=");
		int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
		int end = start < 0 ? -1 : text.indexOf("\r\n--" + contentType.substring(b + 9), start + 4);
		return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
