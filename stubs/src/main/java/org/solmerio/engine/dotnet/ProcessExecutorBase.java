// Stand-in for the host engine's org.solmerio.engine.dotnet.ProcessExecutorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;

/** Base class of executors of external processes. */
public abstract class ProcessExecutorBase {

	/**
	 * Runs the command on a process builder the configurer may adjust (e.g. the working directory) and waits for it;
	 * fails if the success check does not accept the result.
	 */
	public static ExecutionResult executeCommand(List<String> command, Consumer<ProcessBuilder> builderConfigurer,
			Predicate<ExecutionResult> successCheck) throws IOException, SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(command);
		builderConfigurer.accept(builder);
		ExecutionResult result = ProcessUtils.execute(builder);
		if (!successCheck.test(result)) {
			throw new SolmeRioException("Process " + command + " failed with exit code " + result.getReturnCode()
					+ ": " + result.getStderr());
		}
		return result;
	}
}
