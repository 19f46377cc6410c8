package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Synchronizes ESLint findings for JavaScript code.
 */
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Partition for ESLint findings. */
	private static final String FINDING_PARTITION = "eslint-internal";

	/**
	 * Command line pattern to run NodeJS.
	 */
	public static final String NODE_EXECUTABLE = "node";

	/**
	 * Command line argument to start the {@code eslint} NodeJS script.
	 */
	protected static final String NODE_MODULES_ESLINT_PATH = "node_modules/eslint/bin/eslint.js";

	/** Supported file extensions for static code analysis. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.JAVASCRIPT.getFileExtensions());

	/** Name of the step parameter for a custom ESLint settings file. */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/** ESLint configuration file */
	private static final String ESLINTRC_JSON = ".eslintrc.json";

	/**
	 * Optional path to a custom ESLint configuration file. If not set, the bundled configuration is used.
	 */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private String settingsFile = null;

	public ESLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		// The temp directory is deleted in the finally block whatever happens, so every file
		// written here is gone once the report text is returned.
		CanonicalFile tempDirectory = getTempFile("eslintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements, element -> element);
			// When no temporary files were created, ESLint is not started at all and no report is
			// produced.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			// Load eslint configuration files to temp directory
			loadConfigToTemp(tempDirectory);
			// Load eslint resource files to temp directory
			loadEsLintToTemp(tempDirectory);

			// ESLint runs only after the config and the unpacked ESLint module are in the temp
			// directory, because the command points at both by relative or absolute path inside
			// it.
			Optional<String> result = execute(tempDirectory, tokenElements);
			result = result.map(report -> postProcessFindingResults(report, tempDirectory));
			return result;
		} catch (IOException | SolmeRioException e) {
			// IO and ESLint failures are rethrown with the uniform paths of all elements in the
			// batch, so a failure names the files involved.
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	private Optional<String> execute(CanonicalFile tempDirectory, List<TokenElementInfo> tokenElements)
			throws SolmeRioException, IOException {
		ProcessBuilder builder = new ProcessBuilder(getESLintCommand(tempDirectory));
		builder.directory(tempDirectory);
		ProcessUtils.ExecutionResult executionResult = ProcessUtils.execute(builder);
		String error = executionResult.getStderr();

		// Any non-blank stderr counts as failure, except the "No files matching the pattern" case
		// under a custom settings file, which yields no findings instead.
		if (error != null && error.trim().length() > 0) {
			if (error.contains("No files matching the pattern") && settingsFile != null) {
				LOGGER.warn("You are using the custom ESLint configuration " + settingsFile
						+ " which does not include all compatible files. Please update the configuration accordingly. Otherwise no findings will be produced for the following files:\n"
						+ CollectionUtils.map(tokenElements, BasicTokenElementInfo::getUniformPath));
				return Optional.empty();
			}

			throw new SolmeRioException("ESLint error: " + error);
		}
		String output = executionResult.getStdout();

		// Empty or blank stdout is treated as an error rather than as a report with no findings.
		if (output != null && output.trim().length() != 0) {
			return Optional.of(output);
		}

		throw new SolmeRioException("No output received from ESLint.");
	}

	/**
	 * Strips the temp directory prefix from the paths in the report.
	 */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory) {
		// Backslashes are turned into forward slashes so Windows temp paths match the paths ESLint
		// prints. The path is used as a regular expression, so regex characters in it are not
		// escaped.
		String tempDirectoryPath = rootDirectory.getCanonicalPath().replaceAll("\\\\", "/");
		return result.replaceAll(tempDirectoryPath + "/", "");
	}

	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute ESLint for "
				+ CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
	}

	/**
	 * Copies tsconfig.json and .eslintrc.json from resources to temp directory.
	 */
	private void loadConfigToTemp(CanonicalFile tempDirectory) throws IOException {
		// tsconfig.json is always copied. The bundled eslintrc.json is copied only when no usable
		// custom settings file is set, mirroring the choice made in getESLintCommand.
		Resource.of(getClass(), "tsconfig.json").copyTo(new File(tempDirectory, "tsconfig.json"));
		if (!checkSettingsFile(settingsFile)) {
			Resource.of(getClass(), "eslintrc.json").copyTo(new File(tempDirectory, ESLINTRC_JSON));
		}
	}

	/**
	 * Copies eslint.zip from resources to temp directory and unzips it.
	 */
	private void loadEsLintToTemp(CanonicalFile tempDirectory) throws IOException {
		Resource.of(getClass(), "/META-INF/eslint/eslint.zip").unzipTo(tempDirectory);
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws StorageException {
		// A SolmeRioException from parsing is wrapped so callers only need to handle
		// StorageException.
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex);
		try {
			return reportReader.parseReport(reportContent);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	private List<String> getESLintCommand(File folder) {
		List<String> command = new ArrayList<>();
		command.add(NODE_EXECUTABLE);
		command.add(NODE_MODULES_ESLINT_PATH);
		command.add("--format");
		command.add("checkstyle");
		command.add("--no-eslintrc");
		command.add("--config");
		if (checkSettingsFile(settingsFile)) {
			command.add(settingsFile);
		} else {
			command.add(new File(folder, ESLINTRC_JSON).getAbsolutePath());
		}
		// The whole temp folder is linted, so every file written into it, not just the ones
		// listed, is scanned.
		command.add(folder.getAbsolutePath());
		return command;
	}

}
