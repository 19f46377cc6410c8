package com.melnevo.index.report;

import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.ReportContentIndexBase;
import org.solmerio.engine.index.resource.SapScovReportContentIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A {@link AnalysisReportIntegratorBase} that integrates SAP usage data into {@link MethodUsageCountIndex} based on
 * method coverage in scov files.
 */
public class UsageDataReportIntegrator extends AnalysisReportIntegratorBase {

	/**
	 * Parse failures are logged and skipped, so one bad report does not stop integration of the
	 * remaining changed reports.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The report content index, in this case {@link SapScovReportContentIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SapScovReportContentIndex sapScovReportContentIndex;

	/**
	 * The {@link SapScovReportContentIndex} of the previous revision. This is used for the calculation of the usage
	 * data difference to the previous scovs.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private SapScovReportContentIndex previousSapScovReportContentIndex;

	/** The delta this integrator uses */
	@DeltaSource(SapScovReportContentIndex.class)
	private KeyDelta sapScovReportContentDelta;

	/**
	 * The {@link MethodUsageCountIndex} which holds the usage counters for all methods.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodUsageCountIndex usageCountIndex;

	@Override
	public void executeReportIntegration() throws StorageException {
		// Only added or changed scov reports are processed. Deleted reports produce no usage delta
		// here.
		List<String> changedPaths = sapScovReportContentDelta.getAddedOrChangedKeysAsStrings();
		List<ReportContentIndexBase.ReportContent> contents = sapScovReportContentIndex.getReportContents(changedPaths);

		// Contents are looked up by index, which relies on getReportContents returning one entry
		// per path in the same order as changedPaths.
		for (int i = 0; i < changedPaths.size(); i++) {
			parseReport(changedPaths.get(i), contents.get(i));
		}
	}

	private void parseReport(String reportPath, ReportContentIndexBase.ReportContent reportContent)
			throws StorageException {
		IReportParser parser = createAndInitParser(reportContent);
		try {
			parser.parse(reportContent.content(), reportPath);
			// Every parser created for an scov report must implement IUsageDataProvider. The
			// checked cast fails on any other parser instead of silently dropping usage data.
			integrateUsageData(reportPath, CCSMAssert.checkedCast(parser, IUsageDataProvider.class));
		} catch (ReportParserException e) {
			// A parse failure is logged and swallowed, so no usage deltas are written for this
			// report. StorageException is not caught and aborts the whole integration.
			LOGGER.error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
		}
	}

	/** Calculates the delta per method and adds it to {@link MethodUsageCountIndex} */
	private void integrateUsageData(String reportPath, IUsageDataProvider parser) throws StorageException {
		try {
			// The previous revision may not contain this report, for example when it was newly
			// added. In that case the entry is null and becomes an empty Optional below, so the
			// delta is computed against nothing.
			ReportContentIndexBase.ReportContent oldReportContent = previousSapScovReportContentIndex
					.getReportContents(List.of(reportPath)).get(0);
			// The stored counters are adjusted by deltas rather than overwritten. This lets a
			// changed report add only the difference from its previous version, so re-integrating
			// unchanged usage does not count it twice.
			PairList<MethodLocation, Long> locationAndDeltas = parser.extractUsageDataDelta(
					Optional.ofNullable(oldReportContent).map(ReportContentIndexBase.ReportContent::content));
			usageCountIndex.addUsageCountDeltas(locationAndDeltas);
		} catch (ReportParserException e) {
			// If the previous report cannot be parsed, no deltas are added for this path, and its
			// counters keep their old values.
			LOGGER.error("Failed parsing old report when persisting usage data for " + reportPath + ": " + e.getMessage(),
					e);
		}
	}
}
