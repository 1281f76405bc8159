/*
 * Sends one license authorization request for each call to authorize. It builds an Authorization
 * from the stored deployment name and license key plus the caller's tenant subdomain and action.
 * It serializes that to indented UTF-8 JSON, leaving out null fields, and POSTs it to the server
 * URL with /api/v1/license appended. Status codes outside 2xx become exceptions, and IOExceptions
 * and runtime exceptions are rewrapped as RuntimeException. Instances are built by
 * LicenseClientFactory through the package-private constructor.
 */
package ai.soltadex.client.license;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

public final class LicenseClient {
	private static final ObjectMapper objectMapper = new ObjectMapper();

	static {
		// Null record components, such as a null action, are omitted from the body instead of
		// being written as null.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
	}

	private final String licenseServerUrl;
	private final String deploymentName;
	private final String licenseKey;

	LicenseClient(String licenseServerUrl, String deploymentName, String licenseKey) {
		this.licenseServerUrl = licenseServerUrl;
		this.deploymentName = deploymentName;
		this.licenseKey = licenseKey;
	}

	public void authorize(String tenantSubdomain, String action) throws IllegalAccessException {
		try {
			URL url = URI.create(licenseServerUrl + "/api/v1/license").toURL();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "*/*");
			Authorization authorization = new Authorization(licenseKey, deploymentName, tenantSubdomain, action);
			conn.getOutputStream().write(toJsonUtf8Bytes(authorization));
			int responseCode = conn.getResponseCode();
			// IllegalAccessException is neither an IOException nor a RuntimeException, so the
			// catch below skips it and a 401 reaches the caller unwrapped, with the error body in
			// its message.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new IllegalAccessException("Unauthorized: "
						+ new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			// NoSuchElementException is a RuntimeException, so the catch rewraps a 404 as a failed
			// authorization.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new NoSuchElementException("No such command: "
						+ new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			// Any other status outside 200 to 299, for example 500, becomes an IOException that is
			// also rewrapped below.
			if ((responseCode < 200) || (responseCode >= 300)) {
				throw new IOException("Non SUCCESS status: "
						+ new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}

			conn.disconnect();
		} catch (IOException | RuntimeException e) {
			// The original exception is kept as the cause, and its message is copied into the new
			// one.
			throw new RuntimeException("Failed to authorize: " + e.getMessage(), e);
		}
	}

	/**
	 * Serialization failures become IllegalArgumentException, which authorize's catch then wraps
	 * again.
	 */
	private static String toJson(Object obj) {
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (JacksonException e) {
			throw new IllegalArgumentException("Failed to serialize json: " + e, e);
		}
	}

	private static byte[] toJsonUtf8Bytes(Object obj) {
		return toJson(obj).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Runs one request with sample arguments against the server named by the system property, else the
	 * environment variable, {@code LICENSE_SERVER_URL}, else against the default server.
	 */
	public static void main(String args[]) throws IllegalAccessException {
		String url = System.getProperty("LICENSE_SERVER_URL", System.getenv("LICENSE_SERVER_URL"));
		LicenseClientFactory factory = url == null ? LicenseClientFactory.getDefault() : LicenseClientFactory.get(url);
		LicenseClient client = factory.create("deployment.example", "YOUR_LICENSE_KEY");
		client.authorize("acme", "compliance");
	}

}
