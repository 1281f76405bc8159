/*
 * Runs the agent client against an in-process JDK HttpServer on a loopback port, which records
 * every request and replies with a status and body that each test may change. config() writes a
 * config file aimed at that server. The tests cover creation from a file, from system properties
 * or from a configuration record, each followed by one GET check. They also cover refusal of bad
 * files before any request, check failures, lookup by name, and job submission and its failures.
 */
package ai.soltadex.client.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class SoltaDexAgentTest {
	/** "Basic " + base64("sub:key"). */
	private static final String AUTHORIZATION = "Basic c3ViOmtleQ==";

	@TempDir
	Path folder;

	private HttpServer station;
	/** Each request as "METHOD path authorization body". */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the server thread reads these while the test thread changes them between
	 * calls.
	 */
	private volatile int status = 200;
	private volatile String answer = "1.0";

	@BeforeEach
	void startStation() throws IOException {
		// Port 0 lets the system pick a free port, which endpoint() reads back, so config() only
		// works once the server has started.
		station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		station.createContext("/", exchange -> {
			// A missing Authorization header appears as "null" in the record, and a request with
			// no body leaves a trailing space after the header.
			requests.add(exchange.getRequestMethod() +" "+ exchange.getRequestURI() +" "+ exchange.getRequestHeaders().getFirst("Authorization")
				+" "+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The fixed body length is sent before the bytes are written.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		station.start();
	}

	@AfterEach
	void stopStation() {
		station.stop(0);
		// The system properties are global, so clearing them keeps one test's values from reaching
		// the next.
		System.clearProperty(SoltaDexAgentFactory.CONFIG_PROPERTY);
		System.clearProperty(SoltaDexAgentFactory.AGENT_ID_PROPERTY);
	}

	private String endpoint() {
		return "http://127.0.0.1:"+ station.getAddress().getPort();
	}

	/** Writes a config file for the test station, with the given lines replacing or adding to the defaults. */
	private String config(String... lines) throws IOException {
		// The defaults are copied into a mutable map so that the override loop can replace or
		// remove entries.
		Map<String, String> values = new LinkedHashMap<>(Map.of(
			"SOLTADEX_PLATFORM", "java",
			"SOLTADEX_CLOUD_STATION_URL", "'"+ endpoint() +"'",
			"AGENT_ID_COMMAND", "\"a1\"",
			"SOLTADEX_CLOUD_STATION_SUBSCRIPTION", "sub",
			"SOLTADEX_SECRET_ACCESS_KEY", "key",
			"SOLTADEX_AGENT_PROTOCOL_VERSION", "1.0",
			"CMD_deploy_COMMAND", "Deploy",
			"CMD_backup_COMMAND", "Backup"));
		for (String line : lines) {
			// A limit of 2 keeps any '=' inside the value. A bare key such as
			// "SOLTADEX_SECRET_ACCESS_KEY" splits into one part and removes that key, while "X="
			// gives ["X", ""] and sets X to empty.
			String[] pair = line.split("=", 2);
			if (pair.length == 1) {
				values.remove(pair[0]);
			} else {
				values.put(pair[0], pair[1]);
			}
		}
		StringBuilder text = new StringBuilder();
		values.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
		// Every call writes the same file, so a later call overwrites the config that an earlier
		// one wrote.
		Path file = folder.resolve("oma.cfg");
		Files.writeString(file, text);
		return file.toString();
	}

	@Test
	void createsAgentFromConfigFile() throws Exception {
		SoltaDexAgent agent = SoltaDexAgentFactory.create(config());

		// The expected record holds the URL and agent id without the quotes used in the file, plus
		// the header built from subscription and key.
		assertEquals(new SoltaDexAgentConfiguration(endpoint(), "a1", AUTHORIZATION, "1.0"), agent.getConfig());
		// Creating the agent sends exactly one request: a GET check with an empty body.
		assertEquals(List.of("GET /agents/a1/check "+ AUTHORIZATION +" "), requests);
		assertEquals("Deploy", agent.getCommand("deploy").getName());
		assertEquals("Backup", agent.getCommand("backup").getName());
		assertEquals(2, agent.getCommands().size());
	}

	@Test
	void createsAgentFromDefaultLocation() throws Exception {
		// __ENV__ takes the agent id from AGENT_ID_PROPERTY. The same file without that property
		// is refused further down.
		System.setProperty(SoltaDexAgentFactory.CONFIG_PROPERTY, config("AGENT_ID_COMMAND=__ENV__"));
		System.setProperty(SoltaDexAgentFactory.AGENT_ID_PROPERTY, "from-env");

		SoltaDexAgent agent = SoltaDexAgentConfiguration.create();

		assertEquals("from-env", agent.getConfig().agentId());
		assertEquals(List.of("GET /agents/from-env/check "+ AUTHORIZATION +" "), requests);
	}

	@Test
	void createsAgentFromConfiguration() throws Exception {
		// A configuration record needs no file and yields no commands, but creation still runs the
		// check.
		SoltaDexAgent agent = SoltaDexAgentFactory.create(new SoltaDexAgentConfiguration(endpoint(), "a2", "Basic x", "1.0"));

		assertTrue(agent.getCommands().isEmpty());
		assertEquals(List.of("GET /agents/a2/check Basic x "), requests);
	}

	@Test
	void refusesBadConfigFiles() throws Exception {
		assertThrows(NoSuchFileException.class, () -> SoltaDexAgentFactory.create(folder.resolve("none.cfg").toString()));
		assertThrows(IllegalArgumentException.class, () -> SoltaDexAgentFactory.create(config("SOLTADEX_PLATFORM=python")));
		assertThrows(IllegalArgumentException.class, () -> SoltaDexAgentFactory.create(config("SOLTADEX_SECRET_ACCESS_KEY")));
		// '' unquotes to empty text, which is refused like a missing key.
		assertThrows(IllegalArgumentException.class, () -> SoltaDexAgentFactory.create(config("SOLTADEX_AGENT_PROTOCOL_VERSION=''")));
		assertThrows(IllegalArgumentException.class, () -> SoltaDexAgentFactory.create(config("AGENT_ID_COMMAND=__ENV__")));
		// Every refusal above happens before the server is contacted.
		assertTrue(requests.isEmpty());
	}

	@Test
	void checkFailsOnRefusalAndMismatch() throws Exception {
		SoltaDexAgent agent = SoltaDexAgentFactory.create(config());

		// A version that differs from the configured one surfaces as an IOException caused by
		// IllegalStateException. The next answer shows that a trailing newline is not accepted
		// either.
		answer = "2.0";
		assertInstanceOf(IllegalStateException.class, assertThrows(IOException.class, agent::check).getCause());
		answer = "1.0\n";
		assertThrows(IOException.class, agent::check);
		status = 500;
		assertThrows(IOException.class, agent::check);
		// 401 becomes IllegalAccessException with "Unauthorized: " plus the response body.
		// Creation fails the same way because it runs the check.
		status = 401;
		answer = "bad key";
		assertEquals("Unauthorized: bad key", assertThrows(IllegalAccessException.class, agent::check).getMessage());
		assertThrows(IllegalAccessException.class, () -> SoltaDexAgentFactory.create(config()));
	}

	@Test
	void findsCommandsByName() throws Exception {
		SoltaDexAgent agent = SoltaDexAgentFactory.create(config());

		// Name lookup ignores case and surrounding spaces, while getCommand matches the id
		// exactly, so "Deploy" is not found by it.
		assertEquals("deploy", agent.getCommandByName("  dEPLOY ").getId());
		assertThrows(NoSuchElementException.class, () -> agent.getCommandByName("restart"));
		assertThrows(NoSuchElementException.class, () -> agent.getCommand("Deploy"));

		// A second command whose name also reduces to "deploy" makes the name ambiguous, so the
		// lookup throws instead of picking one.
		SoltaDexAgent twice = SoltaDexAgentFactory.create(config("CMD_other_COMMAND= deploy"));
		assertThrows(IllegalArgumentException.class, () -> twice.getCommandByName("Deploy"));
	}

	@Test
	void submitsJobs() throws Exception {
		SoltaDexCommand deploy = SoltaDexAgentFactory.create(config()).getCommandByName("Deploy");
		// Drops the check request sent during creation, so that only the job posts are compared.
		requests.clear();

		// The server decodes bodies as UTF-8, so "ü" surviving shows that strings are sent in
		// UTF-8. Byte arrays and streams are sent as they are.
		deploy.submit("release ü");
		deploy.submit(new byte[] {'b'});
		deploy.submit(new ByteArrayInputStream(new byte[] {'s'}));

		String prefix = "POST /agents/a1/commands/deploy "+ AUTHORIZATION +" ";
		assertEquals(List.of(prefix +"release ü", prefix +"b", prefix +"s"), requests);
		assertThrows(UnsupportedOperationException.class, deploy::run);
	}

	@Test
	void submitFailsOnRefusalAndUnknownCommand() throws Exception {
		SoltaDexCommand deploy = SoltaDexAgentFactory.create(config()).getCommand("deploy");

		// 404 yields an IOException caused by NoSuchElementException, other failures a plain
		// IOException, and 401 an unwrapped IllegalAccessException.
		status = 404;
		assertInstanceOf(NoSuchElementException.class, assertThrows(IOException.class, () -> deploy.submit("x")).getCause());
		status = 503;
		assertThrows(IOException.class, () -> deploy.submit("x"));
		status = 401;
		assertThrows(IllegalAccessException.class, () -> deploy.submit("x"));
	}
}
