/*
 * Parses a pull request diff response into per-file views of its right (destination) side. Only
 * diffs with a destination path are used. From their hunks the class derives the destination line
 * ranges that each hunk covers, and a map of unchanged (CONTEXT) lines from each destination line
 * number to its source line number. The nested types follow the response's nesting from diffs to
 * hunks, segments and lines, and every segment line is tagged with its segment's type.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

public class BitbucketServerPullRequestDiffs {

	public static class PullRequestDiffs implements IParsedDiffHandler<PullRequestDiff> {

		@JsonProperty(value = "fromHash")
		private String fromHash;

		@JsonProperty(value = "toHash")
		private String toHash;

		@JsonProperty(value = "diffs")
		private PullRequestDiff[] diffs;

		private List<PullRequestDiff> getDiffs() {
			return Arrays.asList(this.diffs);
		}

		@Override
		public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
			Map<String, PairList<Integer, Integer>> result = new HashMap<>();
			getRightSideDiffs().forEach(
					diff -> result.put(diff.getDestinationPath(), diff.getDestinationRangesFromHunks()));
			return result;
		}

		@Override
		public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
			Map<String, Map<Integer, Integer>> result = new HashMap<>();
			getRightSideDiffs().forEach(diff -> {
				// Collectors.toMap throws IllegalStateException if two CONTEXT lines in one file
				// share a destination line number.
				Map<Integer, Integer> contextLinesMap = diff.getAllDiffLines().stream()
						.filter(line -> line.getLineType().equals("CONTEXT"))
						.collect(Collectors.toMap(DiffLine::getDestinationLine, DiffLine::getSourceLine));
				result.put(diff.getDestinationPath(), contextLinesMap);
			});
			return result;
		}

		@Override
		public List<PullRequestDiff> getRightSideDiffs() {
			// Diffs without a destination, such as a file that no longer exists on the right side,
			// are dropped, so the maps never get a null key.
			return CollectionUtils.filter(getDiffs(), diff -> diff.getDestinationPath() != null);
		}
	}

	private static class PullRequestDiff {
		@JsonProperty(value = "source")
		private DiffSide source;

		@JsonProperty(value = "destination")
		private DiffSide destination;

		@JsonProperty(value = "hunks")
		private DiffHunk[] hunks;

		private String getDestinationPath() {
			if (this.destination == null) {
				return null;
			}
			return this.destination.getPath();
		}

		private List<DiffHunk> getHunks() {
			// A diff without hunks yields no ranges and no lines instead of failing.
			if (this.hunks == null) {
				return new ArrayList<>();
			}
			return Arrays.asList(this.hunks);
		}

		/**
		 * Each pair holds an inclusive start and end line. For example, hunks at 10 (span 3) and
		 * 40 (span 2) give (10,12) and (40,41).
		 */
		private PairList<Integer, Integer> getDestinationRangesFromHunks() {
			PairList<Integer, Integer> ranges = new PairList<>();
			getHunks().forEach(hunk -> ranges.add(hunk.getDestinationStartLine(), hunk.getDestinationEndLine()));
			return ranges;
		}

		private List<DiffLine> getAllDiffLines() {
			List<DiffLine> diffLines = new ArrayList<>();
			for (DiffHunk hunk : getHunks()) {
				for (DiffSegment segment : hunk.getSegments()) {
					diffLines.addAll(segment.getDiffLines());
				}
			}
			return diffLines;
		}
	}

	private static class DiffSide {
		@JsonProperty(value = "toString")
		private String path;

		public String getPath() {
			return path;
		}
	}

	private static class DiffHunk {
		@JsonProperty(value = "sourceLine")
		private int sourceLine;

		@JsonProperty(value = "destinationLine")
		private int destinationLine;

		@JsonProperty(value = "sourceSpan")
		private int sourceSpan;

		@JsonProperty(value = "destinationSpan")
		private int destinationSpan;

		@JsonProperty(value = "segments")
		private DiffSegment[] segments;

		int getDestinationStartLine() {
			return this.destinationLine;
		}

		int getDestinationEndLine() {
			return this.destinationLine + this.destinationSpan - 1;
		}

		private List<DiffSegment> getSegments() {
			return Arrays.asList(segments);
		}
	}

	private static class DiffSegment {

		@JsonProperty(value = "type")
		private String type;

		@JsonProperty(value = "lines")
		private DiffSegmentLine[] lines;

		public String getType() {
			return type;
		}

		private List<DiffSegmentLine> getSegmentLines() {
			return Arrays.asList(lines);
		}

		private List<DiffLine> getDiffLines() {
			List<DiffLine> lines = new ArrayList<>();
			// Each line takes the type of its enclosing segment, which is how
			// getPathToDiffLinesMap picks out CONTEXT lines.
			getSegmentLines().forEach(line -> lines.add(new DiffLine(getType(), line.getSource(), line
					.getDestination())));
			return lines;
		}
	}

	private static class DiffSegmentLine {
		@JsonProperty(value = "source")
		private int source;

		@JsonProperty(value = "destination")
		private int destination;

		public int getDestination() {
			return destination;
		}

		public int getSource() {
			return source;
		}
	}

	private static class DiffLine {
		private final String lineType;
		private final int destinationLine;
		private final int sourceLine;

		/**
		 * The constructor takes the source line before the destination line, and callers pass them
		 * in that order.
		 */
		DiffLine(String lineType, int sourceLine, int destinationLine) {
			this.lineType = lineType;
			this.sourceLine = sourceLine;
			this.destinationLine = destinationLine;
		}

		private String getLineType() {
			return lineType;
		}

		int getDestinationLine() {
			return destinationLine;
		}

		int getSourceLine() {
			return sourceLine;
		}
	}

}
