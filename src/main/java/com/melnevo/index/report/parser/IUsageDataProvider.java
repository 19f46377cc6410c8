package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Optional;

import org.solmerio.lib.commons.collections.PairList;

/** A report parser that reads usage data (how often methods ran) from the report it parsed. */
public interface IUsageDataProvider {

	/**
	 * Returns, for each method of the parsed report, how much its usage count changed compared to the previous
	 * content of the report (if there is one).
	 */
	PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> previousReportContent)
			throws ReportParserException;
}
