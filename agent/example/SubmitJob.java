import ai.soltadex.client.agent.SoltaDexAgent;
import ai.soltadex.client.agent.SoltaDexAgentConfiguration;
import ai.soltadex.client.agent.SoltaDexCommand;

/**
 * Creates an agent from the default config file, lists its commands and submits one job. Run from the
 * repository root, after the build, as
 * {@code java -cp agent/target/classes agent/example/SubmitJob.java NAME CONTENT}.
 */
public final class SubmitJob {
	public static void main(String[] args) throws Exception {
		SoltaDexAgent agent = SoltaDexAgentConfiguration.create();
		for (SoltaDexCommand command : agent.getCommands().values()) {
			System.out.println(command.getId() +": "+ command.getName());
		}
		agent.getCommandByName(args[0]).submit(args[1]);
		System.out.println("Submitted to "+ args[0]);
	}
}
