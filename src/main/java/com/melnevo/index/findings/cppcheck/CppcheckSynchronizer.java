/*
 * Runs the external Cppcheck tool over the C/C++ elements added or changed in the current content
 * delta and records what it reports. execute first checks the installed tool's version against a
 * bundled resource, then reads global include-directory compiler arguments from the meta index. It
 * runs a CppcheckRunner inside a fresh temp directory and synchronizes the returned findings into
 * one fixed partition. Finally it writes the runner's parse-log entries to the parse-log index,
 * which is the one index this step opens for writing.
 */
package com.melnevo.index.findings.cppcheck;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.parse_log.ParseLogIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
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
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs Cppcheck over the added or changed C/C++ files and synchronizes the resulting findings.
 */
public class CppcheckSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	@VisibleForTesting
	public static final String CHECKS_PARAMETER = "checks";

	@VisibleForTesting
	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	/**
	 * Partition name handed to synchronizeFindings, so this step replaces only the findings it
	 * stored earlier under this name.
	 */
	private static final String FINDING_PARTITION = "cppcheck";

	/**
	 * Check names from the step configuration, forwarded unchanged to the runner; the list stays
	 * empty if none are configured.
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	@StepParameter(ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private String enabledChecksForCRegex;

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;

	/**
	 * Only C/C++ files among the added or changed keys are analyzed. An IOException or
	 * SolmeRioException at any step is logged and swallowed, so later steps are skipped and findings
	 * stay as they were.
	 */
	public void execute() throws StorageException {

		try {
			// Runs first so that a missing or mismatched tool throws before any temp directory is
			// created or any index is touched.
			verifyCppcheckVersion();

			List<String> globalCompilerArguments = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
					metaIndex);
			List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
			// Elements of any other language are dropped, so a delta without C/C++ changes still
			// runs the tool with an empty list.
			List<TokenElementInfo> filesToAnalyze = CollectionUtils.filter(
					getContentIndexCache().getValues(addedOrChangedKeys),
					element -> element.getLanguage() == ELanguage.CPP);
			CanonicalFile tempDirectory = getTempFile("MelnevoCppcheck", "");

			CppcheckRunner runner = new CppcheckRunner(basicTokenElementIndex,
					new FileIncludeLookup(pathLookupIndex.createPreloadedLookup()), contentIndex, getSchedulingCommit());

			ListMap<String, IndexFinding> findings = runner
					.prepareAndRunCppcheck(filesToAnalyze, tempDirectory, selectedChecks, enabledChecksForCRegex,
							globalCompilerArguments, false);

			synchronizeFindings(findings, FINDING_PARTITION);

			// Runs after synchronization and reads the entries the runner collected during
			// prepareAndRunCppcheck, so it must stay after that call.
			parseLogIndex.persistLogEntries(runner.getParseLogEntries());

			FileSystemUtils.deleteRecursively(tempDirectory);
		} catch (IOException | SolmeRioException e) {
			LOGGER.error(e.toString(), e);
		}
	}

	/**
	 * Verifies that the correct cppcheck version is installed
	 */
	public static void verifyCppcheckVersion() throws SolmeRioException {

		String expectedVersion = loadExpectedCppcheckVersion();
		Pair<Integer, String> actualVersion = CppcheckRunner.determineCppcheckVersion();

		// A null output fails like a mismatch. The comparison is a substring test: with a resource
		// whose value lines are A and B, the expected text is "A\nB", and the tool output must
		// contain that whole two-line text.
		if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(expectedVersion)) {
			throw new SolmeRioException(
					"No cppcheck or wrong version. Return Code: " + actualVersion.getFirst() + " Output: "
							+ actualVersion.getSecond());
		}
	}

	/**
	 * Loads the expected cppcheck version from the resources
	 */
	public static String loadExpectedCppcheckVersion() {
		String content = Resource.of(CppcheckSynchronizer.class, "2_7/version.txt").getContent();
		// Starts empty, so a resource holding only comments or empty lines yields "", which any
		// non-null output contains.
		String expectedVersion = "";

		for (String line : StringUtils.splitLines(content)) {
			// Emptiness and the comment marker are tested before trimming, so "  // x" counts as a
			// value and a blank line of spaces adds an empty value.
			if (!line.isEmpty() && !line.startsWith("//")) {
				// Puts a newline only between values, never before the first one.
				if (!expectedVersion.isEmpty()) {
					expectedVersion += "\n";
				}
				expectedVersion += line.trim();
			}
		}

		return expectedVersion;
	}
}
