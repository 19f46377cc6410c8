// Stand-in for the host engine's org.solmerio.lib.commons.io.DotNetUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

import java.io.IOException;

/** Runs .NET programs through the "dotnet" host. */
public class DotNetUtils {

	/**
	 * Checks that the "dotnet" host can be run. Returns {@code null} if it can, else a message telling what is wrong.
	 */
	public static String checkDotnetIsInstalled() {
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new String[] { "dotnet", "--version" });
			if (result.getReturnCode() != 0) {
				return "The dotnet host is not working (exit code " + result.getReturnCode() + "): "
						+ result.getStderr();
			}
			return null;
		} catch (IOException e) {
			return "The dotnet host is not installed or cannot be run: " + e.getMessage();
		}
	}

	/** Runs the command (a .NET program and its arguments) with "dotnet". */
	public static ProcessUtils.ExecutionResult executeDotNet(String[] command) throws IOException {
		String[] dotNetCommand = new String[command.length + 1];
		dotNetCommand[0] = "dotnet";
		System.arraycopy(command, 0, dotNetCommand, 1, command.length);
		return ProcessUtils.execute(dotNetCommand);
	}
}
