// Stand-in for the host engine's org.solmerio.lib.commons.diff.LineBasedDiffer (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two texts line by line (longest common subsequence of the lines) and describes the lines that differ as
 * character regions of both texts.
 */
public class LineBasedDiffer {

	/** Whether lines are compared without their leading and trailing white space. */
	private final boolean ignoreWhitespace;

	/** Constructor. */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}

	/** Returns the regions of the lines of each text that are not in the common subsequence. */
	public DiffDescription performDiff(String left, String right) {
		List<int[]> leftLines = splitLines(left);
		List<int[]> rightLines = splitLines(right);
		int[][] common = new int[leftLines.size() + 1][rightLines.size() + 1];
		for (int i = leftLines.size() - 1; i >= 0; i--) {
			for (int j = rightLines.size() - 1; j >= 0; j--) {
				if (lineText(left, leftLines.get(i)).equals(lineText(right, rightLines.get(j)))) {
					common[i][j] = common[i + 1][j + 1] + 1;
				} else {
					common[i][j] = Math.max(common[i + 1][j], common[i][j + 1]);
				}
			}
		}
		boolean[] leftChanged = new boolean[leftLines.size()];
		boolean[] rightChanged = new boolean[rightLines.size()];
		int i = 0;
		int j = 0;
		while (i < leftLines.size() || j < rightLines.size()) {
			if (i < leftLines.size() && j < rightLines.size()
					&& lineText(left, leftLines.get(i)).equals(lineText(right, rightLines.get(j)))) {
				i++;
				j++;
			} else if (j >= rightLines.size() || (i < leftLines.size() && common[i + 1][j] >= common[i][j + 1])) {
				leftChanged[i++] = true;
			} else {
				rightChanged[j++] = true;
			}
		}
		return new DiffDescription(toRegions(leftLines, leftChanged), toRegions(rightLines, rightChanged));
	}

	/** Returns the start and end offset (without line break) of each line. */
	private static List<int[]> splitLines(String text) {
		List<int[]> lines = new ArrayList<>();
		int start = 0;
		for (int k = 0; k < text.length(); k++) {
			if (text.charAt(k) == '\n') {
				int end = k > start && text.charAt(k - 1) == '\r' ? k - 1 : k;
				lines.add(new int[] { start, end });
				start = k + 1;
			}
		}
		if (start < text.length()) {
			lines.add(new int[] { start, text.length() });
		}
		return lines;
	}

	/** Returns the line's text as it is compared. */
	private String lineText(String text, int[] line) {
		String lineText = text.substring(line[0], line[1]);
		if (ignoreWhitespace) {
			return lineText.strip();
		}
		return lineText;
	}

	/** Returns the regions of the changed lines, adjacent changed lines merged into one region. */
	private static List<Integer> toRegions(List<int[]> lines, boolean[] changed) {
		List<Integer> regions = new ArrayList<>();
		for (int k = 0; k < lines.size(); k++) {
			if (!changed[k]) {
				continue;
			}
			int start = lines.get(k)[0];
			while (k + 1 < lines.size() && changed[k + 1]) {
				k++;
			}
			regions.add(start);
			regions.add(lines.get(k)[1]);
		}
		return regions;
	}
}
