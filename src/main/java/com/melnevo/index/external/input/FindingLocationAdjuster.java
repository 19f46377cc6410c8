package com.melnevo.index.external.input;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Adjusts finding locations. */
public class FindingLocationAdjuster {

	private final SimulinkFindingLocationAdjuster simulinkFindingLocationAdjuster;

	public FindingLocationAdjuster(SimulinkModelInfoIndex simulinkModelInfoIndex) {
		this.simulinkFindingLocationAdjuster = new SimulinkFindingLocationAdjuster(simulinkModelInfoIndex);
	}

	/**
	 * Create a finding adjuster based on the given {@link LocationAdjuster}
	 * 
	 * @param importedContent
	 *            Content of the imported file, used to fill in missing offsets if
	 *            they are referenced by a
	 *            {@link org.solmerio.engine.commons.findings.location.TextRegionLocation}
	 */
	public ExternalAnalysisImportInfo.IFindingAdjuster createFindingsAdjuster(String importedContent,
			LocationAdjuster adjuster) {
		// Order matters: offsets are filled in before adjusting, Simulink locations are corrected
		// on the adjusted findings, and timestamps are dropped last.
		return findings -> {
			List<DetachedFinding> adjustedFindings = IndexFindingUtils.adjustFindingLocations(adjuster,
					fillInMissingOffsets(findings, importedContent));

			adjustedFindings = simulinkFindingLocationAdjuster.correctSimulinkLocations(adjustedFindings);

			return removeFindingTimestamps(adjustedFindings);
		};
	}

	/** At this point, we no longer need timestamps. */
	private static List<IndexFinding> removeFindingTimestamps(List<DetachedFinding> adjustedFindings) {
		// Every finding gets timestamp 0.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/**
	 * Fills in offsets of locations and statement path elements if the external
	 * finding does not include this information.
	 *
	 * If line numbers are invalid, converts the finding into an element location
	 * because the line-based locations with invalid line numbers are confusing.
	 */
	private static List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		// Created lazily, so content is only split into lines when at least one text region lacks
		// valid offsets.
		LineOffsetConverter converter = null;
		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			if (IndexFindingUtils.hasValidOffsets(location)) {
				continue;
			}
			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}

			// Both the start and the end line must exist in the content; otherwise the location
			// becomes an element location for the whole file.
			if (converter.isValidLine(location.getRawStartLine()) && converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content));
				// Statement path offsets are only filled in when the finding's own lines were
				// valid.
				convertStatementPathOffsets(finding, converter, content);
			} else {
				finding.setLocation(new ElementLocation(location.getUniformPath()));
			}
		}
		return findings;
	}

	/**
	 * Fills in the offsets of each {@link StatementPathElement} in a finding's
	 * {@link DetachedFinding#getStatementPath()} if the element's location is a
	 * {@link TextRegionLocation}.
	 */
	private static void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter,
			String content) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}
		for (StatementPathElement pathElement : finding.getStatementPath()) {
			if (!(pathElement.getLocation() instanceof TextRegionLocation)) {
				continue;
			}
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement.setLocation(IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, content));
		}
	}

}
