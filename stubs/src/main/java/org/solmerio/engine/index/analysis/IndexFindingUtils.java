// Stand-in for the host engine's org.solmerio.engine.index.analysis.IndexFindingUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods for findings stored in the index. */
public class IndexFindingUtils {

	/**
	 * Moves the findings (and their statement paths) with the adjuster; findings whose location does not exist in
	 * the adjusted text are dropped. The findings are changed in place.
	 */
	public static List<DetachedFinding> adjustFindingLocations(LocationAdjuster adjuster,
			List<DetachedFinding> findings) {
		List<DetachedFinding> adjusted = new ArrayList<>();
		for (DetachedFinding finding : findings) {
			ElementLocation location = adjuster.adjustLocation(finding.getLocation());
			if (location == null) {
				continue;
			}
			finding.setLocation(location);
			for (StatementPathElement pathElement : finding.getStatementPath()) {
				ElementLocation pathLocation = adjuster.adjustLocation(pathElement.getLocation());
				if (pathLocation != null) {
					pathElement.setLocation(pathLocation);
				}
			}
			adjusted.add(finding);
		}
		return adjusted;
	}

	/** Returns whether the location has offsets (start and end, end not before start). */
	public static boolean hasValidOffsets(TextRegionLocation location) {
		return location.getRawStartOffset() >= 0 && location.getRawEndOffset() >= location.getRawStartOffset();
	}

	/**
	 * Returns the location with the offsets filled in from its lines (the start of the start line to the last
	 * character before the line break of the end line) if it has none.
	 */
	public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location, LineOffsetConverter converter,
			String content) {
		if (hasValidOffsets(location)) {
			return location;
		}
		int startOffset = converter.getOffset(location.getRawStartLine());
		int endOffset = converter.getOffset(location.getRawEndLine() + 1) - 1;
		while (endOffset > startOffset && endOffset < content.length()
				&& (content.charAt(endOffset) == '\n' || content.charAt(endOffset) == '\r')) {
			endOffset--;
		}
		return new TextRegionLocation(location.getUniformPath(), Math.max(startOffset, 0),
				Math.min(Math.max(endOffset, startOffset), Math.max(content.length() - 1, 0)), location.getRawStartLine(),
				location.getRawEndLine());
	}
}
