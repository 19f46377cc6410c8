package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Utility class for Bitbucket Server related work. */
public class BitbucketServerUtils {

	/**
	 * Longer inline comment text is cut to this many characters, ending in "...".
	 */
	private static final int INLINE_COMMENT_CHARACTER_LIMIT = 32000;

	/**
	 * Maps the paths of the deleted and added files in a pull request to their old paths (path and srcPath are identical
	 * for unchanged files) and creates comments that are associated with file paths from the input.
	 *
	 * @see BitbucketServerPullRequestComment.PullRequestInlineComment
	 */
	protected static List<BitbucketServerPullRequestComment.PullRequestInlineComment> createInlineCommentsFromFindings(
			BitbucketServerPullRequestChanges.PullRequestChanges changes, List<IReviewComment> reviewComments,
			BitbucketServerPullRequestDiffs.PullRequestDiffs diffs) {

		List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = new ArrayList<>();

		// Maps each path in the change to its source path. Collectors.toMap throws on a duplicate
		// path.
		Map<String, String> pathToSrcPath = changes.getValues().stream().collect(
				Collectors.toMap(BitbucketServerPullRequestChanges.DiffPath::getPath,
						BitbucketServerPullRequestChanges.DiffPath::getSrcPath));

		// Findings are grouped by file, so each file is handled once and receives all its
		// findings.
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));

		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToDiffContextLinesMap = diffs.getPathToDiffLinesMap();

		// A path missing from the diff maps yield null ranges, and those files get no comments.
		pathToFindings.forEach((path, findingsList) -> commentsToBeAdded.addAll(
				getInlineCommentsForPath(path, pathToSrcPath.get(path), findingsList, changes.getToHash(),
						changes.getFromHash(), pathToDiffRangesMap.get(path), pathToDiffContextLinesMap.get(path))));

		return commentsToBeAdded;
	}

	private static List<BitbucketServerPullRequestComment.PullRequestInlineComment> getInlineCommentsForPath(
			String path, String srcPath, List<IReviewComment> reviewComments, String toHash, String fromHash,
			PairList<Integer, Integer> diffRanges, Map<Integer, Integer> contextLinesMap) {

		List<BitbucketServerPullRequestComment.PullRequestInlineComment> fileComments = new ArrayList<>();

		// A file with no right-side diff ranges gets no comments, because Bitbucket only accepts
		// comments on diff lines.
		if (CollectionUtils.isNullOrEmpty(diffRanges)) {
			return fileComments;
		}

		// Findings that map to the same diff line share a single comment, so one line never gets
		// several separate comments.
		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy(finding -> getCorrespondingDiffLine(finding, diffRanges)));

		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> {
			String text = ensureCommentCharacterLimit(
					MergeRequestAnnotationTriggerBase.createInlineCommentMarkdownContent(reviewCommentsForLine));
			String lineType = "ADDED";
			// Context lines are looked up in contextLinesMap, and the line number is swapped for
			// the number mapped there. Added lines keep their own line number.
			if (contextLinesMap.containsKey(line)) {
				lineType = "CONTEXT";
				line = contextLinesMap.get(line);
			}
			fileComments.add(new BitbucketServerPullRequestComment.PullRequestInlineComment(text, fromHash, toHash, path, srcPath, line, lineType));
		});

		return fileComments;
	}

	private static @NonNull String ensureCommentCharacterLimit(String text) {
		if (text.length() > INLINE_COMMENT_CHARACTER_LIMIT) {
			// Leaves room for the "...", so the result is exactly the limit. For example, 40000
			// characters become 31997 characters plus "...", which is 32000.
			return text.substring(0, INLINE_COMMENT_CHARACTER_LIMIT - 3) + "...";
		}
		return text;
	}

	/**
	 * Retrieves corresponding line in diff for the specified review comment. If the review comment location is a {@link
	 * TextRegionLocation}, its start and end lines are considered. If any line is within the diff ranges, it is
	 * returned. Otherwise, the closest line in the diff (based on {@link #getClosestLineInDiff(int, PairList)}) is
	 * returned. If the location is not of type {@link TextRegionLocation}, the first line of the file is consequently
	 * treated as if it was the start line of a region location.
	 *
	 * @param reviewComment The review comment to retrieve the corresponding diff line for
	 * @param diffRanges    All the ranges representing the diffs in the file of the review comment
	 */
	public static int getCorrespondingDiffLine(IReviewComment reviewComment, PairList<Integer, Integer> diffRanges) {
		ElementLocation findingLocation = reviewComment.getLocation();

		// Locations without a text region are treated as starting at line 1, so they attach to the
		// nearest diff range at or after the file start.
		if (!(findingLocation instanceof TextRegionLocation)) {
			return getClosestLineInDiff(1, diffRanges);
		}

		TextRegionLocation regionLocation = (TextRegionLocation) findingLocation;
		int startLine = regionLocation.getRawStartLine();
		if (lineIsInDiff(startLine, diffRanges)) {
			return startLine;
		}

		int endLine = regionLocation.getRawEndLine();
		if (lineIsInDiff(endLine, diffRanges)) {
			return endLine;
		}

		// Neither end lies in a diff range, so the start line decides the nearest range.
		return getClosestLineInDiff(startLine, diffRanges);
	}

	/**
	 * Retrieves the nearest line in the diff for the specified line. If the given line occurs before the first diff
	 * entry (in the same file i.e.), the first diff entry is returned. If the given line is after the last diff entry
	 * (in the same file i.e.), the last diff entry is returned. Otherwise, the line of the next occurring diff entry is
	 * returned (leaning towards the line after rather than before). For example, for a line number before the first diff
	 * entry, this function returns the line of the first diff entry, since the line given in the input could appear
	 * later in the code due to code added before the diff entry.
	 */
	private static int getClosestLineInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// Keeps only the ranges that lie entirely after the line.
		PairList<Integer, Integer> filteredRanges =
				diffRanges.filter((start, end) -> line < start && line < end);
		if (filteredRanges.isEmpty()) {
			// No range lies after the line, so the end of the last range is used. For ranges (3,5)
			// and (10,12) with line 20, the result is 12.
			return Collections.max(diffRanges.extractSecondList());
		}

		// The earliest following range start. For ranges (3,5) and (10,12) with line 7, the result
		// is 10.
		return Collections.min(filteredRanges.extractFirstList());
	}

	private static boolean lineIsInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// Both bounds are inclusive.
		return diffRanges.anyMatch((start, end) -> line >= start && line <= end);
	}
}
