package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Expected response after an REST API diff request to
 * Bitbucket Server.
 */
public class BitbucketServerPullRequestDiffs {

	/** Result of a diff request from Bitbucket Server. */
	public static class PullRequestDiffs implements IParsedDiffHandler<PullRequestDiff> {

		/** The hash of the commit on the destination branch. */
		@JsonProperty("fromHash")
		private String fromHash;

		/** The hash of the merged commit on the merge source branch. */
		@JsonProperty("toHash")
		private String toHash;

		/** List of all diffs of this diff request. */
		@JsonProperty("diffs")
		private PullRequestDiff[] diffs;

		/**
		 * Returns a fixed-size view over the parsed array; a response without "diffs" leaves the
		 * array null and this throws.
		 */
		private List<PullRequestDiff> getDiffs() {
			return Arrays.asList(diffs);
		}

		/**
		 * Maps each destination path to its hunk ranges, one (start, end) pair per hunk in
		 * response order. A later diff with the same destination path replaces an earlier one.
		 */
		@Override
		public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
			Map<String, PairList<Integer, Integer>> result = new HashMap<>();
			getRightSideDiffs().forEach(diff -> result.put(diff.getDestinationPath(), diff.getDestinationRangesFromHunks()));
			return result;
		}

		/**
		 * Maps each destination path to a map from destination line to source line, built only
		 * from CONTEXT lines, which are unchanged lines present on both sides.
		 */
		@Override
		public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
			Map<String, Map<Integer, Integer>> result = new HashMap<>();
			getRightSideDiffs().forEach(diff -> {
				// Collectors.toMap throws on a repeated destination line, so this relies on each
				// context line number appearing once per file.
				Map<Integer, Integer> contextLinesMap =
						diff.getAllDiffLines().stream().filter(line -> line.getLineType().equals("CONTEXT")).collect(
								Collectors.toMap(DiffLine::getDestinationLine, DiffLine::getSourceLine));
				result.put(diff.getDestinationPath(), contextLinesMap);
			});
			return result;
		}

		/**
		 * Keeps only diffs that have a destination path and at least one hunk; deleted files and
		 * diffs without hunks never reach the maps above.
		 */
		@Override
		public List<PullRequestDiff> getRightSideDiffs() {
			return CollectionUtils.filter(getDiffs(),
					diff -> diff.getDestinationPath() != null && !diff.getHunks().isEmpty());
		}

	}

	/** A diff of a file and group of hunks. */
	private static class PullRequestDiff {

		/** The source of the diff. */
		@JsonProperty("source")
		private DiffSide source;

		/** The destination of the diff. */
		@JsonProperty("destination")
		private DiffSide destination;

		/** List of hunks of this diff. */
		@JsonProperty("hunks")
		private DiffHunk[] hunks;

		/**
		 * Null when the diff has no destination side; getRightSideDiffs uses that null to drop the
		 * diff.
		 */
		private String getDestinationPath() {
			if (destination == null) {
				return null;
			}
			return destination.getPath();
		}

		/**
		 * A missing "hunks" array is treated as empty, so callers can iterate without a null
		 * check.
		 */
		private List<DiffHunk> getHunks() {
			if (hunks == null) {
				return Collections.emptyList();
			}
			return Arrays.asList(hunks);
		}

		/**
		 * Pairs are inclusive line ranges on the destination side, one per hunk, in the order the
		 * hunks arrive.
		 */
		private PairList<Integer, Integer> getDestinationRangesFromHunks() {
			PairList<Integer, Integer> ranges = new PairList<>();
			getHunks().forEach(hunk -> ranges.add(hunk.getDestinationStartLine(), hunk.getDestinationEndLine()));
			return ranges;
		}

		/**
		 * Flattens all segments of all hunks in order, so lines of every type are returned and
		 * callers filter by type.
		 */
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

	/** Source or destination of the parent class {@link PullRequestDiff}. */
	private static class DiffSide {

		/**
		 * The path comes from the JSON property "toString" of the side object, not from a "path"
		 * property.
		 */
		@JsonProperty("toString")
		private String path;

		public String getPath() {
			return path;
		}

	}

	/** Group of changes in a diff. */
	private static class DiffHunk {

		/** Starting line number in the source file. */
		@JsonProperty("sourceLine")
		private int sourceLine;

		/** Starting line number in the destination file. */
		@JsonProperty("destinationLine")
		private int destinationLine;

		/**
		 * Number of lines the hunk covers in the source file.
		 */
		@JsonProperty("sourceSpan")
		private int sourceSpan;

		/**
		 * Number of lines the hunk covers in the destination file; getDestinationEndLine depends
		 * on it.
		 */
		@JsonProperty("destinationSpan")
		private int destinationSpan;

		/** List of segments for this hunk. */
		@JsonProperty("segments")
		private DiffSegment[] segments;

		int getDestinationStartLine() {
			return destinationLine;
		}

		/**
		 * Inclusive end line: start 10 with span 3 gives 12. A span of 0 gives start minus 1,
		 * which is a range that ends before it starts.
		 */
		int getDestinationEndLine() {
			return destinationLine + destinationSpan - 1;
		}

		/**
		 * Unlike getHunks, a missing "segments" array is not defaulted and throws here.
		 */
		private List<DiffSegment> getSegments() {
			return Arrays.asList(segments);
		}

	}

	/** Segment within a hunk. */
	private static class DiffSegment {

		/** Type of this segment. Might be one of: ADDED, CONTEXT or DELETED. */
		@JsonProperty("type")
		private String type;

		/** All lines within this segment. */
		@JsonProperty("lines")
		private DiffSegmentLine[] lines;

		public String getType() {
			return type;
		}

		private List<DiffSegmentLine> getSegmentLines() {
			return Arrays.asList(lines);
		}

		/**
		 * Each line inherits its segment's type, because the per-line JSON has only the two line
		 * numbers.
		 */
		private List<DiffLine> getDiffLines() {
			List<DiffLine> lines = new ArrayList<>();
			getSegmentLines().forEach(line -> lines.add(new DiffLine(getType(), line.getSource(), line.getDestination())));
			return lines;
		}

	}

	/** Line within a segment. */
	private static class DiffSegmentLine {

		/** Line number in the source file. */
		@JsonProperty("source")
		private int source;

		/** Line number in the destination file. */
		@JsonProperty("destination")
		private int destination;

		public int getDestination() {
			return destination;
		}

		public int getSource() {
			return source;
		}

	}

	/**
	 * Data for added, deleted and unchanged diff lines containing the line type,
	 * the source file line number and the destination file line number.
	 */
	private static class DiffLine {

		/** Line type of this line segment. Might be one of: ADDED, CONTEXT or DELETED. */
		private final String lineType;

		/** The line number in the destination file. */
		private final int destinationLine;

		/** The line number in the source file. */
		private final int sourceLine;

		/**
		 * The parameter order is source before destination, which differs from the field
		 * declaration order; callers must pass source first.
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
