/*
 * Keeps the path lookup that report analyzers use to turn paths from tool reports into uniform
 * paths.
 */
package com.melnevo.index.findings;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;

public abstract class FindingReportAnalyzerBase {

	protected final IMatchingPathsLookup matchingPathsLookup;

	protected FindingReportAnalyzerBase(IMatchingPathsLookup matchingPathsLookup) {
		this.matchingPathsLookup = matchingPathsLookup;
	}
}
