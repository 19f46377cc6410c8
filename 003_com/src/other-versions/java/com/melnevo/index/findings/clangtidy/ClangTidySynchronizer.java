/*
 * Runs clang-tidy over added or changed code files and passes its findings to synchronizeFindings
 * under the clang-tidy partition. execute first checks the installed clang-tidy output against an
 * expected version string loaded from a resource. It then builds one comma-separated check
 * selector per language from the configured checks and collects include-directory arguments from
 * the meta index. Only files whose language has a non-empty selector go to ClangTidyRunner,
 * together with a temp directory, the C regex and the check options. After the findings are
 * synchronized, the runner's parse log entries are persisted. IOException and SolmeRioException
 * are logged, not rethrown.
 */
package com.melnevo.index.findings.clangtidy;

import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.parse_log.ParseLogIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

public class ClangTidySynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Keys of the step parameters; the fields annotated with them below are bound to these names.
	 */
	public static final String CHECKS_PARAMETER = "checks";

	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/**
	 * Partition name handed to synchronizeFindings, so these findings are grouped under
	 * clang-tidy.
	 */
	private static final String FINDING_PARTITION = "clang-tidy";

	/**
	 * Plain check names; buildCheckSelectors spreads each one over the languages
	 * ClangTidyConfiguration assigns to it.
	 */
	@StepParameter(value = CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/** A regex to selectedChecks which will be enabled even when analyzing C code. */
	@StepParameter(value = ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private String enabledChecksForCRegex;

	@StepParameter(value = CHECK_OPTIONS_PARAMETER)
	private final PairList<String, String> checkOptions = new PairList<>();

	private static final Logger LOGGER = LogManager.getLogger();
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;

	@Override
	public void execute() throws StorageException {
		try {
			// Runs first, so a missing or mismatched clang-tidy throws SolmeRioException before
			// any file is analyzed; the catch below logs it and the step ends without findings.
			verifyClangTidyVersion();

			Map<ELanguage, String> checkSelectorByLanguage = buildCheckSelectors(selectedChecks);
			List<String> globalCompilerArguments = determineGlobalCompilerIncludeDirArguments(metaIndex);

			// TokenElementInfo = Code file
			List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();

			// A file is analyzed only if its language has a non-empty selector; files in any other
			// language are left out.
			List<TokenElementInfo> filesToAnalyze = CollectionUtils.filter(
					getContentIndexCache().getValues(addedOrChangedKeys),
					element -> checkSelectorByLanguage.containsKey(element.getLanguage()) &&
							!checkSelectorByLanguage.get(element.getLanguage()).isEmpty());

			CanonicalFile tempDirectory = getTempFile("MelnevoClangTidy", "");

			ClangTidyRunner runner = new ClangTidyRunner(basicTokenElementIndex, contentIndex, getSchedulingCommit(),
					checkOptions.toMap());
			ListMap<String, IndexFinding> findings = runner.prepareAndRunClangTidy(filesToAnalyze, tempDirectory,
					checkSelectorByLanguage, enabledChecksForCRegex, globalCompilerArguments, false);

			synchronizeFindings(findings, FINDING_PARTITION);
			parseLogIndex.persistLogEntries(runner.getParseLogEntries());

			FileSystemUtils.deleteRecursively(tempDirectory);
		} catch (IOException | SolmeRioException e) {
			LOGGER.error(e.toString(), e);
		}
	}

	/**
	 * Determines the global addidtional compiler arguments that are required to set up
	 * the compilation environment during the actual ClangTidy run.
	 * Currently, the function adds the compiler include paths from the meta index.
	 */
	public static List<String> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex) throws StorageException {

		// Example: with stored directories [/usr/include] the result is [-I., -I/usr/include];
		// without a CppSystemIncludeDirectories value only -I. is returned.
		List<String> compilerArguments = new ArrayList<>();
		compilerArguments.add("-I.");

		CppSystemIncludeDirectories systemIncludeDirectories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		if (systemIncludeDirectories != null) {
			for (String directory : systemIncludeDirectories.getDirectories()) {
				compilerArguments.add("-I" + directory);
			}
		}

		return compilerArguments;

	}

	/**
	 * Groups checks by language and joins each group with commas. Example: if check a maps to
	 * languages X and Y and check b only to X, the result is X -> "a,b" and Y -> "a". Languages
	 * without checks get no entry, so an empty list gives an empty map.
	 */
	public static Map<ELanguage, String> buildCheckSelectors(List<String> selectedChecks) {
		ListMap<ELanguage, String> checksByLanguage = new ListMap<>();
		for (String check : selectedChecks) {
			for (ELanguage language : ClangTidyConfiguration.determineCheckLanguages(check)) {
				checksByLanguage.add(language, check);
			}
		}

		Map<ELanguage, String> checkSelectorByLanguage = new HashMap<>();
		for (ELanguage language : checksByLanguage.getKeys()) {
			checkSelectorByLanguage.put(language, StringUtils.concat(checksByLanguage.getCollection(language), ","));
		}
		return checkSelectorByLanguage;
	}

	/**
	 * Checks clang-tidy is in the path and the version is known to be compatible
	 *
	 */
	public static void verifyClangTidyVersion() throws SolmeRioException {
		String expectedVersion = loadExpectedClangTidyVersion();
		Pair<Integer, String> actualVersion = ClangTidyRunner.determineClangTidyVersion();
		// Passes only if the output contains the expected text as a substring, so extra text
		// around the version is allowed; a null output always fails.
		if (actualVersion.getSecond() == null || !actualVersion.getSecond()
				.contains(expectedVersion)) {
			throw new SolmeRioException(
					"No clang-tidy or wrong version. Return Code: " + actualVersion.getFirst() + " Output: "
							+ actualVersion.getSecond());
		}
	}

	/**
	 * Load the expected version of clang-tidy from the corresponding resource file.
	 */
	public static String loadExpectedClangTidyVersion() {
		String content = Resource.of(ClangTidySynchronizer.class, "10_0_0/version.txt")
				.getContent();
		String expectedVersion = "";
		// Lines are tested before trimming, so only truly empty lines and lines starting with //
		// at column zero are skipped; an indented // line is kept. Example: lines "// note", " abc
		// ", "", "def" give abc and def joined by a line break.
		for (String line : StringUtils.splitLines(content)) {
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}
			if (!expectedVersion.isEmpty()) {
				expectedVersion += "\n";
			}
			expectedVersion += line.trim();
		}
		return expectedVersion;
	}
}
