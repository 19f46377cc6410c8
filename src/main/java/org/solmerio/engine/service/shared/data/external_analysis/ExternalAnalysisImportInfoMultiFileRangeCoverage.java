package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.IntList;

/**
 * Data container that can hold multi-file range coverage from an external analysis report import.
 * This data is later used to create an {@link ExternalAnalysisResultMultiFileRangeCoverage}.
 */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/** See {@link #coverageProbeInfo}. */
	private static final String COVERAGE_PROBE_INFO_PROPERTY = "coverageProbeInfo";

	/** The multi-file range coverage from the import. */
	@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY)
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	/**
	 * Constructor for multi-file range coverage.
	 * 
	 * @param coverageUnitUniformPath
	 *            the uniform path of the "coverage unit", i.e. the main file that contains the coverage.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(
			@JsonProperty("uniformPath") String coverageUnitUniformPath,
			@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY) MultiFileRangeCoverageInfo coverageProbeInfo) {
		// The coverage unit path is the stored uniform path, while the coverage itself can refer
		// to other files.
		super(coverageUnitUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}

	/** Returns {@link #coverageProbeInfo}. */
	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverageProbeInfo);
	}

	/**
	 * Appends coverage infos from {@link #coverageProbeInfo} to the provided coverage map.
	 */
	public void appendLineCoverageTo(Map<String, LineCoverageInfo> coverage) {
		// Each key is a file path mapped to a list of covered lines in that file.
		for (Map.Entry<String, IntList> coveredRangesPerFile : coverageProbeInfo.getCoverage().entrySet()) {
			String uniformPath = coveredRangesPerFile.getKey();

			// Reuses an existing entry, so coverage from several infos is merged per file; new
			// entries take this info's timestamp.
			LineCoverageInfo lineCoverageInfo = coverage.computeIfAbsent(uniformPath,
					path -> new LineCoverageInfo(coverageProbeInfo.getTimestamp(), false));

			// Every listed line is marked fully covered.
			for (int i = 0; i < coveredRangesPerFile.getValue().getSize(); i++) {
				lineCoverageInfo.addLineCoverage(coveredRangesPerFile.getValue().get(i), ELineCoverage.FULLY_COVERED);
			}

			// Must run after the covered lines are added, or covered lines would be marked not
			// covered first.
			addNotCoveredLinesFromKnownCoverableLines(uniformPath, lineCoverageInfo);
		}
	}

	/** Marks all known coverable lines of the file that have no coverage yet as not covered. */
	private void addNotCoveredLinesFromKnownCoverableLines(String uniformPath, LineCoverageInfo lineCoverageInfo) {
		// Files without known coverable lines get only their covered lines and no not-covered
		// lines.
		if (!coverageProbeInfo.getCoverableLines().containsKey(uniformPath)) {
			return;
		}

		IntList coverableLines = coverageProbeInfo.getCoverableLines().get(uniformPath);

		for (int i = 0; i < coverableLines.getSize(); i++) {
			int coverableLine = coverableLines.get(i);
			// Only lines without any entry are filled in, so existing coverage, including that
			// from earlier merges, is never downgraded.
			if (lineCoverageInfo.getLineCoverage(coverableLine) == null) {
				lineCoverageInfo.addLineCoverage(coverableLine, ELineCoverage.NOT_COVERED);
			}
		}
	}

}
