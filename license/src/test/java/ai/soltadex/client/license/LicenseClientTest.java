/*
 * Drives LicenseClientFactory and LicenseClient against a loopback HttpServer. The server records
 * each request as two list entries and always answers "refused" with the status held in the field.
 * The tests cover factory caching per URL, argument checks, the JSON body that is sent, the way
 * statuses map to exceptions, and the sample request made by main. The AfterEach clears
 * LICENSE_SERVER_URL so that main's configured server does not carry over.
 */
package ai.soltadex.client.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

class LicenseClientTest {
	private HttpServer server;
	/** Each request as "METHOD path content-type", then its body. */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/** The license server stays in force: every status a test sets is a refusal. */
	private volatile int status = 401;

	@BeforeEach
	void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Two entries per request, so index 0 is the first request's line and index 1 its
			// body.
			requests.add(exchange.getRequestMethod() +" "+ exchange.getRequestURI() +" "+ exchange.getRequestHeaders().getFirst("Content-Type"));
			requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "refused".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
		System.clearProperty("LICENSE_SERVER_URL");
	}

	private String url() {
		return "http://127.0.0.1:"+ server.getAddress().getPort();
	}

	@Test
	void cachesFactoriesPerUrl() {
		// The same URL gives back the same factory instance, and getDefault is the factory cached
		// for DEFAULT_LICENSE_SERVER_URL.
		assertSame(LicenseClientFactory.get(url()), LicenseClientFactory.get(url()));
		assertSame(LicenseClientFactory.getDefault(), LicenseClientFactory.get(LicenseClientFactory.DEFAULT_LICENSE_SERVER_URL));
		assertNotSame(LicenseClientFactory.get(url()), LicenseClientFactory.getDefault());
		// A blank URL is refused with IllegalArgumentException, and null with
		// NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> LicenseClientFactory.get(" "));
		assertThrows(NullPointerException.class, () -> LicenseClientFactory.get(null));
	}

	@Test
	void createRefusesBlankValues() {
		LicenseClientFactory factory = LicenseClientFactory.get(url());
		// A tab-only value counts as blank, just as spaces do.
		assertThrows(IllegalArgumentException.class, () -> factory.create(" ", "key"));
		assertThrows(IllegalArgumentException.class, () -> factory.create("deployment", "\t"));
	}

	@Test
	void authorizePostsStrippedValues() throws Exception {
		// Padded values are stripped before sending.
		LicenseClient client = LicenseClientFactory.get(url()).create(" deployment ", " key ");

		// With a null tenant, the body below has no tenantSubdomain field at all.
		IllegalAccessException refusal = assertThrows(IllegalAccessException.class, () -> client.authorize(null, "start"));

		assertEquals("Unauthorized: refused", refusal.getMessage());
		assertEquals("POST /api/v1/license application/json", requests.get(0));
		// Comparing parsed trees ignores field order and spacing in the sent JSON.
		assertEquals(new ObjectMapper().readTree("{\"licenseKey\":\"key\",\"deploymentName\":\"deployment\",\"action\":\"start\"}"),
			new ObjectMapper().readTree(requests.get(1)));
	}

	@Test
	void authorizeFailsOnOtherStatuses() {
		LicenseClient client = LicenseClientFactory.get(url()).create("deployment", "key");
		// 404 and 500 must raise an unchecked exception, unlike the checked IllegalAccessException
		// that 401 raises.
		for (int refusal : new int[] {404, 500}) {
			status = refusal;
			assertThrows(RuntimeException.class, () -> client.authorize("acme", "start"));
		}
	}

	@Test
	void mainSendsSampleRequestToConfiguredServer() throws Exception {
		// main takes the server URL from this property. Since the status stays 401, main ends in
		// IllegalAccessException after sending its sample body.
		System.setProperty("LICENSE_SERVER_URL", url());

		assertThrows(IllegalAccessException.class, () -> LicenseClient.main(new String[0]));

		assertEquals(new ObjectMapper().readTree("{\"licenseKey\":\"YOUR_LICENSE_KEY\",\"deploymentName\":\"deployment.example\","
			+ "\"tenantSubdomain\":\"acme\",\"action\":\"compliance\"}"), new ObjectMapper().readTree(requests.get(1)));
	}
}
