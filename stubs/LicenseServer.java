/*
 * A stand-in for the license server, which can't be had here. The licence check stays in force, so it
 * always refuses: every authorization request is answered 401, naming the license key and deployment that
 * it read. Start it from the repository root with
 *
 *   java stubs/LicenseServer.java PORT
 *
 * It listens on 127.0.0.1:PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServer {
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: java stubs/LicenseServer.java PORT");
			System.exit(2);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().equals("/api/v1/license") || !exchange.getRequestMethod().equals("POST")) {
				answer(exchange, 404, "Not found");
				return;
			}
			String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer(exchange, 401, "no valid license for key "+ field(json, "licenseKey") +" and deployment "+ field(json, "deploymentName"));
		});
		server.start();
		System.out.println("License server stand-in listening on 127.0.0.1:"+ server.getAddress().getPort());
	}

	/** Reads one string field of the flat JSON object that the client sends. */
	private static String field(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : "(none)";
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
