package ai.soltadex.client.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Ops Motor Agent, it can submit jobs from clients to a station.
 */
public final class SoltaDexAgent {
	/**
	 * Keyed by command id. This is a concurrent map, so a lookup with a null id throws
	 * NullPointerException.
	 */
	private final Map<String, SoltaDexCommand> commands = new ConcurrentHashMap<>();
	private final SoltaDexAgentConfiguration config;
	
	SoltaDexAgent(SoltaDexAgentConfiguration config) {
		this.config = config;
	}
	
	/**
	 * Get the configuration for this agent.
	 * @return The agent configuration.
	 */
	public SoltaDexAgentConfiguration getConfig() {
		return config;
	}
	
	void registerCommand(SoltaDexCommand.Definition definition) {
		// A second definition with the same id replaces the first. Every command submits through
		// this agent, so it uses this agent's endpoint and credentials.
		this.commands.put(definition.id(), new SoltaDexCommand(definition, this::submitJob));
	}
	
	void unregisterCommand(String id) {
		this.commands.remove(id);
	}
	
	private String getCommandEndpoint(String commandId) {
		// For endpoint "E", agent "a1" and command "deploy" this yields
		// "E/agents/a1/commands/deploy".
		return "%s/agents/%s/commands/%s".formatted(config.endpoint(), config.agentId(), commandId);
	}
	
	/**
	 * Get all commands that have been added.
	 * @return All commands that have been added.
	 */
	public Map<String, SoltaDexCommand> getCommands() {
		// A read-only view: later registrations show through it, but callers cannot change the
		// map.
		return Collections.unmodifiableMap(commands);
	}
	
	/**
	 * Get a command by it's id.
	 * @param id The command id to get.
	 * @return The command with the given id.
	 * @throws NoSuchElementException In case there's no such element.
	 * @throws NullPointerException In case the id is {@code null}.
	 */
	public SoltaDexCommand getCommand(String id) {
		SoltaDexCommand soltaDexCommand = commands.get(id);
		if (soltaDexCommand == null) {
			throw new NoSuchElementException("No command with id: "+ id);
		}
		return soltaDexCommand;
	}
	
	/**
	 * Gets a command by it's name.
	 * @param name The name of the command to get.
	 * @return The command with the given name.
	 * @throws NoSuchElementException In case there's no such element.
	 * @throws IllegalArgumentException In case more than one command match the name.
	 * @throws NullPointerException In case the name is {@code null}.
	 */
	public SoltaDexCommand getCommandByName(String name) {
		List<SoltaDexCommand> matches = new ArrayList<>();
		for (SoltaDexCommand command : commands.values()) {
			// Names match ignoring case and surrounding whitespace, so " Deploy" and "deploy" both
			// match and make the lookup ambiguous.
			if (Objects.equals(name.toLowerCase().strip(), command.getName().toLowerCase().strip())) {
				matches.add(command);
			}
		}
		if (matches.isEmpty()) {
			throw new NoSuchElementException("No command with name: "+ name);
		}
		if (matches.size() > 1) {
			throw new IllegalArgumentException("Too many matches ("+ matches.size() +")!");
		}
		return matches.get(0);
	}
	
	/**
	 * Submit a job to be run.
	 * @param commandId The command id to run.
	 * @param content The optional content to be processed.
	 * @throws IllegalAccessException In case the agent is somehow unauthorized.
	 * @throws IOException In case communication with the station went wrong or some other IO problem.
	 */
	private void submitJob(String commandId, InputStream content) throws IllegalAccessException, IOException {
		// IllegalAccessException is checked and is neither an IOException nor a RuntimeException,
		// so a 401 escapes this catch unchanged. Every other failure, including the 404
		// NoSuchElementException, reaches callers as an IOException.
		try {	
			URL url = URI.create(getCommandEndpoint(commandId)).toURL();
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Authorization", this.config.authorization());
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Accept", "*/*");

			// A null stream still sends an empty body. A given stream is read to its end but not
			// closed here.
			if (content == null) {
				connection.getOutputStream().write(new byte[] {});
			} else {
				content.transferTo(connection.getOutputStream());
			}
			
			// Reading the status is what sends the request and waits for the station's reply.
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new IllegalAccessException("Unauthorized: "+ new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new NoSuchElementException("No such command: "+ new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			// Any status outside 200 to 299 other than 401 and 404 is treated as a communication
			// failure.
			if (responseCode < 200 || responseCode >= 300) {
				throw new IOException("Non SUCCESS status: "+ new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			connection.disconnect();
		} catch (IOException | RuntimeException cause) {
			throw new IOException("Failed to submit job: "+ cause.getMessage(), cause);
		}
	}
	
	private String getCheckEndpoint() {
		return "%s/agents/%s/check".formatted(config.endpoint(), config.agentId());
	}
	
	/**
	 * Checks whether the agent can reach the station and if it's using a valid access configuration for
	 * the station.
	 * 
	 * @throws IOException In case of communication issues.
	 * @throws IllegalAccessException If a valid subscription or secret key could not be found.
	 */
	public void check() throws IOException, IllegalAccessException {
		// As in submitJob, only a 401 leaves as IllegalAccessException. A protocol mismatch or a
		// bad status is wrapped into IOException.
		try {	
			URL url = URI.create(getCheckEndpoint()).toURL();
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.setRequestProperty("Authorization", this.config.authorization());
			connection.setRequestProperty("Accept", "*/*");
			
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new IllegalAccessException("Unauthorized: "+ new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			if (responseCode < 200 || responseCode >= 300) {
				throw new IOException("Non SUCCESS status: "+ new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			// The whole response body is the station's protocol version and must equal the
			// configured one exactly, with no trimming.
			String protocolVersion = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!Objects.equals(config.protocolVersion(), protocolVersion)) {
				throw new IllegalStateException("Mismatch in protocol version, expected: "+ config.protocolVersion() +" but got: "+ protocolVersion);
			}
			
			connection.disconnect();
		} catch (IOException | RuntimeException cause) {
			throw new IOException("Failed to submit job: "+ cause.getMessage(), cause);
		}
	}
}
