package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Defines the interface for all parsers that parse analysis reports from tools into
 * Melnevo findings/issues.
 */
public interface IReportParser {

	/**
	 * Initializes the parser.
	 */
	void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			IMatchingPathsLookup tokenBasedUniformPathLookup, IMatchingPathsLookup element,
			TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
			String connectorId);

	/**
	 * Parses the given report.
	 *
	 * @param report     The report as a string.
	 * @param reportPath The path to a report file, may be null.
	 */
	void parse(String report, @Nullable String reportPath) throws ReportParserException;

	/**
	 * Parses the given report.
	 *
	 * @param report The report as a string.
	 */
	default void parse(String report) throws ReportParserException {
		// A report given without a path is passed on with a null reportPath, so implementations
		// must accept null.
		parse(report, null);
	}

	/** @return the infos created during the parsing of the report. */
	ExternalAnalysisImportInfos getInfos() throws ReportParserException;

	/**
	 * Checks whether required analyses are enabled for the report parser.
	 *
	 * @throws SolmeRioException when the check fails.
	 */
	void checkEnabledAnalysesAndTools(AnalysisProfile profile, PublicProjectId projectId) throws SolmeRioException;
}
