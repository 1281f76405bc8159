/*
 * Wraps a command's id and name with a callback that sends job content; each submit overload turns
 * its content into a stream and hands it, with the id, to that callback.
 */
package ai.soltadex.client.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SoltaDexCommand {
	public record Definition(String id, String name) { }
	
	/**
	 * Implemented by SoltaDexAgent's submitJob, which ties each command to the agent that
	 * registered it.
	 */
	interface Submitter {
		public void submitJob(String commandId, InputStream content) throws IllegalAccessException, IOException;
	}
	
	private final Definition definition;
	private final Submitter submitter;
	
	SoltaDexCommand(Definition definition, Submitter submitter) {
		this.definition = definition;
		this.submitter = submitter;
	}

	public String getId() {
		return definition.id();
	}
	
	public String getName() {
		return definition.name();
	}
	
	/**
	 * This is not supported, use {@link #submit(InputStream)} instead.
	 * @throws UnsupportedOperationException Always.
	 */
	public void run() {
		throw new UnsupportedOperationException("We can't run commands!");
	}
	
	/**
	 * Encodes the string as UTF-8 bytes, so a null string throws NullPointerException before
	 * anything is sent.
	 */
	public void submit(String content) throws IllegalAccessException, IOException {
		submit(content.getBytes(StandardCharsets.UTF_8));
	}
	
	public void submit(byte[] content) throws IllegalAccessException, IOException {
		// Try-with-resources closes the byte stream once submission returns or throws.
		try (InputStream in = new ByteArrayInputStream(content)) {
			submit(in);
		}
	}
	
	public void submit(InputStream content) throws IllegalAccessException, IOException {
		// Only the id goes to the submitter; the name plays no part in where the job is sent.
		submitter.submitJob(getId(), content);
	}
}
