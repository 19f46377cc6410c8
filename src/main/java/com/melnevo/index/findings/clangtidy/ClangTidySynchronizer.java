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
import org.solmerio.engine.index.resource.FileIncludeLookup;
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

/**
 * Synchronizes the {@link IndexFinding}s created by ClangTidy.
 */
public class ClangTidySynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** Parameter name for checks. */
	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * Parameter name for regular expression to decide which files get enabled for C checks
	 */
	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	/**
	 * Parameter name for check options
	 */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/** The partition in which the findings of this step are stored. */
	private static final String FINDING_PARTITION = "clang-tidy";

	/** All clang-tidy checks to apply. */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/** If set, it enables the C checks for all files matching this regex. */
	@StepParameter(ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private String enabledChecksForCRegex;

	/** ClangTidy check options */
	@StepParameter(CHECK_OPTIONS_PARAMETER)
	private final PairList<String, String> checkOptions = new PairList<>();

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@link BasicTokenElementIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** {@link MetaIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** Used to store the parse log entries of the clang-tidy execution. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Any IOException or SolmeRioException, including a wrong clang-tidy version, is only
		// logged, so no findings are synchronized and the temp directory is not deleted on that
		// path.
		try {
			// Checked first so that a missing or mismatched binary aborts before any files are
			// prepared.
			verifyClangTidyVersion();

			Map<ELanguage, String> checkSelectorByLanguage = buildCheckSelectors(selectedChecks);
			List<String> globalCompilerArguments = determineGlobalCompilerIncludeDirArguments(metaIndex);
			List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
			// Files whose language has no selector, or an empty one, are dropped so the runner
			// never sees a language without checks.
			List<TokenElementInfo> filesToAnalyze = CollectionUtils
					.filter(getContentIndexCache().getValues(addedOrChangedKeys), element -> {
						return checkSelectorByLanguage.containsKey(element.getLanguage()) && !checkSelectorByLanguage
								.get(element.getLanguage()).isEmpty();
					});
			CanonicalFile tempDirectory = getTempFile("MelnevoClangTidy", "");
			ClangTidyRunner runner = new ClangTidyRunner(basicTokenElementIndex,
					new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(false)), contentIndex,
					getSchedulingCommit(), checkOptions.toMap());

			ListMap<String, IndexFinding> findings = runner.prepareAndRunClangTidy(filesToAnalyze, tempDirectory,
					checkSelectorByLanguage, enabledChecksForCRegex, globalCompilerArguments, false);

			// Runs only after a successful run, so a failed run leaves the previously stored
			// findings of this partition untouched.
			synchronizeFindings(findings, FINDING_PARTITION);
			parseLogIndex.persistLogEntries(runner.getParseLogEntries());
			// Reached only on success; an exception above skips this cleanup.
			FileSystemUtils.deleteRecursively(tempDirectory);
		} catch (IOException | SolmeRioException e) {
			LOGGER.error(e.toString(), e);
		}
	}

	/**
	 * Determines the compiler arguments for all directories containing system header files.
	 */
	public static List<String> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex)
			throws StorageException {
		List<String> compilerArguments = new ArrayList<>();
		// The current directory always comes first, even when no system include directories are
		// stored.
		compilerArguments.add("-I.");

		CppSystemIncludeDirectories systemIncludeDirectories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		// The meta index may hold no system include directories, in which case only "-I." is
		// returned.
		if (systemIncludeDirectories != null) {
			for (String directory : systemIncludeDirectories.getDirectories()) {
				// No separator between flag and path, e.g. directory "/usr/include" yields
				// "-I/usr/include".
				compilerArguments.add("-I" + directory);
			}
		}
		return compilerArguments;
	}

	/**
	 * Builds the {@link ELanguage} specific checks selectors.
	 */
	public static Map<ELanguage, String> buildCheckSelectors(List<String> selectedChecks) {
		ListMap<ELanguage, String> checksByLanguage = new ListMap<>();
		for (String check : selectedChecks) {
			// A check may apply to several languages and is then listed under each of them.
			for (ELanguage language : ClangTidyConfiguration.determineCheckLanguages(check)) {
				checksByLanguage.add(language, check);
			}
		}
		Map<ELanguage, String> checkSelectorByLanguage = new HashMap<>();
		for (ELanguage language : checksByLanguage.getKeys()) {
			// Checks are joined in input order with commas, e.g. checks a and b for one language
			// give the selector "a,b".
			checkSelectorByLanguage.put(language, StringUtils.concat(checksByLanguage.getCollection(language), ","));
		}
		return checkSelectorByLanguage;
	}

	/** Makes sure the binary used to process elements has the supported version. */
	public static void verifyClangTidyVersion() throws SolmeRioException {
		String expectedVersion = loadExpectedClangTidyVersion();
		Pair<Integer, String> actualVersion = ClangTidyRunner.determineClangTidyVersion();
		// A substring match, so extra text around the expected version in the output is accepted;
		// null output counts as a mismatch.
		if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(expectedVersion)) {
			throw new SolmeRioException(
					"No clang-tidy or wrong version. Return Code: " + actualVersion.getFirst() + " Output: "
							+ actualVersion.getSecond());
		}
	}

	/**
	 * Returns the expected version that should be used for the clang-tidy runner.
	 */
	public static String loadExpectedClangTidyVersion() {
		// The resource path is fixed, so the expected version is always read from this one file.
		String content = Resource.of(ClangTidySynchronizer.class, "10_0_0/version.txt").getContent();
		String expectedVersion = "";
		for (String line : StringUtils.splitLines(content)) {
			// Blank lines and lines starting with "//" are skipped; lines with only whitespace are
			// not.
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}

			// Remaining lines are trimmed and joined with newlines, e.g. lines " a" and "b " give
			// "a\nb", and the whole text must occur in the version output.
			if (!expectedVersion.isEmpty()) {
				expectedVersion += "\n";
			}
			expectedVersion += line.trim();
		}
		return expectedVersion;
	}
}
