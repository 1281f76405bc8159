/*
 * Caches one factory for each exact license server URL string, so repeated get calls with the same
 * URL return the same instance. The synchronized get guards the shared HashMap. Each factory
 * creates LicenseClients bound to its URL after stripping and checking the deployment name and
 * license key.
 */
package ai.soltadex.client.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class LicenseClientFactory {
	public static final String DEFAULT_LICENSE_SERVER_URL = "https://license.example";
	private static final Map<String, LicenseClientFactory> factories = new HashMap<>();

	public static LicenseClientFactory getDefault() {
		return get(DEFAULT_LICENSE_SERVER_URL);
	}

	public static synchronized LicenseClientFactory get(String licenseServerUrl) {
		Objects.requireNonNull(licenseServerUrl, "licenseServerUrl must be set!");
		// Blank URLs are rejected, but a non-blank URL is cached unstripped, so " x" and "x" map
		// to different factories.
		if (licenseServerUrl.strip().isBlank()) {
			throw new IllegalArgumentException("licenseServerUrl must be set!");
		}
		return factories.computeIfAbsent(licenseServerUrl, LicenseClientFactory::new);
	}

	private final String licenseServerUrl;

	private LicenseClientFactory(String licenseServerUrl) {
		this.licenseServerUrl = licenseServerUrl;
	}

	public LicenseClient create(String deploymentName, String licenseKey) {
		Objects.requireNonNull(this.licenseServerUrl, "Deployment name must be set!");

		// Stripping happens before the blank checks, so "  key  " becomes "key" and input made
		// only of whitespace is rejected.
		String normalizedDeploymentName = Objects.requireNonNull(deploymentName.strip(), "Deployment name must be set!");
		String normalizedLicenseKey = Objects.requireNonNull(licenseKey.strip(), "License key must be set!");

		if (normalizedDeploymentName.isBlank()) {
			throw new IllegalArgumentException("Deployment name must be set!");
		}
		if (normalizedLicenseKey.isBlank()) {
			throw new IllegalArgumentException("License key must be set!");
		}
		return new LicenseClient(this.licenseServerUrl, normalizedDeploymentName, normalizedLicenseKey);
	}
}
