/*
 * A stand-in for the cloud station, which can't be had here. It serves only the calls that the agent
 * makes: the check and the submission of a job. Start it from the repository root with
 *
 *   java stubs/Station.java PORT SUBSCRIPTION SECRET_KEY PROTOCOL_VERSION COMMAND_ID...
 *
 * It listens on 127.0.0.1:PORT and prints each job it takes to standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Station {
	private static final Pattern CHECK = Pattern.compile("/agents/([^/]+)/check");
	private static final Pattern SUBMIT = Pattern.compile("/agents/([^/]+)/commands/([^/]+)");

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("Usage: java stubs/Station.java PORT SUBSCRIPTION SECRET_KEY PROTOCOL_VERSION COMMAND_ID...");
			System.exit(2);
		}
		String authorization = "Basic "+ Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		String protocolVersion = args[3];
		List<String> commandIds = List.of(args).subList(4, args.length);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Matcher check = CHECK.matcher(path);
			Matcher submit = SUBMIT.matcher(path);
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401, "Unknown subscription or secret key");
			} else if (check.matches() && exchange.getRequestMethod().equals("GET")) {
				answer(exchange, 200, protocolVersion);
			} else if (submit.matches() && exchange.getRequestMethod().equals("POST")) {
				if (!commandIds.contains(submit.group(2))) {
					answer(exchange, 404, "Unknown command: "+ submit.group(2));
					return;
				}
				byte[] content = exchange.getRequestBody().readAllBytes();
				System.out.println("Job from agent "+ submit.group(1) +" for command "+ submit.group(2) +" ("+ content.length +" bytes): "+ new String(content, StandardCharsets.UTF_8));
				answer(exchange, 202, "Accepted");
			} else {
				answer(exchange, 404, "Not found: "+ exchange.getRequestMethod() +" "+ path);
			}
		});
		server.start();
		System.out.println("Station stand-in listening on 127.0.0.1:"+ server.getAddress().getPort() +", commands "+ commandIds);
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
