package ai.soltadex.client.agent;

import java.io.IOException;

/**
 * Values as read by SoltaDexAgentFactory. The authorization is sent verbatim as the Authorization
 * header, and protocolVersion must equal what the station's check endpoint returns.
 */
public record SoltaDexAgentConfiguration(
	String endpoint,
	String agentId,
	String authorization,
	String protocolVersion
) {
	
	/**
	 * Creates a new agent based on the configuration file found at the default location, see
	 * {@link SoltaDexAgentFactory#create()}.
	 * 
	 * @return A new agent.
	 * 
	 * @throws IOException In case it could not be created due to an IO error.
	 * @throws IllegalAccessException In case the credentials were wrong or some other security problem.
	 */
	public static SoltaDexAgent create() throws IOException, IllegalAccessException {
		// The returned agent has already passed check() against the station.
		return SoltaDexAgentFactory.create();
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
		return SoltaDexAgentFactory.create(location);
	}
	
}
