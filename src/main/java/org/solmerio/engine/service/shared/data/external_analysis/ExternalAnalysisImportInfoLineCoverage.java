package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

/**
 * Data container that can hold line coverage from an external analysis report import.
 * This data is later used to create an {@link ExternalAnalysisResultLineCoverage}.
 */
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/** See {@link #lineCoverage}. */
	private static final String LINE_COVERAGE_PROPERTY = "lineCoverage";

	/** The line coverage from the import. */
	@JsonProperty(LINE_COVERAGE_PROPERTY)
	private LineCoverageInfo lineCoverage;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoLineCoverage(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(LINE_COVERAGE_PROPERTY) LineCoverageInfo lineCoverage) {
		super(uniformPath);
		// Not final, because adjustCoverage replaces this coverage after construction.
		this.lineCoverage = lineCoverage;
	}

	/**
	 * Adjusts the coverage recorded in this import result using the given
	 * {@link LocationAdjuster}, which is then used in {@link #createAnalysisResult()}.
	 */
	public void adjustCoverage(LocationAdjuster adjuster, String uniformPath) {
		// Overwrites the stored coverage, so calling this twice adjusts the result of the first
		// call again.
		lineCoverage = TestCoverageUtils.adjustCoverageInfo(lineCoverage, adjuster,
				"Performing coverage line adjustment in file \"" + uniformPath + "\"");
	}

	/** Returns {@link #lineCoverage}. */
	@Override
	public LineCoverageInfo getData() {
		// Returns the current value, which is the adjusted one after adjustCoverage has run.
		return lineCoverage;
	}

	@Override
	public ExternalAnalysisResultLineCoverage createAnalysisResult() {
		// Uses whatever coverage is stored now, adjusted or not.
		return new ExternalAnalysisResultLineCoverage(lineCoverage);
	}

	/**
	 * Create external analysis result from this import info that is adjusted to
	 * the given file content (method assumes that content and uniformPath
	 * correspond).
	 */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory, IDependencyAdjuster.Factory dependencyAdjusterFactory) {
		// Only drops lines that are invalid in the current text; it does not map lines across text
		// changes.
		ILineAdjuster locationAdjuster = new SimpleValidLinesFilter(content.getText());
		// Works on the stored coverage without changing it, unlike adjustCoverage.
		return new ExternalAnalysisResultLineCoverage(
				TestCoverageUtils.adjustCoverageInfo(lineCoverage, locationAdjuster,
						"Adjust line based coverage for file \"" + uniformPath + "\""));
	}

}
