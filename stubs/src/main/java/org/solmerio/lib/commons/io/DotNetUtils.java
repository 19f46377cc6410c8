// Stand-in for the host engine's org.solmerio.lib.commons.io.DotNetUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

import java.io.IOException;

/** Runs .NET programs through the "dotnet" host. */
public class DotNetUtils {

	/** Runs the command (a .NET program and its arguments) with "dotnet". */
	public static ProcessUtils.ExecutionResult executeDotNet(String[] command) throws IOException {
		String[] dotNetCommand = new String[command.length + 1];
		dotNetCommand[0] = "dotnet";
		System.arraycopy(command, 0, dotNetCommand, 1, command.length);
		return ProcessUtils.execute(dotNetCommand);
	}
}
