package com.melnevo.index.report;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndexBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A base class that provides access to the indexes required to perform external analysis reports integration.
 */
public abstract class AnalysisReportIntegratorBase extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	private IMatchingPathsLookup matchingPathsLookup;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;

	private IMatchingPathsLookup testMatchingPathsLookup;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapScovMethodMappingIndex mappingIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/**
	 * Without any rate limiting, many parsers logging the integration warnings can cause log spam. A rate limit of
	 * 100 should be more than enough to identify systematic problems such as missing file IDs in the analyzed repo.
	 */
	private final RateLimiting pathLookupRateLimit = new RateLimiting(100);

	@Override
	public void execute() throws StorageException {
		// A new lookup is built on every execution, so path data is loaded fresh each run. The
		// rate limit object is shared with every parser created in that run.
		matchingPathsLookup = pathLookupIndex.createLoggingPreloadedLookup(pathLookupRateLimit);
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup(false);

		executeReportIntegration();
	}

	/**
	 * Subclasses should implement the actual integration in this method.
	 */
	protected abstract void executeReportIntegration() throws StorageException;

	/**
	 * Create a new report parser for the given type and init it with all relevant indexes
	 */
	protected IReportParser createAndInitParser(ReportContentIndexBase.ReportContent reportContent) {
		// The counter is reset for each report, so every report gets its own budget of 100 logged
		// path-lookup warnings.
		pathLookupRateLimit.reset();
		IReportParser parser = ReportParserFactory.createParser(reportContent.format());
		parser.init(tokenElementIndex, binaryElementIndex, matchingPathsLookup, testMatchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex, reportContent.connectorId());

		// Only parsers that handle ABAP coverage receive the method-mapping index. Other parsers
		// are initialized without it.
		if (parser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) parser).setAbapScovMethodMappingIndex(mappingIndex);
		}
		return parser;
	}

}
