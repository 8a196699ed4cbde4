/*
 * Stand-in for the DDNS look-up and the alarm push web services: one small HTTP server on
 * 127.0.0.1:80 (stubs/hosts maps the service names there). /getip.php?name= answers the address
 * of a name from its table; /pd.php?c= takes the RC4 + Base64 request and keeps the registrations.
 * Not the services' code; written from the app's calls.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.video.h264.RC4Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebStandIn {
	/** DDNS names to addresses. */
	public final Map<String, String> names = new ConcurrentHashMap<String, String>();
	/** Alarm registrations: "company|equipment|pushId" to the request that opened it. */
	public final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	/** Every push request, decrypted. */
	public final List<String> pushes = new CopyOnWriteArrayList<String>();
	/** When set, the push service answers this code whatever it is asked. */
	public volatile String forcedAnswer;
	private final String key;
	private HttpServer server;

	public WebStandIn(String rc4Key) {
		key = rc4Key;
	}

	public WebStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 20);
		server.createContext("/getip.php", this::getIp);
		server.createContext("/pd.php", this::push);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void getIp(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String address = query != null && query.startsWith("name=") ? names.get(query.substring(5)) : null;
		answer(ex, address == null ? 404 : 200, address == null ? "" : address);
	}

	private synchronized void push(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		String query = ex.getRequestURI().getRawQuery();
		String request = new String(RC4Test.RC4(Base64.getDecoder().decode(query.substring(2)), key));
		String code;
		if (forcedAnswer != null) {
			code = forcedAnswer;
		} else {
			pushes.add(request);
			code = register(request.split("\\|", -1));
		}
		answer(ex, 200, Base64.getEncoder().encodeToString(RC4Test.RC4(code.getBytes(), key)));
	}

	/** Open: company|equipment|name|pushId|type|language|1; close: company|equipment|pushId|0. */
	private String register(String[] f) {
		if (f.length == 7 && f[6].equals("1")) {
			String id = f[0] + "|" + f[1] + "|" + f[3];
			return registrations.putIfAbsent(id, String.join("|", f)) == null ? "2" : "1";
		}
		if (f.length == 4 && f[3].equals("0"))
			return registrations.remove(f[0] + "|" + f[1] + "|" + f[2]) != null ? "4" : "5";
		return "-1";
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes();
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
