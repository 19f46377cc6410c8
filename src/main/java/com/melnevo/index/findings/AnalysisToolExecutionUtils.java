package com.melnevo.index.findings;

import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Utils for executing analysis tools.
 */
public class AnalysisToolExecutionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This method tries to look up the path of an analysis tool executable.
	 * If a `userSuppliedPath` was supplied by the user and exists, it is used as the executable path.
	 * Otherwise, the `executableName` is used without any path prefix.
	 *
	 * @param needsCmdSuffixIfWindows If true, `.cmd` suffix will be added to the executable name if the system is running on any Windows version.
	 */
	public static String getExecutablePath(String userSuppliedPath, String executableName, boolean needsCmdSuffixIfWindows) {
		// Falls back to the bare executable name, which leaves lookup to the process search path.
		String path = executableName;

		if (!StringUtils.isEmpty(userSuppliedPath)) {
			// An empty or null user path is never checked on disk; a path that does not exist only
			// logs a warning and does not fail.
			if (new File(userSuppliedPath).exists()) {
				path = userSuppliedPath;
			} else {
				LOGGER.warn("The user supplied " + executableName + " path " + userSuppliedPath
						+ " does not exist. Trying " + executableName + " without any path prefix instead");
			}
		}
		// The suffix is applied after choosing the path, so it also applies to a user-supplied
		// path.
		if (!needsCmdSuffixIfWindows) {
			return path;
		}
		return AnalysisToolsConfigurationUtils.appendCmdSuffixIfWindows(path);
	}


	/**
	 * Marks the given binary as executable if we are not on Windows and it is not yet executable.
	 */
	public static void markNonWindowsBinaryAsExecutable(File binaryFilePath) throws IOException {
		// Only the owner gets execute permission; a false return from setExecutable aborts linting
		// with an IOException instead of failing later at process start.
		if (!SystemUtils.isWindows() && !binaryFilePath.canExecute()) {
			boolean successStatus = binaryFilePath.setExecutable(true, true);
			if (!successStatus) {
				throw new IOException("Could not mark ABAPLint Linux binary as executable. Cannot proceed with linting.");
			}
		}
	}
}
