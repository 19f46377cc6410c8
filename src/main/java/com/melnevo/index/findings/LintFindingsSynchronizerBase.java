package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs a linter based on the {@link ContentIndex} and publishes findings into the given {@link FindingsIndex}. The
 * tool works on a per-file base, so analysis can be incremental.
 */
public abstract class LintFindingsSynchronizerBase extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The type of finding this processor synchronizes against. */
	private final String partition;

	/**
	 * The supported file extensions.
	 */
	private final Set<String> fileExtensions;

	/**
	 * Compared against the lower-cased path, so ".JSON" passes as well.
	 */
	private static final List<String> ALLOWED_SETTING_FILE_EXTENSIONS = Arrays.asList(".json", ".yml", ".yaml");

	/**
	 * <p>
	 * Set this flag to {@code true} via -D to allow executable configuration file formats.
	 * </p>
	 * <p>
	 * Configuration files with executable file extensions are not allowed by default for security reasons.
	 * </p>
	 */
	public static final String ALLOW_EXECUTABLE_CONFIG_FILE_FLAG = "com.melnevo.allow-executable-lint-config-file";

	/**
	 * Configures the linter with the given file extensions.
	 *
	 * @see #fileExtensions
	 */
	protected LintFindingsSynchronizerBase(String partition, Collection<String> fileExtensions) {
		this.partition = partition;
		// Copied into a set so the per-path extension check in execute is a hash lookup.
		this.fileExtensions = new HashSet<>(fileExtensions);
	}

	/**
	 * Writes each element's text below the temp directory at its transformed uniform path and
	 * returns the paths relative to that directory, in input order. A transformed path that
	 * resolves outside the directory gives a relative path starting with "..".
	 */
	protected static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
													   List<TokenElementInfo> tokenElementInfos,
													   CollectionUtils.FunctionWithException<String, String, SolmeRioException> uniformPathTransformer)
			throws IOException, SolmeRioException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			String uniformPath = uniformPathTransformer.apply(tokenElementInfo.getUniformPath());

			File file = new File(tempDirectory, uniformPath);
			// Parent directories must exist before the write, because uniform paths can be nested.
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());

			String relativePath = tempDirectoryPath.relativize(file.toPath()).toString();
			relativeFilePaths.add(relativePath);
		}
		return relativeFilePaths;
	}

	/**
	 * Executes the analysis.
	 */
	@Override
	public void execute() throws StorageException {
		// Only added or changed files with a supported extension are analyzed; deleted keys are
		// never passed to the linter.
		List<String> keysToAnalyze = CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> fileExtensions.contains(UniformPathUtils.getExtension(uniformPath)));
		try {
			List<TokenElementInfo> values = getContentIndexCache().getValues(keysToAnalyze);
			ListMap<String, IndexFinding> findings = getFindingsForTokenElementInfos(values);
			synchronizeFindings(findings, partition);
		} catch (SolmeRioException e) {
			LOGGER.error("Error running " + this.getClass() + ": " + e.toString(), e);
		}
	}

	/**
	 * Runs the linter on the given elements and parses its report.
	 *
	 * @return {@link ListMap} with uniform path as key and {@link IndexFinding}
	 */
	private ListMap<String, IndexFinding> getFindingsForTokenElementInfos(List<TokenElementInfo> tokenElementInfos)
			throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();

		Optional<String> report = executeLint(tokenElementInfos);

		// An empty report gives an empty map, and the synchronize call in execute then treats the
		// analyzed files as having no findings.
		if (report.isPresent()) {
			// Parse linter result
			findings = parseReport(report.get());
		}

		return findings;
	}

	protected static boolean checkSettingsFile(String settingsFile) {
		// A null settings file means none is configured and is not logged as an error; an
		// unreadable path is logged.
		if (settingsFile == null) {
			return false;
		}

		if (!FileSystemUtils.isReadableFile(new File(settingsFile))) {
			LOGGER.error("Cannot read settings file: " + settingsFile);
			return false;
		}

		return true;
	}

	/**
	 * This method checks if the given file extension is allowed. For security reasons, only a set of common non-executable
	 * files is allowed by default (like json or yaml configuration files). To allow executable configuration files, set
	 * {@value #ALLOW_EXECUTABLE_CONFIG_FILE_FLAG} in the JVM flags.
	 *
	 * @param configurationFilePath the path to the configuration file to check.
	 * @throws SecurityException if an invalid file extension is present.
	 */
	protected static void assertConfigFileExtensionsIsAllowed(String configurationFilePath) {
		// Boolean.getBoolean reads the system property and is true only for the value "true",
		// ignoring case.
		boolean allowExecutableSettingsFile = Boolean.getBoolean(ALLOW_EXECUTABLE_CONFIG_FILE_FLAG);
		// An empty or null path means no config file, so there is nothing to check.
		if (StringUtils.isEmpty(configurationFilePath) || allowExecutableSettingsFile) {
			return;
		}
		// Only the file ending is checked; "a.json.js" is rejected, while "x.yaml" passes.
		if (StringUtils.endsWithOneOf(configurationFilePath.toLowerCase(),
				CollectionUtils.toArray(ALLOWED_SETTING_FILE_EXTENSIONS, String.class))) {
			return;
		}
		throw new SecurityException("Invalid settings file extension for ESLint: '" + configurationFilePath
				+ "'. For security reasons, only the file extensions " + ALLOWED_SETTING_FILE_EXTENSIONS
				+ " are enabled by default."
				+ " Use the JVM flag -Dcom.melnevo.allow-executable-lint-config-file=true to allow arbitrary"
				+ " (potentially executable) setting file extensions like '.js' (discouraged!)");
	}

	/**
	 * Runs the linter on the given TokenElementInfos.
	 */
	protected abstract Optional<String> executeLint(List<TokenElementInfo> tokenElementInfos) throws SolmeRioException;

	/**
	 * Parses analysis report.
	 */
	protected abstract ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException;
}
