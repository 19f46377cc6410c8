/*
 * Runs StyleCop on the added or changed files of the content delta and synchronizes the parsed
 * findings into the "stylecop" partition. execute creates one FileToDiskWriter and hands the same
 * instance to executeStyleCop and to the report analyzer, whose temp directory serves as the
 * prefix stripped from each reported source path. executeStyleCop is public and is also called by
 * CSFormattingAnalyzer with its own writer.
 */
package com.melnevo.index.findings;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Runs StyleCop based on the {@link ContentIndex} and publishes findings into the given {@link FindingsIndex}. The
 * tool works on a per-file base, so analysis can be incremental.
 * 
 */
public class StyleCopFindingsSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** {@value} parameter name */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/** The type of finding this processor synchronizes against. */
	private static final String FINDING_PARTITION = "stylecop";

	/** The StyleCop settings file. */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private String settingsFile = null;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		try {
			FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getTempFileFactory());
			// Holds the report text returned by getReportFileContent, not a path.
			String reportFile = executeStyleCop(contentDelta, settingsFile, fileToDiskWriter);

			StyleCopReportAnalyzer styleCopReportAnalyzer = new StyleCopReportAnalyzer(
					pathLookupIndex.createPreloadedLookup(true));

			// The writer's canonical temp directory must match the sources StyleCop reports, or
			// lookups find no path and findings are dropped.
			ListMap<String, IndexFinding> findings = styleCopReportAnalyzer.loadReport(reportFile,
					fileToDiskWriter.getTempDirectory().getCanonicalPath());
			synchronizeFindings(findings, FINDING_PARTITION);

		} catch (SolmeRioException e) {
			// A failed run surfaces as a StorageException here rather than being logged and
			// skipped.
			throw new StorageException(e);
		}
	}

	public String executeStyleCop(KeyDelta contentDelta, String settingsFile,
			FileToDiskWriter fileToDiskWriter) throws SolmeRioException {
		List<String> changedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		// Keeps only paths StyleCop supports; removeIf needs the returned list to be modifiable.
		changedFiles.removeIf(fileName -> !EAnalysisTool.STYLECOP.supportsAnalysisForPath(fileName));
		try {
			StyleCopExecutor styleCopExecutor = new StyleCopExecutor(getTempFileFactory(),
					getContentIndexCache().getValues(changedFiles), fileToDiskWriter, settingsFile);
			styleCopExecutor.execute();
			return styleCopExecutor.getReportFileContent();
		} catch (IOException e) {
			throw new SolmeRioException("Could not execute StyleCop.", e);
		}
	}
}
