// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.LocationAdjuster (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Moves locations in an original text to the matching places in an adjusted text (e.g. a newer version). Lines are
 * matched as the longest common subsequence of equal lines; a line that has no equal line in the adjusted text is
 * dropped.
 */
public class LocationAdjuster implements ILineAdjuster {

	/** Above this product of line counts (of the differing middle parts), only common start and end are matched. */
	private static final long MAX_MATCHING_SIZE = 25_000_000L;

	/** For each line of the original text (index line - 1), the line in the adjusted text, or -1. */
	private final int[] lineMapping;

	private final LineOffsetConverter originalOffsets;
	private final LineOffsetConverter adjustedOffsets;

	/** The uniform path given to adjusted locations ({@code null} to keep theirs). */
	private final @Nullable String uniformPath;

	/** Creates the adjuster from the original to the adjusted text. */
	public LocationAdjuster(String originalText, String adjustedText) {
		this(originalText, adjustedText, null);
	}

	/** Creates the adjuster from the original to the adjusted text; adjusted locations get the uniform path. */
	public LocationAdjuster(String originalText, String adjustedText, @Nullable String uniformPath) {
		this.uniformPath = uniformPath;
		this.originalOffsets = new LineOffsetConverter(originalText);
		this.adjustedOffsets = new LineOffsetConverter(adjustedText);
		this.lineMapping = matchLines(StringUtils.splitLines(originalText), StringUtils.splitLines(adjustedText));
	}

	private static int[] matchLines(String[] original, String[] adjusted) {
		int[] mapping = new int[original.length];
		java.util.Arrays.fill(mapping, -1);
		int start = 0;
		while (start < original.length && start < adjusted.length && original[start].equals(adjusted[start])) {
			mapping[start] = start + 1;
			start++;
		}
		int originalEnd = original.length;
		int adjustedEnd = adjusted.length;
		while (originalEnd > start && adjustedEnd > start && original[originalEnd - 1].equals(adjusted[adjustedEnd - 1])) {
			mapping[originalEnd - 1] = adjustedEnd;
			originalEnd--;
			adjustedEnd--;
		}
		int n = originalEnd - start;
		int m = adjustedEnd - start;
		if (n == 0 || m == 0 || (long) n * m > MAX_MATCHING_SIZE) {
			return mapping;
		}
		int[][] common = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				if (original[start + i].equals(adjusted[start + j])) {
					common[i][j] = common[i + 1][j + 1] + 1;
				} else {
					common[i][j] = Math.max(common[i + 1][j], common[i][j + 1]);
				}
			}
		}
		int i = 0;
		int j = 0;
		while (i < n && j < m) {
			if (original[start + i].equals(adjusted[start + j])) {
				mapping[start + i] = start + j + 1;
				i++;
				j++;
			} else if (common[i + 1][j] >= common[i][j + 1]) {
				i++;
			} else {
				j++;
			}
		}
		return mapping;
	}

	@Override
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineMapping.length;
	}

	@Override
	public int adjustLine(int line) {
		if (!isValidLine(line)) {
			return -1;
		}
		return lineMapping[line - 1];
	}

	/** Returns the text region moved to the adjusted text, {@code null} if (a line of) it does not exist there. */
	public @Nullable TextRegionLocation adjustLocation(TextRegionLocation location) {
		return (TextRegionLocation) adjustLocation((ElementLocation) location);
	}

	/**
	 * Returns the location moved to the adjusted text, {@code null} if (a line of) it does not exist there. Locations
	 * without lines only get the uniform path.
	 */
	public @Nullable ElementLocation adjustLocation(ElementLocation location) {
		String path = uniformPath == null ? location.getUniformPath() : uniformPath;
		if (!(location instanceof TextRegionLocation)) {
			return new ElementLocation(path);
		}
		TextRegionLocation region = (TextRegionLocation) location;
		int startLine = adjustLine(region.getRawStartLine());
		int endLine = adjustLine(region.getRawEndLine());
		if (startLine == -1 || endLine == -1 || endLine < startLine) {
			return null;
		}
		int startOffset = -1;
		int endOffset = -1;
		if (region.getRawStartOffset() >= 0 && region.getRawEndOffset() >= 0) {
			startOffset = adjustedOffsets.getOffset(startLine)
					+ (region.getRawStartOffset() - originalOffsets.getOffset(region.getRawStartLine()));
			endOffset = adjustedOffsets.getOffset(endLine)
					+ (region.getRawEndOffset() - originalOffsets.getOffset(region.getRawEndLine()));
		}
		return new TextRegionLocation(path, startOffset, endOffset, startLine, endLine);
	}
}
