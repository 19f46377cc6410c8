/*
 * Checks one candidate path against the coverage already read for a report path. It loads the
 * candidate's text from the token element index and tests each coverable line with a valid-lines
 * filter. A candidate is accepted when the report gives nothing to check, and rejected when its
 * index entry is missing or unreadable.
 */
package com.melnevo.index.report.coverage;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Accepts a candidate path only if every line the report gives coverage for (for the report path) is a valid line
 * in the candidate's text.
 */
public class CoverageReportPathMatchingPlausibilityCheck extends PathMatchingPlausibilityCheck {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The coverage read from the report, by report path. */
	private final CoverageInfoRetriever coverageInfoRetriever;

	/** Constructor. */
	public CoverageReportPathMatchingPlausibilityCheck(TokenElementIndex tokenElementIndex,
			CoverageInfoRetriever coverageInfoRetriever) {
		super(tokenElementIndex);
		this.coverageInfoRetriever = coverageInfoRetriever;
	}

	@Override
	public boolean check(String candidate, String argument) {
		// No coverage or no coverable lines for the report path leaves nothing to contradict, so
		// every candidate passes.
		LineCoverageInfo lineCoverage = coverageInfoRetriever.getAllLineCoverage().get(argument);
		if (lineCoverage == null) {
			return true;
		}
		Set<Integer> lines = lineCoverage.getAllCoverableLines();
		if (lines.isEmpty()) {
			return true;
		}

		TokenElementInfo tokenElementInfo;
		try {
			tokenElementInfo = tokenElementIndex.getValue(candidate);
		} catch (StorageException e) {
			// An unreadable index entry rejects this candidate instead of failing the whole match.
			LOGGER.warn("Could not open token element index for path " + candidate);
			return false;
		}
		if (tokenElementInfo == null) {
			return false;
		}

		SimpleValidLinesFilter validLinesFilter = new SimpleValidLinesFilter(tokenElementInfo.getText());
		// A single coverable line that the filter rejects is enough to reject the candidate;
		// allMatch stops at the first such line.
		return lines.stream().allMatch(validLinesFilter::isValidLine);
	}
}
