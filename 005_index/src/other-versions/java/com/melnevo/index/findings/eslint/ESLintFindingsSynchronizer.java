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

/** Executes ESLint and imports the findings. */
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Partition under which the imported ESLint findings are stored.
	 */
	private static final String FINDING_PARTITION = "eslint-internal";

	/** Executable to run Node. */
	public static final String NODE_EXECUTABLE = "node";

	/** Path to a locally installed ESLint. */
	private static final String NODE_MODULES_ESLINT_PATH = "node_modules/eslint/bin/eslint.js";

	/** Supported file extensions for ESLint. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.JAVASCRIPT.getFileExtensions());

	/** Name of the step parameter for the settings file. */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/** Name of the default ESLint settings file. */
	private static final String ESLINTRC_JSON = ".eslintrc.json";

	/** Path to ESLint settings file. */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private String settingsFile = null;

	/** Constructor. */
	public ESLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements)
			throws SolmeRioException {

		// All files, configuration and the ESLint installation live in one temporary directory
		// that is removed in the finally block, even on failure.
		CanonicalFile tempDirectory = getTempFile("eslintexecutor", "");

		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements,
					CollectionUtils.FunctionWithException.identity());
			// Nothing to lint means no report at all rather than an empty one, and ESLint is never
			// started.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}
			File eslintConfigFile = loadConfigToTemp(tempDirectory);
			loadEsLintToTemp(tempDirectory);
			Optional<String> result = execute(tempDirectory, tokenElements, eslintConfigFile);
			// Paths in the report point into the temporary directory and must be made relative
			// before parsing can map them back to uniform paths.
			result = result.map(report -> postProcessFindingResults(report, tempDirectory));
			return result;
		} catch (IOException | SolmeRioException e) {
			// I/O and execution failures are rethrown with the list of affected paths to show
			// which files failed.
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	/** Executes ESLint and returns the report. */
	private Optional<String> execute(CanonicalFile tempDirectory, List<TokenElementInfo> tokenElements,
			File eslintConfigFile) throws SolmeRioException, IOException {

		ProcessBuilder builder = new ProcessBuilder(getESLintCommand(tempDirectory, eslintConfigFile));
		builder.directory(tempDirectory);
		ProcessUtils.ExecutionResult executionResult = ProcessUtils.execute(builder);

		String errorOutput = executionResult.getStderr();
		if (errorOutput != null && errorOutput.trim().length() > 0) {
			// With a custom configuration that matches none of the copied files, ESLint reports no
			// matching files; this is logged and treated as no findings instead of an error. With
			// the default configuration the same message is an error.
			if (errorOutput.contains("No files matching the pattern") && settingsFile != null) {

				LOGGER.warn("You are using the custom ESLint configuration " + settingsFile
						+ " which does not include all compatible files. Please update the configuration accordingly. Otherwise no findings will be produced for the following files:\n"
						+ CollectionUtils.map(tokenElements, BasicTokenElementInfo::getUniformPath));
				return Optional.empty();
			}
			// Any other output on stderr counts as a failure, even if stdout holds a report.
			throw new SolmeRioException("ESLint error: " + errorOutput);
		}

		String output = executionResult.getStdout();
		if (output == null || output.trim().length() == 0) {
			throw new SolmeRioException("No output received from ESLint.");
		}

		return Optional.of(output);
	}

	/**
	 * Removes the temporary directory prefix from the path of the files in the
	 * finding results.
	 */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory) {
		// Backslashes are turned into forward slashes so that the prefix matches the paths in the
		// report on Windows as well.
		String tempDirectoryPath = rootDirectory.getCanonicalPath().replaceAll("\\\\", "/");

		// Findings of root-level files become ".../temp/file.js -> file.js,
		// other findings ".../temp/foo/bar.js" -> foo/bar.js
		return result.replace(tempDirectoryPath + "/", "");
	}

	/** Returns the error message. */
	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute ESLint for " + CollectionUtils.map(tokenElementInfos,
				BasicTokenElementInfo::getUniformPath);
	}

	/**
	 * Loads the configuration files to the given temporary folder and returns
	 * the path to ESLint configuration file. If a settings file is given via a
	 * step parameter, then this file is used; otherwise, the default file is
	 * used.
	 */
	private File loadConfigToTemp(CanonicalFile tempDirectory) throws IOException {
		// The TypeScript configuration is always copied, whether or not a custom ESLint settings
		// file is used.
		Resource.of(getClass(), "tsconfig.json").copyTo(new File(tempDirectory, "tsconfig.json"));

		if (checkSettingsFile(settingsFile)) {
			File sourceSettingsFile = new File(settingsFile);
			// The custom settings file keeps its own name inside the temporary directory.
			File targetFile = new File(tempDirectory, sourceSettingsFile.getName());
			FileSystemUtils.copyFile(sourceSettingsFile,
					targetFile);
			return targetFile;
		}

		File targetFile = new File(tempDirectory, ESLINTRC_JSON);
		// The bundled resource is stored without the leading dot, so the first character is
		// stripped to find it.
		Resource.of(getClass(), ESLINTRC_JSON.substring(1)).copyTo(targetFile);
		return targetFile;
	}

	/**
	 * Copies the required ESLint and dependencies to the given folder and
	 * extracts them.
	 */
	private void loadEsLintToTemp(CanonicalFile tempDirectory) throws IOException {
		// ESLint is unpacked into the working directory, which is why the command can use a
		// relative path into node_modules.
		Resource.of(getClass(), "/META-INF/eslint/eslint.zip").unzipTo(tempDirectory);
	}

	/** Parses the findings in the given report. */
	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws StorageException {
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex);
		try {
			return reportReader.parseReport(reportContent);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the shell command used to execute ESLint on the given folder. */
	private List<String> getESLintCommand(File folder, File eslintConfigFile) {
		List<String> command = new ArrayList<>();

		command.add(NODE_EXECUTABLE);
		command.add(NODE_MODULES_ESLINT_PATH);

		command.add("--format");
		command.add("checkstyle");

		// Do not load a local ESLintConfig file. See ESLint documentation for
		// this argument
		command.add("--no-eslintrc");
		command.add("--config");
		command.add(eslintConfigFile.getAbsolutePath());

		command.add(folder.getAbsolutePath());

		return command;
	}
}
