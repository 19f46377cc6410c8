/*
 * Runs ABAPLint over a batch of token elements and turns its JSON report into findings.
 * executeLint writes the elements as files into a fresh temporary directory, converting exporter
 * paths to abapGit layout. It places a configuration there, runs the executable in that directory,
 * and rewrites the report's paths back to the original form. parseReport then hands the text to
 * ABAPLintReportReader. The configuration comes from the config-file parameter first, then
 * abaplint.json in the content index, then a bundled resource. The temporary directory is deleted
 * in a finally block whether linting succeeds, returns early or fails.
 */
package com.melnevo.index.findings.abaplint;

import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.ProcessExecutorBase;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class ABAPLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/**
	 * Handed to the base constructor together with the partition name; lowercase extensions
	 * without a dot.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("abap", "xml", "json");

	public static final String CONFIG_FILE_PARAMETER = "config-file";

	public static final String EXECUTABLE_PATH_PARAMETER = "abaplint-executable-path";
	public static final String ABAPLINT_EXECUTABLE = "abaplint";

	private static final String ABAPLINT_CONFIGURATION_FILENAME = "abaplint.json";

	public static final String FINDING_PARTITION = "abaplint-internal";

	@StepParameter(value = CONFIG_FILE_PARAMETER, optional = true)
	private String configFile = null;

	@StepParameter(value = EXECUTABLE_PATH_PARAMETER, optional = true)
	private String abaplintExecutablePath = null;

	public ABAPLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		// The empty suffix gives a plain path, which the next step creates as a directory.
		CanonicalFile tempDirectory = getTempFile("abaplintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements);

			// With no files written there is nothing to lint, so no process is started and no
			// report is parsed; the finally block still removes the directory.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			// The configuration must be written before execute, because ABAPLint runs with this
			// directory as its working directory.
			loadConfigToTemp(tempDirectory);

			String result = execute(tempDirectory);
			// The same relativeFilePaths that were written are used here, so each path in the
			// report can be mapped back.
			result = postProcessFindingResults(result, tempDirectory, tokenElements, relativeFilePaths);

			return Optional.of(result);
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	private String execute(File tempDirectory) throws IOException, SolmeRioException {
		// ABAPLint exits with code 1 when it reports errors and 0 when it reports none; code 2 means it failed.
		ProcessExecutorBase.executeCommand(getCommand(), builder -> builder.directory(tempDirectory),
				result -> result.getReturnCode() == 0 || result.getReturnCode() == 1);

		// This name must match the --outfile argument in getCommand; it resolves against the
		// working directory set above.
		return FileSystemUtils.readFileUTF8(new File(tempDirectory, "abaplint_findings.json"));
	}

	/**
	 * Post processes the finding output of ABAPLint to strip the temporary directory
	 * name and replace quotation marks with less problematic backticks.
	 * Furthermore when the token resources were converted from the exporter path
	 * layout to the abap_git layout we will also revert that here by replacing the
	 * prefix
	 */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory,
			List<TokenElementInfo> tokenElementInfos, List<String> relativeFilePaths) throws SolmeRioException {
		// All replacements are collected first and then applied in a single replaceFromMap call.
		Map<String, String> replacements = new HashMap<>();

		// Conversion back is only needed if at least one token uses exporter paths; in that case
		// every written path gets a reverse mapping.
		boolean tokensUseExporterFormat = tokenElementInfos.stream()
				.map(BasicTokenElementInfo::getUniformPath)
				.anyMatch(AbapUtils::isExporterPathFormat);

		if (tokensUseExporterFormat) {
			for (String filePath : relativeFilePaths) {
				// Normalised so that the keys use the same separators as the root-directory key
				// below.
				String normalizedPath = UniformPathUtils.normalizeAllSeparators(filePath);
				replacements.put(normalizedPath, AbapUtils.convertAbapGitPathToExporterPath(normalizedPath));
			}
		}
		// Strips the absolute temp prefix, so "/tmp/abaplintexecutor1/src/a.abap" becomes
		// "src/a.abap"; the trailing slash keeps the result from starting with a separator.
		replacements.put(UniformPathUtils.normalizeAllSeparators(rootDirectory.getCanonicalPath()) + "/", "");
		// An escaped quote inside a JSON string becomes a backtick, so no escaped quotes remain in
		// messages.
		replacements.put("\\\"", "`");

		return StringUtils.replaceFromMap(result, replacements);
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		// The reader resolves report paths through a preloaded lookup and reads file texts from
		// contentIndex to compute offsets.
		ABAPLintReportReader reportReader = new ABAPLintReportReader(pathLookupIndex.createPreloadedLookup(true));
		return reportReader.parseReport(reportContent, contentIndex);
	}

	private List<String> getCommand() {
		List<String> command = new ArrayList<>();
		// The arguments make ABAPLint write JSON to abaplint_findings.json instead of standard
		// output.
		command.add(AnalysisToolExecutionUtils.getExecutablePath(abaplintExecutablePath, ABAPLINT_EXECUTABLE, true));
		command.add("--outformat");
		command.add("json");
		command.add("--outfile");
		command.add("abaplint_findings.json");
		return command;
	}

	private static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
			List<TokenElementInfo> tokenElementInfos) throws SolmeRioException, IOException {
		// Files are written under their abapGit-layout paths; the returned relative paths are what
		// postProcessFindingResults maps back.
		return createTemporaryFiles(tempDirectory, tokenElementInfos, AbapUtils::convertExporterPathToAbapGitPath);
	}

	/**
	 * Copies or stores the ABAPLint configuration to the scanner directory. It
	 * prefers syncing the configuration from the configuration resource
	 * abaplint.json in the root directory. If it does not exist, it defaults to
	 * using a bundled ABAPLint configuration
	 */
	private void loadConfigToTemp(CanonicalFile tempDirectory) throws IOException {
		// An explicit configuration wins and is copied under the fixed name abaplint.json.
		if (configFile != null) {
			File configFileJson = new File(tempDirectory, ABAPLINT_CONFIGURATION_FILENAME);
			FileSystemUtils.copyFile(new File(configFile), configFileJson);
			return;
		}

		try {
			TokenElementInfo abaplintConfig = getContentIndexCache()
					.getTokenElementInfo(UniformPath.of(ABAPLINT_CONFIGURATION_FILENAME));
			if (abaplintConfig != null) {
				// Written at the element's own uniform path, creating parent directories first, so
				// the file lands where the index places it.
				File file = new File(tempDirectory, abaplintConfig.getUniformPath());
				FileSystemUtils.mkdirs(file.getParentFile());
				FileSystemUtils.writeFileUTF8(file, abaplintConfig.getText());
			} else {
				// Fails fast if the bundled default is absent instead of letting ABAPLint run
				// without a configuration.
				CCSMAssert.isTrue(Resource.exists(ABAPLintFindingsSynchronizer.class, ABAPLINT_CONFIGURATION_FILENAME),
						"ABAPLint configuration file " + ABAPLINT_CONFIGURATION_FILENAME + " does not exist!");
				Resource abaplintConfigFile = Resource.of(ABAPLintFindingsSynchronizer.class, ABAPLINT_CONFIGURATION_FILENAME);
				abaplintConfigFile.copyTo(new File(tempDirectory, ABAPLINT_CONFIGURATION_FILENAME));
			}
		} catch (StorageException e) {
			// StorageException is wrapped as IOException so executeLint turns every failure into
			// one SolmeRioException.
			throw new IOException(e.getMessage(), e);
		}
	}
}
