package com.melnevo.index.testgap;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods to turn method-level test gap data into line coverage. */
public class TestGapLineCoverageUtils {

	/** Marks all lines of the given methods (which lie in the given element) as fully covered. */
	public static void appendToLineCoverageInfo(TokenElementInfo element, List<MethodLocation> methodLocations,
			LineCoverageInfo lineCoverageInfo) {
		// Offsets are converted against this element's text, so each method region must hold
		// offsets into that same text.
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		for (MethodLocation methodLocation : methodLocations) {
			int startLine = converter.getLine(methodLocation.getRegion().getStart());
			int endLine = converter.getLine(methodLocation.getRegion().getEnd());
			// The whole span from start line to end line is marked, whatever the actual per-line
			// coverage inside it.
			lineCoverageInfo.addRangeCoverage(startLine, endLine, ELineCoverage.FULLY_COVERED);
		}
	}
}
