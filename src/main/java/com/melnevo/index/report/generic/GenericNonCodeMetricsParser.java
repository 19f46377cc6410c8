package com.melnevo.index.report.generic;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;

/**
 * Report parser for the generic metrics format for non-coding artifacts.
 */
public class GenericNonCodeMetricsParser extends ReportParserBase {

	/** Import infos */
	private ExternalAnalysisImportInfos result;

	@Override
	protected void resetState() {
		// Clears the result so a reused parser does not hand out entries from an earlier report.
		result = null;
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		NonCodeMetricsEntry[] nonCodeMetricEntries;
		try {
			// A JSON top level of null is rejected as a SolmeRioException and rethrown as a parser
			// exception.
			nonCodeMetricEntries = JsonUtils.deserializeFromJsonWithNullCheck(report, NonCodeMetricsEntry[].class);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}

		parseReport(Arrays.asList(nonCodeMetricEntries));
	}

	/**
	 * Does the actual parsing of the whole report and stores the results
	 */
	protected void parseReport(List<NonCodeMetricsEntry> nonCodeMetricEntries) throws ReportParserException {
		// Each entry becomes one process-step info, with no path lookup, validation or
		// deduplication, so uniform paths are taken as given.
		List<ExternalAnalysisImportInfo<?>> processStepInfos = new ArrayList<>();
		for (NonCodeMetricsEntry nonCodeMetricData : nonCodeMetricEntries) {
			ExternalProcessStepInfo processStep = new ExternalProcessStepInfo(nonCodeMetricData.getContent(),
					nonCodeMetricData.getCount(), nonCodeMetricData.getAssessment(), nonCodeMetricData.getTime());
			processStepInfos.add(new ExternalAnalysisImportInfoProcessStepInfo(nonCodeMetricData.getUniformPath(),
					processStep));
		}

		// The result is replaced rather than extended, so only the last parsed list is returned.
		result = new ExternalAnalysisImportInfos(processStepInfos);
	}

	/**
	 * Parses the given data and then makes the parsing results available to {@link #convertToImportInfos()}.
	 */
	public final void parse(List<NonCodeMetricsEntry> metrics) throws ReportParserException {
		// we do not use the parseReport(String, String) as we already have the data as a Java object
		resetState();
		// Resetting first keeps a previous parse's result from remaining visible.
		parseReport(metrics);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}
}
