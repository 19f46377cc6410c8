/*
 * Converts merge-request analysis results into ScmManager payloads: a CI status whose outcome
 * depends on the number of added findings, and inline pull request comments. For comments, the
 * diff is turned into three per-path lookups: right-side line ranges, new-to-old line mapping and
 * line-to-hunk text. Findings are grouped first by path and then by the diff line they map to.
 * Each group becomes one comment anchored to that line and its hunk.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Helper class for ScmManager data creation.
 */
public class ScmManagerUtils {

	/**
	 * Builds the CI status which is sent to the ScmManager instance.
	 */
	public static ScmManagerCiStatus.CiStatus buildCiStatus(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) {
		// The count decides the status: zero gives SUCCESS with "No new findings", and any other
		// count gives FAILURE with a pluralized message such as "...would add 3 new findings".
		int addedFindingsCountForVoting = input.getAddedFindingsForVoting().size();
		String targetUrl = linkProvider.createMergeRequestDetailsLink(input.mergeRequest.identifier);
		return new ScmManagerCiStatus.CiStatus("melnevo", "melnevo-findings", targetUrl,
				addedFindingsCountForVoting);
	}

	/**
	 * Returns the ScmManager comments, which were created from the added findings of
	 * the current commit.
	 */
	public static List<ScmManagerPullRequestComments.PullRequestComment> createInlineCommentsFromFindings(
			List<IReviewComment> reviewComments, ScmManagerDiff.Diff diffs) {
		List<ScmManagerPullRequestComments.PullRequestComment> commentsToBeAdded = new ArrayList<>();

		// Each lookup is computed once from the whole diff and then shared by all paths.
		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToDiffLinesMap = diffs.getPathToDiffLinesMap();
		Map<String, Map<Integer, String>> pathToLineDiffHunkMap = diffs.getPathToLineHunkMap();

		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));

		// All three maps are keyed by the new paths of non-deleted files. A path absent from the
		// diff therefore gets null for each map, and getInlineCommentsForPath returns no comments
		// for it.
		pathToFindings.forEach((path, findingsList) -> commentsToBeAdded.addAll(getInlineCommentsForPath(path,
				findingsList, pathToDiffRangesMap.get(path), pathToDiffLinesMap.get(path),
				pathToLineDiffHunkMap.get(path))));
		return commentsToBeAdded;
	}

	private static List<ScmManagerPullRequestComments.PullRequestComment> getInlineCommentsForPath(String path,
			List<IReviewComment> reviewComments, PairList<Integer, Integer> diffRanges,
			Map<Integer, Integer> contextLinesMap, Map<Integer, String> lineToDiffHunkMap) {
		List<ScmManagerPullRequestComments.PullRequestComment> fileComments = new ArrayList<>();

		if (diffRanges == null) {
			return fileComments;
		}

		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy(
						finding -> BitbucketServerUtils.getCorrespondingDiffLine(finding, diffRanges)));
		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> {
			String text = MergeRequestAnnotationTriggerBase.createInlineCommentMarkdownContent(reviewCommentsForLine,
					false);

			Integer oldLine = null;
			if (contextLinesMap.containsKey(line)) {
				// If we report on an unchanged line (i.e. the line exists in the source and in
				// the target branch), we
				// grab the corresponding source line from the diffLinesMap
				oldLine = contextLinesMap.get(line);
			}
			// The hunk text is looked up by the new-side line, so a line outside every hunk gets a
			// null hunk.
			fileComments.add(new ScmManagerPullRequestComments.PullRequestComment(text, path,
					lineToDiffHunkMap.get(line), line, oldLine));
		});
		return fileComments;
	}
}
