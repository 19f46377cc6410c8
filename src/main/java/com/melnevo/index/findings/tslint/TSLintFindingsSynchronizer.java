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
 * Synchronizer for {@link IndexFinding}s based on Checkstyle reports from
 * TSLint.
 */
public class TSLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** See {@link #settingsFile}. */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/** See {@link #tslintExecutablePath}. */
	public static final String TSLINT_EXECUTABLE_PATH_PARAMETER = "tslint-executable-path";

	/** The name of the TSLint executable. */
	public static final String TSLINT_EXECUTABLE = "tslint";

	/** The finding partition to which these findings belong. */
	private static final String FINDING_PARTITION = "tslint-internal";

	/** The ruleset with the default configuration. */
	private static final String DEFAULT_RULESET = "ruleset.json";

	/** Timeout for the TSLint process, after that it is killed. */
	private static final int TSLINT_PROCESS_TIMEOUT_SECONDS = 60 * 60;

	/** Set of supported file extensions. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("ts", "tsx");

	/**
	 * Name of the settings file (ruleset) to use.
	 * <p>
	 * The file extension of the settings must be JSON.
	 * <p>
	 * If no settings file is provided, the default settings file is used.
	 */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private String settingsFile = null;

	/**
	 * Path to executable. Defaults to environment's path variable.
	 */
	@StepParameter(value = TSLINT_EXECUTABLE_PATH_PARAMETER, optional = true)
	private String tslintExecutablePath = null;

	/** Constructor. */
	public TSLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/**
	 * Returns a list where the tslint parameters are set. The list can be used
	 * as input for a {@link ProcessBuilder}.
	 */
	private List<String> getCommand() {
		List<String> command = new ArrayList<>();
		// The third argument is passed as true; what it controls is decided by
		// AnalysisToolExecutionUtils.
		command.add(AnalysisToolExecutionUtils.getExecutablePath(tslintExecutablePath, TSLINT_EXECUTABLE, true));
		command.add("--project");
		// Must match the file name written by createTsConfigFile, since the process runs with the
		// temporary directory as its working directory.
		command.add("tslintconfig.json");
		// With --force TSLint exits normally even when it reports lint errors, so executeOrThrow
		// does not treat findings as a failure.
		command.add("--force");
		command.add("--format");
		command.add("checkstyle");
		command.add("--config");

		String config;
		if (checkSettingsFile(settingsFile)) {
			config = settingsFile;
		} else {
			// Without a valid configured settings file, the bundled ruleset is copied to a
			// temporary file because TSLint needs a real path for --config.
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
	 * Executes TSLint on the given directory and returns the report written
	 * to stdout.
	 */
	private String execute(File tempDirectory) throws SolmeRioException {
		// Rejects a settings file with a disallowed extension before any process is started.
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

			// No TypeScript files to check, so TSLint is not run and no report is produced.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			createTsConfigFile(tempDirectory, relativeFilePaths);

			// Execute TSLint.
			String xml = execute(tempDirectory);

			// Strip the temporary directory prefix from the reported paths.
			String tempDirectoryPath = tempDirectory.getCanonicalPath().replaceAll("\\\\", "/");
			xml = xml.replaceAll(tempDirectoryPath + "/", "");

			return Optional.of(xml);
		} catch (SolmeRioException e) {
			// Any failure, including from executing TSLint, triggers a version check so an
			// outdated installation is reported with a clearer message than the original error.
			checkTSLintVersion();
			throw e;
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			// Runs on every path, including the empty early return and failures, so temporary
			// files never outlive the call.
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		TSLintReportReader reportReader = new TSLintReportReader(pathLookupIndex.createPreloadedLookup(true));
		return reportReader.parseReport(reportContent);
	}

	/**
	 * Check if TSLint has support for a valid checkstyle format. This is only
	 * the case from version >= 4.0.0
	 */
	private void checkTSLintVersion() throws SolmeRioException {
		// Reuses the resolved executable, the first element of the command, without the lint
		// options.
		ProcessBuilder builder = new ProcessBuilder(getCommand().get(0), "-v");
		String version = executeTsLint(builder).getStdout().trim();

		// Only the first character is read, so a version like "10.0.0" reads as 1; an empty output
		// throws StringIndexOutOfBoundsException.
		if (Character.getNumericValue(version.charAt(0)) < 4) {
			throw new SolmeRioException(
					"Outdated TSLint version (" + version + ")! Please update to a version >= tslint@4.0.0.");
		}
	}

	/** Creates and executes a TSLint process. */
	private static ProcessUtils.ExecutionResult executeTsLint(ProcessBuilder builder) throws SolmeRioException {
		// The timeout is one hour (60 * 60 seconds).
		return ProcessUtils.executeOrThrow(builder, null, TSLINT_PROCESS_TIMEOUT_SECONDS, SolmeRioException::new);
	}

	/**
	 * Writes a JSON object of the form {"files": ["a.ts", "b.tsx"]} that the --project option
	 * points to.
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
		FileSystemUtils.mkdirs(configFile.getParentFile());
		FileSystemUtils.writeFileUTF8(configFile, config.toString());
	}

}
