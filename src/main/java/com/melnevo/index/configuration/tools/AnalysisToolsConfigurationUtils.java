package com.melnevo.index.configuration.tools;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.io.DotNetUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/** Utility methods used for the configurations of the analysis tools. */
public class AnalysisToolsConfigurationUtils {
	/**
	 * Checks the availibility of a program and its executability by calling it with "--version".
	 *
	 * @param predicate must return true if the execution of the program is considered successful. Note: The execution
	 *                  might also fail, in which case no {@link ProcessUtils.ExecutionResult} will be passed to the
	 *                  predicate. In that case no execution result exists and the predicate should return false.
	 */
	protected static void checkProgramAvailability(String defaultProgramName, String programPath,
			Predicate<ProcessUtils.ExecutionResult> predicate, boolean appendCmdSuffix, boolean isDotNetTool)
			throws ProjectConfigurationException {
		// The suffix is only applied to the default name; a configured programPath replaces it
		// unchanged.
		String executable = defaultProgramName;
		if (appendCmdSuffix) {
			executable = appendCmdSuffixIfWindows(executable);
		}

		// An empty or null path means the default name is resolved by the process launcher, so
		// only an explicit path is checked for existence first.
		if (!StringUtils.isEmpty(programPath)) {
			executable = programPath;
			if (!new File(programPath).exists()) {
				throw new ProjectConfigurationException(defaultProgramName + " not found under path: " + programPath);
			}
		}
		try {
			ProcessUtils.ExecutionResult result;

			String[] cmd = { executable, "--version" };
			if (isDotNetTool) {
				result = DotNetUtils.executeDotNet(cmd);
			} else {
				result = ProcessUtils.execute(cmd);
			}

			// The predicate decides success; a non-zero exit code alone does not fail the check
			// here.
			if (!predicate.test(result)) {
				throw new ProjectConfigurationException(
						"Could not execute " + defaultProgramName + " (using path " + executable + ")");
			}
		} catch (IOException e) {
			// Launch failures surface as the same configuration exception, with the cause kept for
			// diagnosis.
			throw new ProjectConfigurationException(
					"Could not execute " + defaultProgramName + " (using path " + executable + "): " + e.getMessage(),
					e);
		}
	}

	/**
	 * Appends the suffix ".cmd" if the system is a Windows system and if the given filename does not already have the
	 * suffix.
	 */
	public static String appendCmdSuffixIfWindows(String executable) {
		// The comparison ignores case, so "eslint.CMD" is left as is rather than becoming
		// "eslint.CMD.cmd".
		if (SystemUtils.isWindows() && !executable.toLowerCase().endsWith(".cmd")) {
			return executable + ".cmd";
		}
		return executable;
	}

}
