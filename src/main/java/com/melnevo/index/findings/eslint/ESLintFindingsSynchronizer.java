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
import org.solmerio.engine.core.util.NativeLibUtil;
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
 * Synchronizes {@link IndexFinding}s created from built-in ESLint usage.
 */
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The partition for which findings of this step are stored. */
	private static final String FINDING_PARTITION = "eslint-internal";

	/** Unix node executable file name. */
	public static final String NODE_EXECUTABLE_UNIX = "node";

	/** Windows node executable file name. */
	public static final String NODE_EXECUTABLE_WINDOWS = NODE_EXECUTABLE_UNIX + ".exe";

	/** ESLint bundled Path. */
	private static final String BUNDLED_ESLINT_PATH = "eslint/bin/eslint.js";

	/** Currently supported file extensions. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.JAVASCRIPT.getFileExtensions());

	/** Parameter name for ESLint config file. */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/** The name of eslintrc.json configuration file */
	private static final String ESLINTRC_JSON = ".eslintrc.json";

	/**
	 * The absolute path to the user provided ESLint settings file.
	 */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private String settingsFile = null;

	/** Constructor. */
	public ESLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("resource")
	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		// The directory is removed in the finally block whether linting succeeds, returns early or
		// fails.
		CanonicalFile analysisDir = getTempFile("files", "");
		try {
			FileSystemUtils.mkdir(analysisDir);
			List<String> relativeFilePaths = createTemporaryFiles(analysisDir, tokenElements,
					CollectionUtils.FunctionWithException.identity());
			// Nothing to analyze, so exit early.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			File eslintDir = NativeLibUtil.extractNativeZip(ESLintFindingsSynchronizer.class, "eslint.zip");
			Optional<String> result = execute(eslintDir, analysisDir, tokenElements);
			// Paths are rewritten while the analysis directory is still known, before it is
			// deleted in finally.
			result = result.map((report) -> postProcessFindingResults(report, analysisDir));
			return result;
		} catch (IOException | SolmeRioException e) {
			// Both I/O and SolmeRio failures are rewrapped with the list of affected uniform paths.
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		} finally {
			FileSystemUtils.deleteRecursively(analysisDir);
		}
	}

	/** Executes ESLint */
	private Optional<String> execute(File eslintDir, File analysisDir, List<TokenElementInfo> tokenElements)
			throws SolmeRioException, IOException {
		// Checked before any files are copied so a rejected settings file aborts without starting
		// a process.
		assertConfigFileExtensionsIsAllowed(settingsFile);
		File eslintConfigFile = copyConfigFiles(analysisDir);
		ProcessBuilder builder = new ProcessBuilder(getESLintCommand(eslintDir, analysisDir, eslintConfigFile));
		builder.directory(analysisDir);

		// Lets the bundled eslint.js resolve its modules from the extracted directory.
		builder.environment().put("NODE_PATH", eslintDir.getAbsolutePath());

		ProcessUtils.ExecutionResult executionResult = ProcessUtils.execute(builder);
		String errorOutput = executionResult.getStderr();

		// Any non-blank stderr fails the run, except the "No files matching the pattern" case with
		// a custom settings file, which only logs a warning and yields no findings.
		if (errorOutput != null && errorOutput.trim().length() > 0) {
			if (errorOutput.contains("No files matching the pattern") && settingsFile != null) {
				LOGGER.warn("You are using the custom ESLint configuration " + settingsFile
						+ " which does not include all compatible files. Please update the configuration accordingly. Otherwise no findings will be produced for the following files:\n"
						+ CollectionUtils.map(tokenElements, BasicTokenElementInfo::getUniformPath));
				return Optional.empty();
			} else {
				throw new SolmeRioException("ESLint error: " + errorOutput);
			}
		}

		String output = executionResult.getStdout();

		if (output == null || output.trim().length() == 0) {
			throw new SolmeRioException("No output received from ESLint.");
		}
		return Optional.of(output);
	}

	/**
	 * Post-processing of findings. ESLint is run within a temporary directory that
	 * has the files analyzed. Here we remove that path from findings to keep things
	 * file-relative.
	 */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory) {
		// Backslashes become forward slashes before matching, e.g. "C:\tmp\files" matches
		// "C:/tmp/files/" in the report; the trailing slash is removed too, leaving relative
		// paths.
		String tempDirectoryPath = rootDirectory.getCanonicalPath().replaceAll("\\\\", "/");
		return result.replace(tempDirectoryPath + "/", "");
	}

	/** Generates a standard error message */
	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute ESLint for " + CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
	}

	/**
	 * Copies the configuration files into the given folder and returns the path to
	 * the ESLint configuration file
	 */
	private File copyConfigFiles(File analysisDir) throws IOException {
		Resource.of(getClass(), "tsconfig.json").copyTo(new File(analysisDir, "tsconfig.json"));
		// The user file keeps its own name in the analysis directory; otherwise the bundled config
		// is written as .eslintrc.json.
		if (checkSettingsFile(settingsFile)) {
			File sourceSettingsFile = new File(settingsFile);
			File targetFile = new File(analysisDir, sourceSettingsFile.getName());
			org.solmerio.lib.commons.filesystem.FileSystemUtils.copyFile(sourceSettingsFile, targetFile);
			return targetFile;
		} else {
			File targetFile = new File(analysisDir, ESLINTRC_JSON);
			Resource.of(getClass(), "eslintrc.json").copyTo(targetFile);
			return targetFile;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws StorageException {
		// Library exceptions are wrapped because this override may only throw StorageException.
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex.createPreloadedLookup(true));

		try {
			return reportReader.parseReport(reportContent);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns the command line to run ESLint
	 */
	private static List<String> getESLintCommand(File eslintDirectory, File folder, File eslintConfigFile) {
		List<String> command = new ArrayList<>();

		command.add(NODE_EXECUTABLE_UNIX);
		command.add(new File(eslintDirectory, BUNDLED_ESLINT_PATH).getAbsolutePath());
		command.add("--format");
		command.add("checkstyle");
		// The bundled or user config is passed explicitly and any .eslintrc files found near the
		// analyzed sources are ignored.
		command.add("--no-eslintrc");
		command.add("--config");
		command.add(eslintConfigFile.getAbsolutePath());
		command.add(folder.getAbsolutePath());

		return command;
	}
}
