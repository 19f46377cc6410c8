package com.melnevo.index.findings.tslint;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Execution of TSLint on all TypeScript files in the change set.
 */
public class TSLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** Parameter name for the settings file. */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/** Parameter name for TSLint executable path. */
	public static final String TSLINT_EXECUTABLE_PATH_PARAMETER = "tslint-executable-path";

	public static final String TSLINT_EXECUTABLE = "tslint";

	/** Constant for finding partition for TSLint findings. */
	private static final String FINDING_PARTITION = "tslint-internal";

	/** Default Ruleset file. */
	private static final String DEFAULT_RULESET = "ruleset.json";

	/** The timeout in seconds after which to kill a running TSLint process. */
	private static final int TSLINT_PROCESS_TIMEOUT_SECONDS = 60 * 60;

	/** Valid file extensions. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("ts", "tsx");

	/** Relative or absolute path to the TSLint settingsfile to be used. */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private String settingsFile = null;

	/** Relative or absolute path to the TSLint executable to be used. */
	@StepParameter(value = TSLINT_EXECUTABLE_PATH_PARAMETER, optional = true)
	private String tslintExecutablePath = null;

	/** Constructor */
	public TSLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/** Returns the command line for executing TSLint */
	private List<String> getCommand() {
		List<String> command = new ArrayList<>();
		command.add(AnalysisToolExecutionUtils.getExecutablePath(tslintExecutablePath, TSLINT_EXECUTABLE, true));
		command.add("--project");
		command.add("tslintconfig.json");
		// Keeps TSLint from failing the process on lint errors, so findings are returned instead
		// of a nonzero exit.
		command.add("--force");
		command.add("--format");
		command.add("checkstyle");

		command.add("--config");
		final String config;
		// A usable settings file wins; otherwise the bundled ruleset is used, extracted to a
		// temporary file since TSLint needs a path on disk.
		if (checkSettingsFile(settingsFile)) {
			config = settingsFile;
		} else {
			// as we pass the config, the config must be written to the file
			// system
			Resource configResource = Resource.of(TSLintFindingsSynchronizer.class, DEFAULT_RULESET);
			try {
				config = configResource.getAsTmpFile().getAbsolutePath();
			} catch (IOException ex) {
				throw ResourceException.newLoadFailed(configResource, ex);
			}
		}
		command.add(config);

		return command;
	}

	/**
	 * Executes TSLint.
	 *
	 * @param tempDirectory the directory where the TS files are located. Must not be {@code null}
	 */
	private String execute(File tempDirectory) throws SolmeRioException {
		// Rejects disallowed settings file extensions before any process is started.
		assertConfigFileExtensionsIsAllowed(settingsFile);

		ProcessBuilder builder = new ProcessBuilder(getCommand());
		builder.directory(tempDirectory);
		return executeTsLint(builder).getStdout();
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		CanonicalFile tempDirectory = getTempFile("tslintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements,
					CollectionUtils.FunctionWithException.identity());
			// Nothing to lint yields an empty result instead of running TSLint on an empty
			// project.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			createTsConfigFile(tempDirectory, relativeFilePaths);
			String xml = execute(tempDirectory);

			// Backslashes become forward slashes so the prefix matches the paths in the XML; for
			// example C:\tmp\x becomes C:/tmp/x.
			String tempDirectoryPath = tempDirectory.getCanonicalPath().replaceAll("\\\\", "/");
			// Strips the temporary directory so report paths are relative again. The path is used
			// as a regular expression unescaped, so regex characters in it would change the match.
			xml = xml.replaceAll(tempDirectoryPath + "/", "");
			return Optional.of(xml);
		} catch (SolmeRioException e) {
			// On a failed run, checks whether an old TSLint is the cause; an outdated version
			// raises its own exception, otherwise the original is rethrown.
			checkTSLintVersion();
			throw e;
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			// The temporary directory is always removed, including when the run fails.
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		TSLintReportReader reportReader = new TSLintReportReader(pathLookupIndex.createLoggingPreloadedLookup());
		return reportReader.parseReport(reportContent);
	}

	/**
	 * Checks the version of TSLint and throws an exception if it is older than 4.
	 */
	private void checkTSLintVersion() throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(getCommand().get(0), "-v");
		String version = executeTsLint(builder).getStdout().trim();
		// Only the first character is read, so a version such as 10.0.0 reads as 1 and is reported
		// as outdated; an empty output throws.
		if (Character.getNumericValue(version.charAt(0)) < 4) {
			throw new SolmeRioException(
					"Outdated TSLint version (" + version + ")! Please update to a version >= tslint@4.0.0.");
		}
	}

	/**
	 * Executes the given TSLint process builder.
	 */
	private static ProcessUtils.ExecutionResult executeTsLint(ProcessBuilder builder) throws SolmeRioException {
		// Throws a SolmeRioException when the process fails or runs longer than one hour.
		return ProcessUtils.executeOrThrow(builder, null, TSLINT_PROCESS_TIMEOUT_SECONDS, SolmeRioException::new);
	}

	/**
	 * Creates a tslintconfig.json in the passed {@code tempDirectory} that lists all files that are processed.
	 */
	private static void createTsConfigFile(CanonicalFile tempDirectory, List<String> relativeFilePaths)
			throws IOException {
		ObjectNode config = JsonNodeFactory.instance.objectNode();

		ArrayNode list = JsonNodeFactory.instance.arrayNode();
		for (String relativePath : relativeFilePaths) {
			list.add(relativePath);
		}
		config.set("files", list);

		File configFile = new File(tempDirectory, "tslintconfig.json");
		// The parent is the temporary directory itself, created before this is called.
		FileSystemUtils.mkdirs(configFile.getParentFile());
		FileSystemUtils.writeFileUTF8(configFile, config.toString());
	}
}
