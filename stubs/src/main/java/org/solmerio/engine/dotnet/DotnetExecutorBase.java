// Stand-in for the host engine's org.solmerio.engine.dotnet.DotnetExecutorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of executors of .NET tools: runs a native executable directly, or a .NET assembly with the
 * {@code dotnet} host, with the given arguments.
 */
public abstract class DotnetExecutorBase {

	/** The executable (or assembly) to run. */
	private String executable;

	/** Whether the executable is native (run directly) or an assembly (run with {@code dotnet}). */
	private boolean nativeExecutable = true;

	/** Sets the native executable to run. */
	protected void setExecutable(String executable) {
		setExecutable(executable, true);
	}

	/** Sets the executable to run: native, or an assembly run with {@code dotnet}. */
	protected void setExecutable(String executable, boolean nativeExecutable) {
		this.executable = executable;
		this.nativeExecutable = nativeExecutable;
	}

	/** Runs the executable with the arguments and returns its output; fails if it exits with an error. */
	protected String execute(List<String> arguments) throws SolmeRioException {
		if (executable == null) {
			throw new SolmeRioException("No executable set");
		}
		List<String> command = new ArrayList<>();
		if (!nativeExecutable) {
			command.add("dotnet");
		}
		command.add(executable);
		command.addAll(arguments);
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new SolmeRioException(executable + " exited with code " + exitCode + ": " + output);
			}
			return output;
		} catch (IOException e) {
			throw new SolmeRioException("Cannot run " + executable, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SolmeRioException("Interrupted while running " + executable, e);
		}
	}
}
