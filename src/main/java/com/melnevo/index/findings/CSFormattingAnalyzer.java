package com.melnevo.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs StyleCop based on the {@link ContentIndex} and publishes findings into the given {@link FindingsIndex}. The
 * tool works on a per-file base, so analysis can be incremental.
 * 
 */
public class CSFormattingAnalyzer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Default value of {@value} for violations to report on a file. */
	private static final int DEFAULT_FINDING_COUNT_THRESHOLD = 5;

	/** {@value} parameter name */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/** {@value} parameter name */
	public static final String VIOLATIONS_THRESHOLD_PARAMETER = "violations-threshold";

	/** The type of finding this processor synchronizes against. */
	private static final String FINDING_PARTITION = "cs-formatting";

	/** The StyleCop settings file. */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private String settingsFile = null;

	/** How many violations the script needs to report before reporting a violation on a file */
	@StepParameter(value = VIOLATIONS_THRESHOLD_PARAMETER, optional = true)
	private int violationsThreshold = DEFAULT_FINDING_COUNT_THRESHOLD;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Holds every StyleCop violation per uniform path; these are only counted and are never
		// published one by one.
		ListMap<String, IndexFinding> allFindings;
		try {
			FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getTempFileFactory());
			// A fresh synchronizer is used only for its StyleCop execution helper, with this
			// step's content delta and settings file.
			String report = new StyleCopFindingsSynchronizer().executeStyleCop(contentDelta, settingsFile,
					fileToDiskWriter);

			StyleCopReportAnalyzer styleCopReportAnalyzer = new StyleCopReportAnalyzer(
					pathLookupIndex.createPreloadedLookup(true));
			// The temp directory's canonical path is the prefix StyleCop puts before each source
			// path, so it must match what the writer used.
			allFindings = styleCopReportAnalyzer.loadReport(report,
					fileToDiskWriter.getTempDirectory().getCanonicalPath());
		} catch (SolmeRioException e) {
			// On a failed StyleCop run the step returns before synchronizing, so findings from
			// earlier runs stay untouched.
			LOGGER.error(e.toString(), e);
			return;
		}

		// This helper is inherited from the base step, which also fills the finding offsets.
		PairList<String, ArrayList<IndexFinding>> filteredFindings = filterFindingsAndFillOffsets(allFindings);
		ListMap<String, IndexFinding> resultFindings = new ListMap<>();

		for (int i = 0; i < filteredFindings.size(); i++) {
			String uniformPath = filteredFindings.getFirst(i);
			List<IndexFinding> findings = filteredFindings.getSecond(i);

			// The count must strictly exceed the threshold: with the default 5, a file with 5
			// violations gets no finding and one with 6 gets one.
			if (findings.size() > violationsThreshold) {
				String message = "Ensure usage of code formatter (" + findings.size() + " findings)";
				ElementLocation location = new ElementLocation(uniformPath);
				// At most one file-level finding is added per path, and it carries the violation
				// count in its message.
				resultFindings.add(uniformPath,
						new IndexFinding("EnsureUsageOfCodeFormatter", "Formatting", message, location));
			}
		}

		// Files at or below the threshold are left out of the map, so this sync drops their older
		// findings in this partition.
		synchronizeFindings(resultFindings, FINDING_PARTITION);
	}

}
