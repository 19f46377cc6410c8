/*
 * Runs Clang-Tidy on the added or changed files whose language has a non-empty check selector, and
 * synchronizes the findings it reports under one partition. execute first checks the installed
 * Clang-Tidy version against a bundled resource. It then builds one comma-separated check list per
 * language and derives include arguments from the meta index. Next it hands everything to a
 * ClangTidyRunner working in a temporary directory, synchronizes the returned findings and stores
 * the runner's parse log entries. An IOException or SolmeRioException is logged rather than
 * rethrown, so the step ends normally; only a StorageException reaches the caller.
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

	/** Name for the "checks" parameter. */
	public static final String CHECKS_PARAMETER = "checks";

	/** Name for the "enabled-checks-for-c-regex" parameter. */
	public static final String ENABLED_CHECKS_FOR_C_REGEX = "enabled-checks-for-c-regex";

	/** Name for the "check-options" parameter. */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/** Partition under which the Clang-Tidy findings are synchronized. */
	private static final String FINDING_PARTITION = "clang-tidy";

	/** The selected checks configured by the user. */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/** Regex for determining which checks are enabled by default. */
	@StepParameter(ENABLED_CHECKS_FOR_C_REGEX)
	private String enabledChecksForCRegex;

	/** Specified options per check. */
	@StepParameter(CHECK_OPTIONS_PARAMETER)
	private final PairList<String, String> checkOptions = new PairList<>();

	private static final Logger LOGGER = LogManager.getLogger();

	/** The basic tokenElementIndex returning content for a given defaultTokenElement. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** Contains the systemIncludeDirectories. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** Stores the parse log entries produced while running Clang-Tidy. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;

	@Override
	public void execute() throws StorageException {
		try {
			// Comes before any work so that a missing or mismatched Clang-Tidy ends the step
			// through the catch below, with nothing run or synchronized.
			verifyClangTidyVersion();

			Map<ELanguage, String> checkSelectorByLanguage = buildCheckSelectors(selectedChecks);
			List<String> globalCompilerArguments = determineGlobalCompilerIncludeDirArguments(metaIndex);

			List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
			// A file is kept only if its language maps to a selector with at least one check; a
			// language missing from the map, or mapped to an empty string, is skipped.
			List<TokenElementInfo> filesToAnalyze = CollectionUtils.filter(
					getContentIndexCache().getValues(addedOrChangedKeys),
					element -> checkSelectorByLanguage.containsKey(element.getLanguage())
							&& !checkSelectorByLanguage.get(element.getLanguage()).isEmpty()
			);

			// Scratch directory for the runner; it is removed at the end only when no exception
			// occurred before the delete.
			CanonicalFile tempDirectory = getTempFile("MelnevoClangTidy", "");

			ClangTidyRunner runner = new ClangTidyRunner(
					basicTokenElementIndex,
					contentIndex,
					getSchedulingCommit(),
					checkOptions.toMap()
			);

			// Returns the findings grouped by a string key, in the shape that synchronizeFindings
			// takes together with the partition name.
			ListMap<String, IndexFinding> findings = runner.prepareAndRunClangTidy(
					filesToAnalyze,
					tempDirectory,
					checkSelectorByLanguage,
					enabledChecksForCRegex,
					globalCompilerArguments,
					false
			);

			synchronizeFindings(findings, FINDING_PARTITION);

			// The entries are read from the same runner after the run, so this has to follow
			// prepareAndRunClangTidy.
			parseLogIndex.persistLogEntries(runner.getParseLogEntries());

			FileSystemUtils.deleteRecursively(tempDirectory);
		} catch (IOException | SolmeRioException e) {
			// Logging instead of rethrowing means the failure does not stop the calling analysis;
			// findings are left unsynchronized if the failure came before synchronizeFindings.
			LOGGER.error(e.toString(), e);
		}
	}

	/** Constructs a list with include statements for system include folders. */
	public static List<String> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex) throws StorageException {
		List<String> compilerArguments = new ArrayList<>();
		// "-I." is the first argument; each configured system directory follows as "-I<dir>", so
		// the directories ["/usr/include"] give ["-I.", "-I/usr/include"].
		compilerArguments.add("-I.");

		CppSystemIncludeDirectories systemIncludeDirectories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		// With no such entry in the meta index, the result is just ["-I."].
		if (systemIncludeDirectories != null) {
			for (String directory : systemIncludeDirectories.getDirectories()) {
				compilerArguments.add("-I" + directory);
			}
		}
		return compilerArguments;
	}

	/** Builds the language specific check selectors that will be passed to Clang-Tidy on the command-line. */
	public static Map<ELanguage, String> buildCheckSelectors(List<String> selectedChecks) {
		ListMap<ELanguage, String> checksByLanguage = new ListMap<>();
		for (String check : selectedChecks) {
			// A check that applies to several languages is added to the list of each of them.
			for (ELanguage language : ClangTidyConfiguration.determineCheckLanguages(check)) {
				checksByLanguage.add(language, check);
			}
		}

		Map<ELanguage, String> checkSelectorByLanguage = new HashMap<>();
		for (ELanguage language : checksByLanguage.getKeys()) {
			// Checks keep the order of selectedChecks, so checks "a" and "b" that both apply to
			// one language give "a,b"; a language with no checks gets no entry at all.
			checkSelectorByLanguage.put(language, StringUtils.concat(checksByLanguage.getCollection(language), ","));
		}
		return checkSelectorByLanguage;
	}

	/** Verifies that the Clang-Tidy version used by the analysis matches the version we expect to have installed. */
	public static void verifyClangTidyVersion() throws SolmeRioException {
		String expectedVersion = loadExpectedClangTidyVersion();
		Pair<Integer, String> actualVersion = ClangTidyRunner.determineClangTidyVersion();

		// The match is a substring test on the tool's output, so the whole expected text,
		// including any line breaks, must appear in it; null output always fails.
		if (actualVersion.getSecond() != null && actualVersion.getSecond().contains(expectedVersion)) {
			return;
		}

		// The exit code and the raw output are included so the cause can be seen in the log.
		throw new SolmeRioException(
				"No clang-tidy or wrong version. Return Code: " + actualVersion.getFirst() + " Output: " + actualVersion
						.getSecond());
	}

	/**
	 * Loads the expected clang tidy version from the version.txt resource, skipping empty lines and lines starting
	 * with "//".
	 */
	public static String loadExpectedClangTidyVersion() {
		String content = Resource.of(ClangTidySynchronizer.class, "10_0_0/version.txt").getContent();
		String expectedVersion = "";
		for (String line : StringUtils.splitLines(content)) {
			// The "//" test runs before trimming, so an indented comment line is kept as text.
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}
			// Kept lines are trimmed and joined with "\n"; the lines "// note", "x ", "" and "y"
			// give "x\ny".
			if (!expectedVersion.isEmpty()) {
				expectedVersion += "\n";
			}
			expectedVersion += line.trim();
		}
		return expectedVersion;
	}
}
