package ai.soltadex.client.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

public final class SoltaDexAgentFactory {
	
	/** The java system property or OS environment variable that holds a filepath to the Ops Motor config-file. */
	public static final String CONFIG_PROPERTY = "OMA_CONFIG";
	/** The java system property or OS environment variable that holds the agent id when the config-file sets it to {@code __ENV__}. */
	public static final String AGENT_ID_PROPERTY = "OMA_ID";
	

	/** The name of the default Ops Motor config-file. */
	public static final String DEFAULT_CONFIG_FILE = "oma.cfg";
	
	
	/**
	 * Creates a new agent based on the configuration file found at default location.
	 * The default location is determined as follows, in order of importance:
	 * <ul>
	 * <li>The java system property {@value #CONFIG_PROPERTY}.</li>
	 * <li>The OS environment variable {@value #CONFIG_PROPERTY}.</li>
	 * <li>The file {@value #DEFAULT_CONFIG_FILE} in the current working directory.</li>
	 * <li>The default location which would be: <code>/etc/soltadex/oma.cfg</code></li>
	 * </ul>
	 * 
	 * @return A new agent.
	 * 
	 * @throws IOException In case it could not be created due to an IO error.
	 * @throws IllegalAccessException In case the credentials were wrong or some other security problem.
	 */
	public static SoltaDexAgent create() throws IOException, IllegalAccessException {
		return create(determineLocation());
	}

	/**
	 * Creates a new agent for the given config file.
	 * 
	 * @param location The location of the config file.
	 * @return A new agent.
	 * 
	 * @throws IOException In case the config could not be found, written correctly or when some other issue caused
	 * 						the agent to not be created.
	 * @throws IllegalAccessException In case the credentials were wrong or some other security problem.
	 * 
	 * @throws NullPointerException In case the location is {@code null}.
	 * @throws IllegalArgumentException In case some of the required tokens were missing from the config file.
	 */
	public static SoltaDexAgent create(String location) throws IOException, IllegalAccessException {
		ensureFilePresent(location);
		return create(loadProperties(location));
	}
	
	private static String determineLocation() {
		// The environment variable is only the fallback value, so the system property wins when
		// both are set. An empty value is still returned as a location.
		String location = System.getProperty(CONFIG_PROPERTY, System.getenv(CONFIG_PROPERTY));
		if (location != null) {
			return location;
		}
		
		// Resolved against the current working directory.
		if (Files.exists(Path.of(DEFAULT_CONFIG_FILE))) {
			return DEFAULT_CONFIG_FILE;
		}
		// This last fallback is returned without checking that it exists; ensureFilePresent
		// reports a missing file.
		return File.separatorChar + "etc"+ File.separatorChar + "soltadex"+ File.separatorChar +  "oma.cfg";
	}
	
	private static void ensureFilePresent(String location) throws IOException {
		if (!Files.exists(Path.of(location))) {
			throw new NoSuchFileException("No SoltaDex configuration file found at: "+ location);
		}
	}
	
	private static Properties loadProperties(String location) throws IOException {
		try (FileInputStream input = new FileInputStream(location)) {
			Properties properties = new Properties();
			properties.load(input);
			return properties;
		} catch (IOException | RuntimeException cause) {
			throw new IOException("Failed to load SoltaDex configuration file at '"+ location +"': "+ cause.getMessage(), cause);
		}
	}
	
	private static SoltaDexAgent create(Properties properties) throws IOException, IllegalAccessException {
		// The platform check comes first, so a config for another platform fails before any
		// network call.
		ensureIsJava(properties);
		
		SoltaDexAgentConfiguration configuration = new SoltaDexAgentConfiguration(
			getProperty(properties, "SOLTADEX_CLOUD_STATION_URL"),
			determineAgentId(properties),
			createAuthorization(properties),
			getProperty(properties, "SOLTADEX_AGENT_PROTOCOL_VERSION")
		);
		// Commands are registered only after check() succeeded, so a failed check leaves no partly
		// set-up agent.
		SoltaDexAgent soltaDexAgent = create(configuration);
		
		for (Object key : properties.keySet()) {
			String keyName = (String) key;
			if (keyName.startsWith("CMD_")) {
				// The id is the text between the first and second underscore: "CMD_deploy_COMMAND"
				// gives "deploy". Several keys for one id register the same definition again,
				// which just replaces it.
				String commandId = keyName.split("_")[1];
				String name = Quotes.unquote(properties.getProperty("CMD_" + commandId + "_COMMAND"));
				soltaDexAgent.registerCommand(new SoltaDexCommand.Definition(commandId, name));
			}
		}
		
		return soltaDexAgent;
	}
	
	public static SoltaDexAgent create(SoltaDexAgentConfiguration configuration) throws IOException, IllegalAccessException {
		SoltaDexAgent soltaDexAgent = new SoltaDexAgent(configuration);
		// Every agent handed out has reached the station, authenticated and matched the protocol
		// version.
		soltaDexAgent.check();
		return soltaDexAgent;
	}
	
	private static void ensureIsJava(Properties properties) {
		if (!Objects.equals("java", getProperty(properties, "SOLTADEX_PLATFORM"))) {
			throw new IllegalArgumentException("Invalid configuration file, not a Java config file!");
		}
	}
	
	private static String determineAgentId(Properties properties) {
		String property = getProperty(properties, "AGENT_ID_COMMAND");
		String agentId;
		// Compared after unquoting, so a quoted __ENV__ also defers to AGENT_ID_PROPERTY, with the
		// system property taking precedence over the environment variable.
		if (Objects.equals("__ENV__", property)) {
			agentId = System.getProperty(AGENT_ID_PROPERTY, System.getenv(AGENT_ID_PROPERTY));
		} else {
			agentId = property.strip();
		}
		if (agentId == null || agentId.isBlank()) {
			throw new IllegalArgumentException("No agent id found!");
		}
		return agentId;
	}
	
	private static String createAuthorization(Properties properties) {
		String username = getProperty(properties, "SOLTADEX_CLOUD_STATION_SUBSCRIPTION");
		String password = getProperty(properties, "SOLTADEX_SECRET_ACCESS_KEY");
		// For subscription "sub" and key "key" this yields "Basic c3ViOmtleQ==".
		String auth = username + ":" + password;
		String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
		return "Basic "+ encodedAuth;
	}
	
	private static String getProperty(Properties properties, String propertyName) {
		Objects.requireNonNull(propertyName);
		// Values are unquoted before the blank check, so a value of '' or "" counts as missing.
		String property = Quotes.unquote(properties.getProperty(propertyName));
		if (property == null || property.isBlank()) {
			throw new IllegalArgumentException("No property '"+ propertyName +"' is set!");
		}
		return property;
	}
	
	private SoltaDexAgentFactory() {}
}
