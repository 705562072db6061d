// Stands in for the IntelliVision server (the app's modules/intellivision/IntelliVisionServerCommands):
// it serves the customer support text given to its constructor and remembers the reports cameras make
// when they join a network, answering the app's camera-IP queries from them.
//
// Wire format (the same as written in IntelliVisionServerCommandRequestBuilder):
//   GET  /support                                      -> 200 <support>TEXT</support>
//   GET  /cameraip?mac=&serial=&ssid=&lifetime=SECONDS -> 200 <cameraip>IP</cameraip> for the newest
//        report with that mac (any case), serial and ssid made within SECONDS seconds, else <cameraip/>
//   POST /report?mac=&serial=&ssid=&ip=                -> 200, empty (what a camera sends on joining)
// Query values are URL-encoded UTF-8; a missing parameter is answered 400, a wrong method 405.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntelliVisionServer {

	private static final class Report {
		final String mac;
		final String serial;
		final String ssid;
		final String ip;
		final long timeMillis;

		Report(String mac, String serial, String ssid, String ip, long timeMillis) {
			this.mac = mac;
			this.serial = serial;
			this.ssid = ssid;
			this.ip = ip;
			this.timeMillis = timeMillis;
		}
	}

	private final String supportText;
	private final List<Report> reports = new ArrayList<>();
	private HttpServer server;

	public IntelliVisionServer(String supportText) {
		this.supportText = supportText;
	}

	/** Starts serving on 127.0.0.1 at an ephemeral port and returns that port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/support", this::handleSupport);
		server.createContext("/cameraip", this::handleCameraIP);
		server.createContext("/report", this::handleReport);
		server.start();
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Records that the camera (mac, serial) joined the network ssid with the address ip, now. */
	public void report(String mac, String serial, String ssid, String ip) {
		synchronized (reports) {
			reports.add(new Report(mac, serial, ssid, ip, System.currentTimeMillis()));
		}
		System.out.println("[IntelliVisionServer] camera " + mac + " (" + serial + ") on " + ssid + " reported " + ip);
	}

	private void handleSupport(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("GET")) {
			send(exchange, 405, "");
			return;
		}
		send(exchange, 200, "<support>" + escape(supportText) + "</support>");
	}

	private void handleCameraIP(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("GET")) {
			send(exchange, 405, "");
			return;
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String mac = query.get("mac");
		String serial = query.get("serial");
		String ssid = query.get("ssid");
		String lifetime = query.get("lifetime");
		if (mac == null || serial == null || ssid == null || lifetime == null) {
			send(exchange, 400, "");
			return;
		}
		long oldest = System.currentTimeMillis() - Long.parseLong(lifetime) * 1000;
		Report found = null;
		synchronized (reports) {
			for (Report r : reports) {
				if (r.mac.equalsIgnoreCase(mac) && r.serial.equals(serial) && r.ssid.equals(ssid)
						&& r.timeMillis >= oldest && (found == null || r.timeMillis >= found.timeMillis)) {
					found = r;
				}
			}
		}
		send(exchange, 200, found == null ? "<cameraip/>" : "<cameraip>" + escape(found.ip) + "</cameraip>");
	}

	private void handleReport(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, "");
			return;
		}
		exchange.getRequestBody().readAllBytes();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String mac = query.get("mac");
		String serial = query.get("serial");
		String ssid = query.get("ssid");
		String ip = query.get("ip");
		if (mac == null || serial == null || ssid == null || ip == null) {
			send(exchange, 400, "");
			return;
		}
		report(mac, serial, ssid, ip);
		send(exchange, 200, "");
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new HashMap<>();
		if (rawQuery == null) {
			return result;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		if (bytes.length == 0) {
			exchange.sendResponseHeaders(code, -1);
		} else {
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}
}
